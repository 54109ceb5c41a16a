/*
 * Fills the activity's track-info fields for an item when no track details exist: it removes
 * dialog 3, clears the pending lookup, keeps the item's title and description, blanks artist,
 * album, year and shoutcast text, resets scrolling and shows dialog 2.
 */
package com.cyvinia.telugumoviesongs;

final class EmptyTrackInfoRunnable implements Runnable {

    private final Audio276441 outer;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio276441 activity, AudioItem audioItem) {
       this.outer = activity;
       this.item = audioItem;
    }

    /**
     * Shows the track info dialog with only title and description.
     */
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
