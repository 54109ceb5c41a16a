package com.cyvinia.telugumoviesongs;

/** Told when the state of a cached item changes. */
public interface StatusListener {

    void onStatusChanged(String file, CacheItem.CacheState status);
}
