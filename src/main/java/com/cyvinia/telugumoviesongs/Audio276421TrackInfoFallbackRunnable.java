/*
 * Runnable that shows the track info dialog for an item with no looked-up details. It closes
 * dialog 3, clears the pending lookup, and fills only title and description from the item before
 * opening dialog 2.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276421TrackInfoFallbackRunnable implements Runnable {
    final Audio276421 activity;
    final AudioItem item;

    Audio276421TrackInfoFallbackRunnable(Audio276421 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is set before showDialog so the dialog opens scrolled to the top with this
        // item's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
