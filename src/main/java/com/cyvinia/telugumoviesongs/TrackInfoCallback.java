package com.cyvinia.telugumoviesongs;

/** Receives, on the main thread, the tags a track-info task read; null when they could not be read. */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
