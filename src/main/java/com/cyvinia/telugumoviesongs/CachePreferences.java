package com.cyvinia.telugumoviesongs;

import android.os.Environment;

/** The conditions and switches of the audio cache. */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** The cache folder lies on external storage, so the cache is usable while it is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A downloaded item keeps its mark while its file exists. */
    public static boolean keepCachedFiles() {
        return true;
    }

    /** Items left QUEUED are downloaded again when the cache is checked. */
    public static boolean autoDownloadQueued() {
        return true;
    }
}
