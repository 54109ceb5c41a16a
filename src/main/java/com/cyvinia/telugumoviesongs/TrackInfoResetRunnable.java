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

		// Here the dialog is prepared before the fields are filled, and updateTrackInfoDisplay
		// pushes the values afterwards.
		Audio276433.resetTrackInfo(audio);
		
		Audio276433.prepareTrackInfoDialog(audio);

		// Only the item's title and description are kept. Every other field is blanked.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio276433.updateTrackInfoDisplay(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
