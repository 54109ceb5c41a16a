/*
 * Runnable bound to one Audio276438 item that shows its track-info dialog without tag data.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276438TrackInfoFallbackRunnable implements Runnable {
    Audio276438TrackInfoFallbackRunnable(Audio276438 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        // Opens the same dialog as a null lookup result, showing only the item's title and
        // description.
        audio.removeDialog(3);
        // The pending task and item are cleared, as in Audio276438TrackInfoCallback, before the
        // fields are filled.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Empty strings, not nulls, are stored for every field with no source.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    final Audio276438 audio;
    final AudioItem item;
}
