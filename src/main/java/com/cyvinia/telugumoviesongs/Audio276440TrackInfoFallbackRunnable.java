/*
 * Runnable bound to one Audio276440 item. It removes dialog 3, clears the pending loader and item,
 * and opens dialog 2 showing only the item's title and description.
 */
package com.cyvinia.telugumoviesongs;

/**
 * Sets the same fields as the null-trackInfo case in Audio276440TrackInfoCallback.
 */
final class Audio276440TrackInfoFallbackRunnable implements Runnable {

	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Every field is assigned first, so the values are in place when dialog 2 is opened.
		activity.showDialog(2);
	}

	final Audio276440    activity;
	final AudioItem				item;

	Audio276440TrackInfoFallbackRunnable(Audio276440 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
