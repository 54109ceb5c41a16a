package com.cyvinia.telugumoviesongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes http and https URLs; the one without headers takes only file paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
