package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

final class Audio276437$19 implements Runnable {
	final Audio276437 this$0;

	Audio276437$19(Audio276437 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
