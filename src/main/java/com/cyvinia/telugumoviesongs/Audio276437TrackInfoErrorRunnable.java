/*
 * Dismisses dialog 3 and reports in a long toast that the track info could not be fetched.
 */
package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class Audio276437TrackInfoErrorRunnable implements Runnable {
	final Audio276437 activity;

	Audio276437TrackInfoErrorRunnable(Audio276437 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
