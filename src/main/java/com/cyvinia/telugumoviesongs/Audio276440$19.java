package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio276440$19 implements Runnable {

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio276440    this$0;

	Audio276440$19(Audio276440 this$0)
	{
		this.this$0 = this$0;
	}
}
