/*
 * Opens the track-info dialog for one item without any tag lookup. It removes dialog 3 and clears
 * the pending task and item. It fills title and description from the item, blanks the other fields
 * and opens dialog 2.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276437TrackInfoFallbackRunnable implements Runnable {
	final Audio276437 activity;
	final AudioItem item;

	Audio276437TrackInfoFallbackRunnable(Audio276437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
