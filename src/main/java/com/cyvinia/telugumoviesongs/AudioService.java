package com.cyvinia.telugumoviesongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist the screens hand over with setPlaylist. The screens bind it
 * with the START action and drive it with the actions its getters return; it answers with the
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Playing, Paused, Preparing }

    private static final String PACKAGE = "com.cyvinia.telugumoviesongs";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    /** The app's signature permission: the screens take the player's broadcasts only from senders holding it. */
    static final String BROADCAST_PERMISSION = PACKAGE + ".permission.PLAYER_BROADCAST";

    /** The index an auto-played playlist starts at; the screens reset it to 0. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(PACKAGE + ".extra.TRACK_INDEX", -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            if (playerState == PlayerState.Playing) {
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayer();
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Keeps the very instance, so the screens share its current index; playback goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play off, nothing starts but the PLAY action. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** A track is loaded: position and duration mean something. */
    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track (its url when it has none), or "" with none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.url != null ? currentItem.url : "";
    }

    /** The position in ms, or -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        int duration = prepared && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    /** True when the current track plays from its network URL. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** PLAY: -1 or an index out of range plays the first track; the paused current track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (playerState == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setPlayerState(PlayerState.Playing);
        }
        else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        send(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        setPlayerState(PlayerState.Preparing);
        Intent text = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String track = currentItem.url;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    track = playlist.folder + "/" + track;
                }
                AssetFileDescriptor afd = getAssets().openFd(track);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        }
        catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * At the end of a track the playlist moves on in its own (possibly shuffled) order: ONE_TRACK
     * plays the track again, ALL_TRACKS wraps past the last track, OFF stops there.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stopPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stopped first, then ERROR, so the screens' Stopped handler does not blank the message. */
    private void fail() {
        String message = getString(R.string.cannot_play_track, getNowPlayingText());
        stopPlayer();
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void stopPlayer() {
        releasePlayer();
        currentItem = null;
        setPlayerState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
