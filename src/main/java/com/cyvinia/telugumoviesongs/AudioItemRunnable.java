package com.cyvinia.telugumoviesongs;

/**
 * Plays one item with empty track details. playSong runs before trackTitle and trackUrl are set
 * for this item.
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

        owner.showTitleBar();
        owner.playSong();

        // No track info available: show the item with empty details.
        owner.trackTitle = item.title;
        owner.album = "";
        owner.artist = "";
        owner.composer = "";
        owner.lyricist = "";
        owner.trackUrl = item.url;
        owner.displayTrackInfo();

        owner.playing = true;

        owner.showDialog(2);
    }
}
