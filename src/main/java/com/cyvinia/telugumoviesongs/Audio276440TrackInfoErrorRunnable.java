/*
 * After a failed track-info lookup, removes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class Audio276440TrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio276440    activity;

	Audio276440TrackInfoErrorRunnable(Audio276440 activity)
	{
		this.activity = activity;
	}
}
