package com.cyvinia.telugumoviesongs;

/** Where the player takes its audio from. */
public enum PlaybackSource {
    STREAM
}
