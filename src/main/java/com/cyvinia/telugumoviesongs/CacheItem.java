package com.cyvinia.telugumoviesongs;

/** One URL in the audio cache. */
public class CacheItem {

    /** The names travel in broadcasts as name(), so they must not change. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    /** The playback position to resume from. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
