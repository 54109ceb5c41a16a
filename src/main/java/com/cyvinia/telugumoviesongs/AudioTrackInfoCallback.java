package com.cyvinia.telugumoviesongs;

/**
 * Fills in the track details for one item and then shows dialog 2.
 */
final class AudioTrackInfoCallback
        implements TrackInfoCallback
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

        owner.trackInfoLoader = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the item, with album, artist and year empty.
        if(trackInfo!=null){
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
        }else{
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
