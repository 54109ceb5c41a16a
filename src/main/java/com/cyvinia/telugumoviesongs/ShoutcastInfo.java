package com.cyvinia.telugumoviesongs;

/** A live stream's status, as its server's 7.html page tells it. */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the 7.html fields. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status known"; compare with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title playing now; "" when none. */
    String getSongTitle() {
        return songTitle;
    }
}
