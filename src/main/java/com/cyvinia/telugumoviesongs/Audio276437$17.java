package com.cyvinia.telugumoviesongs;

final class Audio276437$17 implements TrackInfoCallback {
	final Audio276437 this$0;
	final AudioItem val$a;

	Audio276437$17(Audio276437 audio, AudioItem audioitem) {
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Title and description always come from the item. A null result blanks artist, album and
		// year with empty strings, not nulls.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfoItem = null;
		this$0.trackInfoTitle = val$a.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Set before showDialog(2), because the dialog is built from these fields.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
