package com.cyvinia.telugumoviesongs;

final class EmptyTrackInfoRunnable implements Runnable {

    private final Audio276441 outer;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio276441 activity, AudioItem audioItem) {
       this.outer = activity;
       this.item = audioItem;
    }

    /**
     * Shows the track info dialog with only title and description. Unlike TrackInfoLoadedCallback,
     * the state update runs before showingTrackInfo is set.
     */
    public final void run() {
        outer.removeDialog(3);
        Audio276441.stopRefreshAnimation(outer);
        Audio276441.updateTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio276441.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
