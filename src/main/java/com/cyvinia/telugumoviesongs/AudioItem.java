package com.cyvinia.telugumoviesongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is (url), how it is reached (source) and its texts. */
public class AudioItem implements Parcelable {

    /** The track-type strings of the Audio2764xx_track_types arrays. */
    public enum TrackType {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live (Shoutcast-style) stream. */
        LIVE,
        /** A remote .m3u or .pls file, replaced by the streams it lists when expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** An unknown or empty string counts as an asset. */
        public static TrackType fromString(String type) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return ASSET;
        }
    }

    public String title, artist, album, year, url, description;
    /** The raw track-type string, as the array or the playlist file gave it. */
    public String type;
    public TrackType source = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.source = TrackType.fromString(type);
    }

    /** Remote tracks may show their URL in shared text; bundled assets do not. */
    public boolean showUrl() {
        return source == TrackType.URL || source == TrackType.LIVE;
    }

    /** Only remote audio files are downloaded to the cache. */
    public boolean canCache() {
        return source == TrackType.URL;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** The same track: same url, type and texts. Null never matches. */
    public boolean isSameAs(AudioItem other) {
        return other != null && (other == this
                || (source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** A sentinel with no url: it is the same as no real track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    AudioItem copy() {
        AudioItem item = new AudioItem(url, title, description, type);
        item.source = source;
        item.artist = artist;
        item.album = album;
        item.year = year;
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(type);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.type = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
