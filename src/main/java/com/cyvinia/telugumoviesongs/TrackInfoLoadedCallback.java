/*
 * Takes the result of a track-info lookup and fills the activity's track-info fields for the item:
 * it removes dialog 3, clears the pending task, uses the item's title and description, resets
 * scrolling and shows dialog 2.
 */
package com.cyvinia.telugumoviesongs;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    private  final Audio276441 outer;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audio276441 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result is treated as no details, so artist, album and year become empty strings
        // rather than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
