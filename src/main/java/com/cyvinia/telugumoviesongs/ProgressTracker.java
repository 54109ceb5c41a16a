package com.cyvinia.telugumoviesongs;

/**
 * The cache index as its users see it: one item per URL with its file path, a downloaded flag,
 * the playback position and a state.
 */
public interface ProgressTracker {

    CacheItem getItem(String file);

    String getCacheFolder();

    void setListener(StatusListener listener);

    void setProgress(String file, int progress);

    void setItem(String file, int progress, CacheItem.CacheState status);

    void setStatus(String file, CacheItem.CacheState status);

    void setPath(String file, String path);

    void setDownloaded(String file, boolean downloaded);

    boolean contains(String file);

    boolean isCached(String file);

    CacheItem.CacheState getStatus(String file);

    String getPath(String file);

    String getName(String file);

    String createPath(String file);
}
