/*
 * Callback that handles a track-info result: it removes dialog 3, clears the pending request,
 * fills the host's track-info fields from the item and the result, then shows dialog 2. The host
 * is either an Audio276433 or an Audio276439. Each constructor sets exactly one of them, and
 * onTrackInfo branches on which one is non-null.
 */
package com.cyvinia.telugumoviesongs;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio276433 audio;
	final AudioItem item;
	final Audio276439 activity;

	TrackInfoLoadedListener(Audio276433 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
		// Leaving activity null sends onTrackInfo down the Audio276433 path.
		this.activity = null;
	}

    /**
     * Constructor.
     * @param activity Our parent Activity.
     * @param item Data for the track.
     */
    TrackInfoLoadedListener(Audio276439 activity,
            AudioItem item) {
        this.audio = null;
        this.activity = activity;
        this.item = item;
    }

	/** Fills in the track info from the result and shows the track info dialog. */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		if (activity != null) {
			onTrackInfoFor439(trackInfo);
			return;
		}
		audio.removeDialog(3);
		
		// Clears the finished request so the host no longer treats it as pending.
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks these fields, so the dialog does not show values left over from
			// a previous track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
			
		// Always cleared, since this result carries no Shoutcast data.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}

    /**
     * Same steps as the Audio276433 path, applied to the Audio276439 host's fields.
     */
    private void onTrackInfoFor439(TrackInfo info) {
        // Take down dialog 3 and show the track info dialog.
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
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
