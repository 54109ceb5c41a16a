package com.cyvinia.telugumoviesongs;

import android.content.Context;

/** The player settings the screens read when they start. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.STREAM;
    }
}
