package com.cyvinia.telugumoviesongs;

/**
 * Fills in the track details for one item, starts playback and then shows dialog 2.
 */
final class AudioTrackInfoCallback
        implements TrackInfoListener
{

    private final Audio276436 owner;

    private final AudioItem item;

    AudioTrackInfoCallback(Audio276436 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.showTitleBar();

        owner.trackTitle = item.title;
        // A null trackInfo still plays the item, with album, artist and composer empty.
        if(trackInfo!=null){
            owner.album = trackInfo.album;
            owner.artist = trackInfo.artist;
            owner.composer = trackInfo.composer;
        }else{
            owner.album = "";
            owner.artist = "";
            owner.composer = "";
        }
        owner.lyricist = "";
        owner.trackUrl = item.url;
        owner.displayTrackInfo();

        // Here the track fields are set before playSong; AudioItemRunnable calls playSong first.
        owner.playing = true;
        owner.playSong();

        owner.showDialog(2);
    }
}
