/*
 * Tests the asset and remote track-info tasks. Each reads the artist, album and year through
 * MediaMetadataRetriever and hands one TrackInfo, or null, to the callback. Robolectric's
 * retriever shadow answers only for data sources that have registered metadata or exceptions, so
 * each test registers its source before running the task. An absent tag comes back as an empty
 * string, not null. The asset task closes the descriptor it is given, both on success and on
 * failure.
 */
package com.cyvinia.telugumoviesongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<TrackInfo> results = new ArrayList<>();
    /**
     * Appends each delivered result, so results.size() counts the callback calls.
     */
    private final TrackInfoCallback callback = results::add;

    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        // After get returns, the result callback is still queued on the paused main looper; idle
        // runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AssetFileDescriptor openTrack() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio276421/tone_440.ogg");
    }

    private static DataSource source(AssetFileDescriptor track) {
        // The shadow looks up metadata by this descriptor, offset and length, so the key must
        // match what the asset task passes to the retriever.
        return DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
    }

    private static List<String> tags(TrackInfo info) {
        return Arrays.asList(info.artist, info.album, info.year);
    }

    @Test
    public void assetTaskReadsTheTagsAndClosesTheTrack() throws Exception {
        AssetFileDescriptor track = openTrack();
        ShadowMediaMetadataRetriever.addMetadata(source(track), METADATA_KEY_ARTIST, "Artist 1");
        ShadowMediaMetadataRetriever.addMetadata(source(track), METADATA_KEY_YEAR, "2001");
        await(new AssetTrackInfoTask(callback).execute(track));
        assertEquals(1, results.size());
        // No album was registered, so it reads as "".
        assertEquals(Arrays.asList("Artist 1", "", "2001"), tags(results.get(0)));
        // An invalid descriptor shows that the task closed the track after reading it.
        assertFalse(track.getFileDescriptor().valid());
    }

    @Test
    public void assetTaskGivesNullWhenTheTrackCannotBeRead() throws Exception {
        AssetFileDescriptor track = openTrack();
        // Makes setting this data source throw, which the task reports as a null result.
        ShadowMediaMetadataRetriever.addException(source(track), new IllegalArgumentException());
        await(new AssetTrackInfoTask(callback).execute(track));
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertFalse(track.getFileDescriptor().valid());
    }

    @Test
    public void remoteTaskReadsTheTagsFromTheUrl() throws Exception {
        // The URL serves only as the shadow's lookup key; the tags are registered under it, so no
        // server has to answer.
        String url = "http://localhost:8000/Audio276421/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album 1");
        await(new RemoteTrackInfoTask(callback).execute(url));
        assertEquals(Arrays.asList("", "Album 1", ""), tags(results.get(0)));
    }
}
