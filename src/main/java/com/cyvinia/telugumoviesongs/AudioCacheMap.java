package com.cyvinia.telugumoviesongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvinia.telugumoviesongs.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: URL to CacheItem. It travels between AudioCacheService and its loader and
 * saver as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements ProgressTracker, Parcelable {

    /** A shared empty map, compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cache = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readString();
                cache.setPath(url, in.readString());
                cache.setDownloaded(url, in.readInt() != 0);
                cache.setItem(url, in.readInt(), CacheState.valueOf(in.readString()));
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** In the order the URLs were added; AudioCacheSaver writes them out in that order. */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    /** The entry for file, created when it is absent. */
    private CacheItem entry(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = CacheItem.empty();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String file) {
        CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on external storage; the map has no Context to ask. */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyvinia.telugumoviesongs/files/audio_cache").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String file, int progress) {
        entry(file).progress = progress;
    }

    @Override
    public void setItem(String file, int progress, CacheState status) {
        setProgress(file, progress);
        setStatus(file, status);
    }

    /** The listener hears of a new item and of a changed state, outside the lock. */
    @Override
    public void setStatus(String file, CacheState status) {
        StatusListener notified;
        synchronized (this) {
            CacheItem item = items.get(file);
            notified = item == null || item.state != status ? listener : null;
            entry(file).state = status;
        }
        if (notified != null) {
            notified.onStatusChanged(file, status);
        }
    }

    @Override
    public synchronized void setPath(String file, String path) {
        entry(file).path = path;
    }

    @Override
    public synchronized void setDownloaded(String file, boolean downloaded) {
        entry(file).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String file) {
        return items.containsKey(file);
    }

    @Override
    public boolean isCached(String file) {
        return getItem(file).downloaded;
    }

    @Override
    public CacheState getStatus(String file) {
        return getItem(file).state;
    }

    @Override
    public String getPath(String file) {
        return getItem(file).path;
    }

    /** The URL's hash keeps names apart; its last path segment keeps the extension. */
    @Override
    public String getName(String file) {
        if (file == null || file.length() == 0) {
            return "";
        }
        String name = Uri.parse(file).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        return Integer.toHexString(file.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createPath(String file) {
        String name = getName(file);
        return name.length() > 0 ? getCacheFolder() + File.separator + name : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.state.name());
        }
    }
}
