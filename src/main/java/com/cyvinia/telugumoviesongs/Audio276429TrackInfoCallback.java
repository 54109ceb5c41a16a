/*
 * Receives a track info lookup result for one AudioItem and writes it into the Audio276429
 * activity's track info fields, then replaces dialog 3 with dialog 2. A null result leaves artist,
 * album and year empty. Title and description always come from the item.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276429TrackInfoCallback implements TrackInfoCallback {
    final Audio276429 activity;
    final AudioItem item;

    Audio276429TrackInfoCallback(Audio276429 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override // com.cyvinia.telugumoviesongs.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Drops the activity's references to the lookup that just finished.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // There is no Shoutcast text on this path, so it is blanked rather than left from an
        // earlier item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields must be set before showDialog, which runs last, so the dialog reads the new
        // values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
