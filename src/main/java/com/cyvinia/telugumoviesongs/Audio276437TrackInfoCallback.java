/*
 * Takes a track lookup's result for one AudioItem, clears the activity's pending lookup, fills its
 * track-info fields and shows dialog 2 in place of dialog 3.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276437TrackInfoCallback implements TrackInfoCallback {
	final Audio276437 activity;
	final AudioItem item;

	Audio276437TrackInfoCallback(Audio276437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings; title and description
		// always come from item, and the dialog opens scrolled to the top.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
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
}
