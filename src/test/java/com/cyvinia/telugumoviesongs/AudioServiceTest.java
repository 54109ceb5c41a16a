/*
 * Exercises AudioService's play, pause, stop, next, previous and track-end handling on a
 * three-track playlist of one asset and two URLs. Robolectric's media player reports every source
 * as 5000 ms long. A receiver records each state, now-playing, track and error broadcast as its
 * short action name followed by its extras. send clears that record, delivers one command and
 * advances the main looper by the given time so that preparation and track ends happen. Assertions
 * compare the recorded broadcast sequence with the service and playlist state.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of actions and extras; the receiver cuts it plus the 10 characters of "broadcast." to
     * get names such as STATE_CHANGED.
     */
    private static final String P = "com.cyvinia.telugumoviesongs.";
    private static final String URL = "http://localhost:8000/two.mp3";

    private final List<String> sent = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) gives each source a 5000 ms duration and no preparation delay, so
        // idling 5000 ms reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as null and the text null is then removed, e.g. a
                // STATE_CHANGED with state Playing gives "STATE_CHANGED Playing", and a
                // TRACK_CHANGED with no extras gives "TRACK_CHANGED " with a trailing space.
                String extras = "" + intent.getStringExtra(P + "extra.STATE") + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                sent.add(intent.getAction().substring(P.length() + 10) + " " + extras.replace("null", ""));
            }
        }, filter);
        service = Robolectric.setupService(AudioService.class);
        // The track types are asset, url and url, so index 0 plays from assets and indexes 1 and 2
        // stream.
        playlist = new Playlist.PlaylistExpander("Audio276421/playlist_test", "Test").addTracks(
                new String[] { "tone_440.ogg", URL, "http://localhost:8000/three.mp3" },
                new String[] { "One", "Two", "Three" }, null, new String[] { "asset", "url", "url" }).build();
        service.setPlaylist(playlist);
    }

    /**
     * Returns the shared list, which the next call clears; a null action lets the tests only pass
     * time.
     */
    private List<String> send(String action, int index, long millis) {
        sent.clear();
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return sent;
    }

    @Test
    public void playsAnAssetTrackAndSaysSo() {
        assertEquals(Arrays.asList("TRACK_CHANGED ", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED One",
                "STATE_CHANGED Playing"), send(service.getPlayAction(), -1, 10));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void pauseThenPlayResumesAndStopStops() {
        send(service.getPlayAction(), 1, 1000);
        // Pausing after 1000 ms and playing again keeps the position, and only Playing is sent, so
        // play on a paused track resumes rather than restarts.
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), 0, 1000));
        int position = service.getPosition();
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 1, 0));
        assertEquals(position, service.getPosition());
        assertTrue(service.isStreaming());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), 0, 0));
        assertTrue(service.isStopped());
        // Once stopped, both position and duration read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousMoveTheTrack() {
        send(service.getPlayAction(), 0, 10);
        assertEquals(Arrays.asList("TRACK_CHANGED ", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Two",
                "STATE_CHANGED Playing"), send(service.getNextAction(), 0, 10));
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0, 10);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void trackEndFollowsTheRepeatAndShuffleModes() {
        send(service.getPlayAction(), 2, 10);
        // Track 2 is the last one; before any repeat mode is set, its end stops playback.
        assertEquals("STATE_CHANGED Stopped", send(null, 0, 5000).get(0));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2, 10);
        send(null, 0, 5000);
        // With ALL_TRACKS the end of the last track wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track, which still sends TRACK_CHANGED.
        assertTrue(send(null, 0, 5000).contains("TRACK_CHANGED "));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The expected next item is at the position after the current one, wrapping with the
        // modulo, e.g. from index 2 of 3 it is index 0.
        AudioItem next = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size());
        send(null, 0, 5000);
        assertSame(next, service.getCurrentItem());
    }

    @Test
    public void aFailingDataSourceEndsInErrorAfterStopped() {
        // The shadow player throws this IOException when that URL is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreadable"));
        List<String> events = send(service.getPlayAction(), 1, 10);
        // Only the last two broadcasts are checked: Stopped, then an error naming the track's
        // title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Cannot play Two"), events.subList(events.size() - 2, events.size()));
        assertFalse(service.isPrepared());
    }
}
