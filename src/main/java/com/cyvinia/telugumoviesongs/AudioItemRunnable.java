package com.cyvinia.telugumoviesongs;

/**
 * Shows one item's title and description with empty track details, when its file could not be
 * opened.
 */
final class AudioItemRunnable
        implements Runnable {

    final Audio276436 owner;

    final AudioItem item;

    AudioItemRunnable(Audio276436 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoLoader = null;
        owner.trackInfoItem = null;

        // No track info available: show the item with empty details.
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
