/*
 * Runnable that closes dialog 3 on the Audio276421 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class Audio276421TrackInfoErrorRunnable implements Runnable {
    final Audio276421 activity;

    Audio276421TrackInfoErrorRunnable(Audio276421 activity) {
        super();
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the dialog is removed; the activity's track info fields are left untouched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
