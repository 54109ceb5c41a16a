/*
 * Turns a tag lookup result for one item into the fields that Audio276438's track-info dialog
 * reads. It removes dialog 3 and clears the pending task and item. It copies the tags, or empty
 * strings, and then opens dialog 2.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276438TrackInfoCallback implements TrackInfoCallback {
    Audio276438TrackInfoCallback(Audio276438 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null result still opens the dialog, with blank artist, album and year.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Tags inside a non-null result may still be null; only a missing result is replaced
            // by empty strings.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Blanking the Shoutcast field overwrites any value left from an earlier stream.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    final Audio276438 audio;
    final AudioItem item;
}
