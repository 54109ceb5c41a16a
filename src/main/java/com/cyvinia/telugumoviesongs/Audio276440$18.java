package com.cyvinia.telugumoviesongs;

/**
 * Sets the same fields as the null-trackInfo case in Audio276440$17.
 */
final class Audio276440$18 implements Runnable {

	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio276440    this$0;
	final AudioItem				val$ai;

	Audio276440$18(Audio276440 this$0, AudioItem pAi)
	{
		this.this$0 = this$0;
		val$ai = pAi;
	}
}
