package com.cyvinia.telugumoviesongs;

final class Audio276438$17 implements TrackInfoCallback {
    Audio276438$17(Audio276438 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null result still opens the dialog, with blank artist, album and year.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Views are refreshed before the dialog is prepared and shown, so it opens with these
        // values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
    final Audio276438 audio;
    final AudioItem item;
}
