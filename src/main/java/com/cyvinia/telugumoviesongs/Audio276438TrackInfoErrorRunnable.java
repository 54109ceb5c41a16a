/*
 * Closes the activity's dialog with id 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class Audio276438TrackInfoErrorRunnable implements Runnable {
    Audio276438TrackInfoErrorRunnable(Audio276438 activity) {
        audio = activity;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio276438 audio;
}
