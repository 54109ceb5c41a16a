/*
 * Checks Playlist and AudioItem directly, without a service or screen. build429 makes a
 * three-track playlist from the Audio276429 resource arrays, with an optional repeat mode, and
 * most cases compare against a fresh build. The remaining cases parcel an AudioItem and run
 * PlaylistExpander against a local HttpServer. That server serves a .pls file, answers 404, or
 * blocks until released, so build can be seen succeeding, returning null on a missing list, and
 * returning null once cancelled.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist and AudioItem rules that the screens, managers and player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * A null repeatMode leaves the builder's own default in place.
     */
    private static Playlist build429(Playlist.RepeatMode repeatMode) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio276429/playlist_760658_679314_276429";
        builder.repeatMode = repeatMode;
        return builder.withResourceIdArrays(context, R.array.Audio276429_track_files, R.array.Audio276429_track_titles,
                R.array.Audio276429_track_descriptions, R.array.Audio276429_track_types).build();
    }

    @Test
    public void builderMakesTracksFromTheArrays() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = build429(null);
        // The id is the builder's path as given, and folder equals the part before the slash; a
        // new playlist has no current track, hence -1.
        assertEquals("Audio276429/playlist_760658_679314_276429", playlist.id);
        assertEquals("Audio276429", playlist.folder);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(3, playlist.size());
        // The asset at index 0 is not cacheable, while the URL track at index 2 is both cacheable
        // and shows its URL.
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).canCache());
        assertEquals("Track 3", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).canCache() && playlist.getItem(2).showUrl());
        // Index 3 is one past the end and gives null rather than throwing.
        assertNull(playlist.getItem(3));
        // The Audio276441 arrays count as expandable; the Audio276429 arrays do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio276441_track_types, R.array.Audio276441_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio276429_track_types, R.array.Audio276429_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = build429(Playlist.RepeatMode.OFF);
        // Under OFF, a MANUAL advance from -1 moves to 0, previous at 0 fails, and COMPLETED at
        // the last index 2 fails and leaves index 2 current.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.isCurrentTrack(2) && !off.isCurrentTrack(1));

        Playlist all = build429(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: index 2 advances to 0, and previous from 0 returns to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = build429(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats on COMPLETED, staying at 1, but MANUAL still moves on to 2.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleReordersOnlyInShuffleModeAndKeepsTheCurrentTrack() {
        Playlist playlist = build429(null);
        // shuffleMode is not SHUFFLE yet, so shuffle leaves the order as built.
        playlist.shuffle();
        assertTrue(playlist.hasSameTracks(build429(null)));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Shuffles until the order differs from a fresh build, at most 50 times, and each shuffle
        // must keep the same item current.
        for (int i = 0; i < 50 && playlist.hasSameTracks(build429(null)); i++) {
            playlist.shuffle();
            assertTrue(current.isSameAs(playlist.getCurrentItem()));
        }
        assertFalse(playlist.hasSameTracks(build429(null)));
        // isSameAs still holds after reordering, so it does not rest on track order.
        assertTrue(playlist.isSameAs(build429(null)) && playlist.hasSameTracks(playlist));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build429(null).getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 lets createFromParcel read from
        // the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item) && AudioItem.isSameTrack(item, copy));
        assertEquals("Artist", copy.artist);
        assertEquals(AudioItem.TrackType.URL, copy.source);
        // The empty item is not the same as a real one, and a null first argument gives false.
        assertFalse(item.isSameAs(AudioItem.empty()) || AudioItem.isSameTrack(null, item));
    }

    @Test
    public void expanderReadsPlsFailsOnMissingListAndStopsWhenCancelled() throws Exception {
        // Holds the /hang.m3u handler until the finally block counts down.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/hang.m3u")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // released
                }
            }
            byte[] body = path.equals("/live.pls") ? Files.readAllBytes(Paths.get("stubs/media/live.pls")) : new byte[0];
            // A 404 is sent with length -1, which HttpServer takes as no response body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Handlers run on a cached pool, so the blocked /hang.m3u request does not hold up other
        // exchanges.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // An asset plus the .pls list yields two items, with the list's place taken by the
            // stream it names.
            Playlist pls = expander(base + "/live.pls").build();
            assertEquals(2, pls.size());
            assertEquals("Live stream", pls.getItem(1).title);
            assertEquals("http://localhost:8000/live", pls.getItem(1).url);
            assertTrue(pls.getItem(1).source.isLiveStream());
            // A list answered with 404 makes build return null.
            assertNull(expander(base + "/gone.m3u").build());

            Playlist.PlaylistExpander hanging = expander(base + "/hang.m3u");
            // build blocks waiting on /hang.m3u, and this thread cancels it after 300 ms; build
            // must then return null, with the expander cancelled and no longer running.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // cancel now
                }
                hanging.cancel();
            }).start();
            assertNull(hanging.build());
            assertTrue(hanging.isCancelled() && !hanging.isRunning());
        } finally {
            // Releasing the latch before stop lets the blocked handler finish.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * The four arrays are parallel, one entry per track; the second track has type playlist, so it
     * is the one the expander fetches.
     */
    private static Playlist.PlaylistExpander expander(String list) {
        return new Playlist.PlaylistExpander("Audio276441/playlist", "Title").addTracks(
                new String[] { "tone_440.ogg", list }, new String[] { "Track 1", "Track 2" },
                new String[] { "A tone", "A list" }, new String[] { "asset", "playlist" });
    }
}
