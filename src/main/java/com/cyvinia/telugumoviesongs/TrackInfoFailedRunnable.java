/*
 * Runnable that removes dialog 3 from the given Audio276433 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio276433 audio;

	TrackInfoFailedRunnable(Audio276433 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
