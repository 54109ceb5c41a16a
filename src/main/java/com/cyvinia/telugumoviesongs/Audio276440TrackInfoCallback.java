package com.cyvinia.telugumoviesongs;

final class Audio276440TrackInfoCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackItem = null;

		// Using the title of the AudioItem
		activity.trackInfoTitle = item.title;

		// With no track info, artist, album and year become empty strings instead of null. The
		// title and description always come from item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else { // no track info available
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}

	final Audio276440    activity;
	final AudioItem				item;

	Audio276440TrackInfoCallback(Audio276440 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
