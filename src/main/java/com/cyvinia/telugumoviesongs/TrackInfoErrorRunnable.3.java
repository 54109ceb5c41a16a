package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio276441 activity) {
        outer = activity;
    }

    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio276441 outer;
}
