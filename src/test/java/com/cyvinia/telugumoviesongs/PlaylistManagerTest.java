/*
 * Runs a playlist manager IntentService inside Robolectric with the intents its screen sends, then
 * checks the broadcasts, the recorded status, the saved file and the playlist held as current.
 * Intents are built from the manager class in use, whose name fixes the action and broadcast
 * prefix, while the extra keys stay fixed. Each handle call makes a fresh service, so what links
 * the calls within a case is the static current playlist on the manager class and the file in app
 * storage. Cases set the current playlist before EXPAND and read it back afterwards.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * LOAD, EXPAND, SAVE and CANCEL sent to Audio276421_PlaylistManager (unless a case names another)
 * as its screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** The manager a case drives; its class name gives its action and broadcast prefix. */
    private Class<? extends IntentService> manager = Audio276421_PlaylistManager.class;
    /**
     * Extra keys are one fixed string, not derived from manager, so both manager classes get the
     * same keys.
     */
    private static final String EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.";
    private static final String FILE = "Audio276421_playlist.json";

    private String prefix() {
        // getName gives the fully qualified name, so Audio276421_PlaylistManager yields
        // com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager. with its trailing dot.
        return manager.getName().replace('_', '.') + ".";
    }

    private Intent intent(String action) {
        // Gives actions such as the prefix plus action.LOAD; every intent names FILE, so each step
        // of a case reads and writes the same file.
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING true is why the expand case expects PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED; the four ids are the Audio276421 track arrays.
        return intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio276421_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio276421_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio276421_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio276421_track_types);
    }

    /** Runs the intents through one manager instance; returns the broadcasts it sent. */
    private List<Intent> handle(Intent... intents) {
        // The shadow application keeps broadcasts across handle calls, and clearing them here
        // makes index 0 of the result the first broadcast from these intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        for (Intent intent : intents) {
            // Only CANCEL goes through onStartCommand; every other action is handed straight to
            // onHandleIntent on the test thread, so all work finishes in the given order before
            // the broadcasts are read.
            if (intent.getAction().endsWith("CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                // onHandleIntent is protected, hence the reflective call.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /**
     * A null status skips the status check, so only the action is compared.
     */
    private void assertBroadcast(Intent broadcast, String action, PlaylistStatus status) {
        assertEquals(prefix() + "broadcast." + action, broadcast.getAction());
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * A playlist with only its path set and no tracks; the expand case checks that the expanded
     * playlist is still isSameAs this one.
     */
    private static Playlist placeholder() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio276421/playlist_760658_679314_276421";
        return builder.build();
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // Robolectric starts each case with empty app storage, so FILE is absent.
        List<Intent> sent = handle(intent("LOAD"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandSavesAndLoadGivesItBackUntilStale() throws Exception {
        // the array names port 8000; another build on this machine may hold it for a while
        HttpServer server = null;
        // The handler rereads stubs/media/live.m3u on each request and answers 200 with its
        // length.
        server = ScreenHost.serve("/live.m3u", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/media/live.m3u"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Playlist placeholder = placeholder();
        Audio276421_PlaylistManager.setCurrentPlaylist(placeholder);
        List<Intent> sent;
        try {
            sent = handle(expandIntent());
        } finally {
            // Stopping in finally frees the port before any assertion can fail the case.
            server.stop(0);
        }
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", null);
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio276421_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio276421_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSameAs(placeholder));
        assertEquals("Audio276421", expanded.folder);
        // Three items: an asset at index 1, and at index 2 the live stream listed in live.m3u,
        // fetched from the server above.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals("http://localhost:8000/live", expanded.getItem(2).url);
        assertEquals("Live stream", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).source.isLiveStream());

        // the screen applies its modes and saves; LOAD then gives the same playlist back
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.setCurrentIndex(2);
        // Both intents share one service; SAVE's broadcast sits at index 0, so LOAD's is at index
        // 1.
        sent = handle(intent("SAVE"), intent("LOAD"));
        assertBroadcast(sent.get(1), "PLAYLIST_LOADED", null);
        Playlist loaded = Audio276421_PlaylistManager.getCurrentPlaylist();
        // The loaded copy must have the same tracks and identity, yet matches must be false.
        assertTrue(loaded.hasSameTracks(expanded) && loaded.isSameAs(expanded) && !loaded.matches(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio276421", loaded.folder);

        // The file is now at least 20 ms old, older than the 10 ms MAX_AGE below, so LOAD reports
        // STALE instead of loading it.
        Thread.sleep(20);
        sent = handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpand() {
        Audio276421_PlaylistManager.setCurrentPlaylist(placeholder());
        // CANCEL is handled first; the LOAD and EXPAND after it each end with an ERROR broadcast,
        // and because the expand stops, its save never creates FILE.
        List<Intent> sent = handle(intent("CANCEL"), intent("LOAD"), expandIntent());
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertBroadcast(sent.get(1), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandAfterCancelIsReportedOnceAsCancelled() {
        // Swapping manager changes both the prefix and the service that handle builds; EXTRA and
        // FILE stay the same.
        manager = Audio276440_PlaylistManager.class;
        Audio276440_PlaylistManager.setCurrentPlaylist(placeholder());
        // This EXPAND carries no track array ids, and the case expects one broadcast in total.
        List<Intent> sent = handle(intent("CANCEL"), intent("EXPAND"));
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio276440_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }
}
