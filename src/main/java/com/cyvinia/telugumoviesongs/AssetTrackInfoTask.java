/*
 * Reads the artist, album and year tags of one bundled track off the main thread and hands them to
 * a TrackInfoCallback back on the main thread. A failed read gives the callback null instead of a
 * TrackInfo.
 */
package com.cyvinia.telugumoviesongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor points into the package file: only this part of it is the track.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from tag extraction becomes a null result.
            return null;
        } finally {
            // The finally block runs on success and on failure, so the retriever and the
            // descriptor are freed either way.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata yields null for a missing tag, so each TrackInfo field may be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure while releasing is printed and swallowed, so it never replaces the result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
