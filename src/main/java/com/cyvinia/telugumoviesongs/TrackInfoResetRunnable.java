/*
 * Runnable that removes dialog 3, clears Audio276433's pending track-info request and shows dialog
 * 2 with only the item's title and description. Artist, album, year and Shoutcast are set to
 * empty, and the scroll position is reset.
 */
package com.cyvinia.telugumoviesongs;

final class TrackInfoResetRunnable implements Runnable {
	final Audio276433 audio;
	final AudioItem item;

	TrackInfoResetRunnable(Audio276433 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
