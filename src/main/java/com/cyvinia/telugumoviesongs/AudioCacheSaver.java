package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the index file FILENAME in the app's files folder and answers SAVED
 * or ERROR. Per item: url, path, downloaded, progress and the state's name, after the item count.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.cyvinia.telugumoviesongs.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (cache != null && fileName != null && fileName.length() > 0) {
            // Written aside and renamed over the old file, so a failed save leaves the old index.
            File temporary = new File(getFilesDir(), fileName + ".tmp");
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)));
                try {
                    synchronized (cache) {
                        out.writeInt(cache.items.size());
                        for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                            CacheItem item = entry.getValue();
                            out.writeUTF(entry.getKey());
                            out.writeUTF(item.path);
                            out.writeBoolean(item.downloaded);
                            out.writeInt(item.progress);
                            out.writeUTF(item.state.name());
                        }
                    }
                } finally {
                    out.close();
                }
                if (temporary.renameTo(new File(getFilesDir(), fileName))) {
                    result = "SAVED";
                }
            } catch (Exception e) {
                temporary.delete();
            }
        }
        Intent reply = new Intent("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
