package com.cyvinia.telugumoviesongs;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio276433 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio276433 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/** Fills in the track info from the result and shows the track info dialog. */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		Audio276433.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
			
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio276433.updateTrackInfoDisplay(audio);
		
		audio.showingTrackInfo = true;
		
		// Here the dialog is prepared after the fields are filled.
		Audio276433.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
