/*
 * Loads the audio cache index on the IntentService's worker thread. Each intent ends in one
 * broadcast, LOADED carrying the rebuilt AudioCacheMap or ERROR. Both carry the FILENAME extra, so
 * a receiver can match the reply to its request.
 */
package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.Intent;

import com.cyvinia.telugumoviesongs.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the cache index file FILENAME from the app's files folder, as AudioCacheSaver wrote it, and
 * answers LOADED with the map, or ERROR. A file not yet written loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
        Intent reply;
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    // The item count comes first, and a count of zero or less reads no records.
                    // Each record is then read in the saver's order: url, path, downloaded,
                    // progress and the state's name.
                    for (int count = in.readInt(); count > 0; count--) {
                        String url = in.readUTF();
                        cache.setPath(url, in.readUTF());
                        cache.setDownloaded(url, in.readBoolean());
                        // setItem's setStatus may notify a listener, but a freshly built map has
                        // none.
                        cache.setItem(url, in.readInt(), CacheState.valueOf(in.readUTF()));
                    }
                } finally {
                    // Closing in finally releases the file even when a read fails part way.
                    in.close();
                }
            }
            reply = new Intent("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.cyvinia.telugumoviesongs.extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            // Any failure drops the partly built map. Examples are a truncated file, a state name
            // valueOf rejects, or a null FILENAME.
            reply = new Intent("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
