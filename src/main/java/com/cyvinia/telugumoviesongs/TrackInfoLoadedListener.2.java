package com.cyvinia.telugumoviesongs;

/**
 * Fills the activity's track info fields and replaces dialog 3 with dialog 2 once lookup finishes.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
  final Audio276439 activity;

    final AudioItem audioItem;

    /**
     * Constructor.
     * @param _activity Our parent Activity.
     * @param item Data for the track.
     */
    TrackInfoLoadedListener(Audio276439 _activity,
            AudioItem item) {
        this.activity = _activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Take down dialog 3 and show the track info dialog.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // A null info still shows the dialog, using the track's own title and description and
        // blank artist, album and year.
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
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();
        // Set before refreshTrackInfoState is called; the fallback runnable calls it before
        // setting this flag.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoState();
        activity.showDialog(2);
    }

}
