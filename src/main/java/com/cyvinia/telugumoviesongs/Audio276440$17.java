package com.cyvinia.telugumoviesongs;

final class Audio276440$17 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;

		// Using the title of the AudioItem
		this$0.trackInfoTitle = val$ai.title;

		// With no track info, artist, album and year become empty strings instead of null. The
		// title and description always come from val$ai.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else { // no track info available
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}

	final Audio276440    this$0;
	final AudioItem				val$ai;

	Audio276440$17(Audio276440 this$0, AudioItem pAi)
	{
		this.this$0 = this$0;
		val$ai = pAi;
	}
}
