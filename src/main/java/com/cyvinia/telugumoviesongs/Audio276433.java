/*
 * Shows a list of audio tracks above a bar of playback controls, and drives a separate audio
 * service both by sending it start intents and by holding a bound connection to it. When the
 * playlist is expandable, the tracks come from a playlist manager service that loads, expands and
 * saves a JSON file and answers with broadcasts; otherwise the tracks are built directly from
 * resource arrays. Receivers registered in onStart and removed in onStop carry the player's state,
 * position, title and errors back into the seek bar, time labels and play/pause buttons. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both the activity's playlist and
 * the service's playlist. Context menu actions lead to setting a ringtone (after write-settings
 * and storage permission steps), sharing, a track info dialog and cache operations.
 */
package com.cyvinia.telugumoviesongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that refreshTrackList passes to AudioListAdapter, so every user action on the list or
 * the control bar arrives at a method of this class.
 */
public class Audio276433 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private ProgressTracker cachedPlaylistSource;
    /**
     * Set when the bound connection comes up and set to null in onDestroy; nearly every method
     * checks it for null before use, because the binding is asynchronous and may not have
     * completed yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound means the connection callback has run, while serviceBindRequested means
     * bindService has been called. onStop unbinds when either flag is set, so a bind that is still
     * pending is released as well.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask cacheRefreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item.
     * startProgressWhenReady records that a refresh animation was asked for before that menu item
     * existed, so that onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next service connection or track list refresh starts playback from track 0;
     * onCreate clears it and both of those consumers reset it after they act.
     */
    private boolean refreshPending;
    private int toolbarColor;
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * -1 until onCreate resolves the app's label resource, used for the default name.
     */
    int defaultNameRes = -1;
    /**
     * Hold a ringtone, notification or alarm request while the user is on the write-settings
     * screen or in a permission prompt; -1 in both means that nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from podcast preferences in each onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    /**
     * Tint colors for the controls, overwritten by applyColorTheme. The primary color goes on the
     * play, pause, skip and title views; the secondary color marks the shuffle and repeat
     * indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which context menu entries are added and which context actions run;
     * shareMenuEnabled separately controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The last text given to setTrackTitle. It is saved with the instance state and compared
     * against the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Created when the activity is constructed, so it posts to the main thread; the dialog work
     * triggered from onPrepareDialog and showTrackInfo runs through it.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;


    private boolean blinkVisible = false;
    /**
     * While the player is paused, this runnable flips the current-time label between visible and
     * invisible; every state other than Paused stops it and forces the label back to visible.
     */
    private BlinkController textBlinker = new BlinkController(new Runnable() {
        // This code is executed on every blink interval
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
            // when the first tick runs.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after the view is updated, so each tick shows the opposite
                // of the previous one: visible, invisible, visible and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service object is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Make sure seek bar shows correct information
            updateSeekBar();

            // If the player was already paused before this activity bound, the blinker is started
            // here, because no STATE_CHANGED broadcast will arrive to start it.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Blink the time indicator while the player is paused
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            // Keep the service's playlist and the activity's playlist in step
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's object so that both share one current index and
                // one set of modes. When the service has no playlist or an empty one, the
                // activity's playlist is handed over. A different, non-empty service playlist is
                // left untouched, so another screen's playback keeps running.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Setting startIndex to 0 and turning autoplay off after the playlist is
                        // handed over is the same pair of steps this class takes after every
                        // setPlaylist call.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that finished before the service connected is turned into playback
                // here, once a service exists to play it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn because they depend on the stored modes and on the colors that
            // applyColorTheme may have changed since onCreate.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Translates the audio service's broadcasts into UI updates. It is registered in onStart with
     * AudioService.BROADCAST_PERMISSION and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a different playlist are dropped, so playback started from another
            // screen does not move this screen's controls.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
                final int playerType = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);

                // Update UI based on new state
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // stateName must be the name of an AudioService.PlayerState constant; valueOf throws on null
                // or an unknown name.
                switch (state) {
                    // Preparing shows the pause button and the new title at once and resets the
                    // bar and the label to 0:00 before the real duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (textBlinker != null && currentTimeView != null) {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Show initial state (progress bar at beginning)
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar is set to null in onStop, so it is looked up again before it is
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (textBlinker != null && currentTimeView != null) {
                            // Keep blinker off when stopped
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // message, which is left visible.
                        if (statusText != null && !statusText.equals(Audio276433.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the duration and position from the service and
                        // restarts the once-a-second progressUpdater, which stops itself when
                        // playback pauses or stops.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (textBlinker != null && currentTimeView != null) {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so that the rows can show which track
                // is playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateSeekBar takes from audioService.getDuration().
                    final int seekPosition = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentPosition = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentPosition);
                }
            } else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing title falls back to no_track. For example, when the player
                // is stopped, statusText is "Song A" and the broadcast brings "Song B", the title
                // becomes empty; when statusText equals the no_track string, "Song B" is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio276433.this.getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                    // Clear the title while stopped unless it already shows "no track"
                    if ((statusText != null) && !statusText.equals(Audio276433.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title, so it stays on screen until the next
                // title change.
                final String errorMessage = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Display message in track title view
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. It is registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one: it is true when the service has no playlist or was
                // playing this list.
                boolean playTracks = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap so that the user's current shuffle and repeat
                // choices override whatever the loaded file contained.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the loaded playlist through a static slot rather than through
                // the intent; a null value means there is nothing to take over.
                Playlist playlistSinceLoaded = Audio276433_PlaylistManager.getCurrentPlaylist();
                if (playlistSinceLoaded != null) {
                    playlist = playlistSinceLoaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Runs before refreshTrackList so that the loaded list already carries the
                    // service's current index and player state when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist, now carrying the current modes, back to the JSON file
                    // through the manager.
                    savePlaylist();
                    if (playTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Make sure seek bar shows correct information
                    updateSeekBar();

                    // Set controls to correct state.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (Audio276433.this.textBlinker != null) {
                                    Audio276433.this.textBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the tracks are rebuilt from resources; the manager's
                // answer then arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // This branch follows the same steps as PLAYLIST_LOADED but does not save, because
                // expandPlaylist asks the manager to save after expanding, and it stops the
                // refresh animation that expandPlaylist started.
                boolean playTracks = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlistSinceLoaded = Audio276433_PlaylistManager.getCurrentPlaylist();
                if (playlistSinceLoaded != null) {
                    playlist = playlistSinceLoaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant, and valueOf throws on
                // an unknown name. Only ERROR_EXPANDING needs handling here, to stop the refresh
                // spinner.
                String statusName = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the loaded playlist to the playlist field before calling this
        // method, so here playlist and loadedPlaylist are the same object. When the service holds
        // a playlist of a different identity, the method returns early and the service keeps its
        // own playlist.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches(playlist)) {
                    // Take over the service's index only if the tracks match
                    if (! servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded list, first by item and then by URL. For example, if the current
                    // track sat at index 3 but is at index 5 in the loaded list, indexOf returns
                    // 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1) ||
                            (! AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {
                        // Unable to match by index, so try to find the track by item, then by URL
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list fails isValidIndex, so in that case
                    // the loaded playlist keeps its own current index.
                    if (loadedPlaylist.isValidIndex(serviceIndex))
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                }
                // The player state is copied so that the rows, and savePlaybackState, reflect what
                // the service is doing.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns true only when the cache service is bound, the URL is non-empty and the file at the
     * path the cache service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0) &&
                new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Reconciles the cache service's per-URL records with the playlist and the player, away from
     * the main thread. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a check.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio276433 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doInvalidate;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                AudioCacheService cacheService = activity.audioCacheService;
                // keepCached decides whether a downloaded flag may survive; autoDownload decides
                // whether entries in the QUEUED state are fetched here.
                boolean keepCached = CachePreferences.keepCachedFiles();
                boolean autoDownload = CachePreferences.autoDownloadQueued();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item stands in for
                    // the current track, so sameTrack is decided against that empty item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int endIndex = activity.playlist.size();
                    doInvalidate = false;
                    // The loop checks isCancelled on every item, so cancel(true) in onStop ends it
                    // partway through the list.
                    for (int index = 0; (index < endIndex) && (! isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.isSameAs(currentItem);

                            if (cacheService.contains(url)) {
                                CacheItem downloadItem = cacheService.getItem(url);
                                // Mark as not downloaded unless the cached file is known to be present
                                if (downloadItem.downloaded && ! (keepCached && activity.isCachedFileAvailable(url))) {
                                    cacheService.setDownloaded(url, false);
                                    doInvalidate = true;
                                }
                                // The state is read from the record fetched before setDownloaded,
                                // so a queued item is still recognised in the same pass.
                                CacheItem.CacheState downloadState = downloadItem.state;
                                if (autoDownload && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.canCache() && ! item.source.isLiveStream()) {
                                        // Download item, but do not start playback
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING) || (downloadState == CacheItem.CacheState.STREAMING)) {
                                    // Entries marked PLAYING or STREAMING that are not the
                                    // service's current track in this playlist are set back to
                                    // STOPPED.
                                    if ((! samePlaylist) || (! sameTrack)) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        doInvalidate = true;
                                    }
                                }
                            }

                            // Reflect the player's state on the track it is playing
                            if (samePlaylist && sameTrack) {
                                // This step runs after the reset above, so the current track ends
                                // up marked STREAMING, PLAYING or PAUSED even if it had just been
                                // set to STOPPED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        doInvalidate = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        doInvalidate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    doInvalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flags are reconciled, because
                    // there is no player state to reflect.
                    int endIndex = activity.playlist.size();
                    doInvalidate = false;
                    for (int index = 0; (index < endIndex) && (! isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            if (cacheService.contains(url) && cacheService.getItem(url).downloaded
                                    && ! (keepCached && activity.isCachedFileAvailable(url))) {
                                cacheService.setDownloaded(url, false);
                                doInvalidate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                doInvalidate = false;
            }
            // The result tells onPostExecute whether any record changed and the list needs
            // redrawing.
            return new Boolean(doInvalidate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean doInvalidate = ((Boolean) result).booleanValue();
            // onPostExecute runs on the main thread, so it can touch the adapter; a cancelled task
            // skips the redraw.
            if (! isCancelled() && doInvalidate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Polls the service for the position once a second. It reposts itself only while isPlaying is
     * true, so the chain ends by itself on pause or stop, and it does nothing while seekBar is
     * null, which is the case after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String currentPosition = TimeFormatter.format(position);
                    setCurrentTimeText(currentPosition);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Make sure delay is a multiple of 1000ms (so seconds counter will increment evenly)
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is bound, it is asked to queue this screen's cache data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio276433_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cached source is cleared together with the flag, so it is not used after the
            // cache service has gone.
            cacheServiceBound = false;
            cachedPlaylistSource = null;
        }
    };

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored; RecyclerView reports NO_POSITION as -1 for rows that are
        // no longer bound.
        if (pos >= 0) {
            playTrackAt(pos);
            String eventName = getEventName();
            final String selectLabel = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        int groupId;

        // Positions outside the playlist get no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Show the title of the current track
                contextMenu.setHeaderTitle(item.title);
                // Add the track info item
                groupId = 6;
                final int id = R.string.audio_context_menu_track_info;
                MenuItem infoItem = contextMenu.add(groupId, position, 0, id);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add other menu items
            if (ringtoneEnabled) {
                // Phones only: a device that reports no telephony cannot take a ringtone, so that
                // entry is left out.
                if (isTelephonyDevice()) {
                    groupId = 1;
                    final int id = R.string.audio_context_menu_ringtone;
                    MenuItem ringtone = contextMenu.add(groupId, position, 0, id);
                }
            }
            if (notificationSoundEnabled) {
                groupId = 2;
                final int id = R.string.audio_context_menu_notification_sound;
                MenuItem notification = contextMenu.add(groupId, position, 0, id);
            }
            if (alarmSoundEnabled) {
                groupId = 3;
                final int id = R.string.audio_context_menu_alarm_sound;
                MenuItem alarm = contextMenu.add(groupId, position, 0, id);
            }
            if (shareEnabled) {
                groupId = 4;
                final int id = R.string.audio_context_menu_share;
                MenuItem share = contextMenu.add(groupId, position, 0, id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when sharing is enabled and removed from the
        // menu otherwise.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If startRefreshAnimation was
        // called before the menu existed, the deferred animation starts now that refreshMenuItem
        // is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu opens, so the checked submenu entries follow the stored modes.
        // For example, a stored shuffle value of SHUFFLE checks shuffle_mode_on, and a stored
        // repeat value of ONE_TRACK checks repeat_mode_single.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleId;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission was granted there, the pending ringtone request resumes; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    requestSavePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // The repeat choices apply only when a playlist exists; the shuffle choices are
                // applied even without one, because setShuffleMode still stores the mode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared player, the share text is "listening to" plus the title,
                // followed by the URL when the item allows it. For example, title T and url U give
                // the listening_to text with T, then a space and U. Without a prepared player, the
                // playlist's current item is described through buildNowPlayingText.
                if ((audioService != null) && (audioService.isPrepared())) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (! title.equals(Audio276433.this.getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.showUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentAudioItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing could be described, the text names the app instead, using the label
                // resource that onCreate resolved.
                if (shareText.length() == 0) {
                    shareText = Audio276433.this.getString(R.string.listening_to,
                            AppInfo.getDefaultName(Audio276433.this, defaultNameRes));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(send);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the tracks are rebuilt, so
                // refreshTrackList can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                final String refreshLabel = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Items that no branch marks handled are passed to the base class, including the shuffle
        // choices, which leave handled false.
        return handled || (super.onOptionsItemSelected(item));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch was found, so the control bar keeps its background; the
        // text colors are still worked out by applyColorTheme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyColorTheme(int textColor) {
        // -1 means the primary color is taken from the toolbar theme. A theme id of 0 means the
        // attribute did not resolve, and the primary color keeps its previous value.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            primaryColor = textColor;
        }
        // The secondary color starts equal to the primary color and is replaced by the theme's
        // inactive version of it when a theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // The shuffle and repeat indicators start in the secondary color; updateShuffleIcon
            // and updateRepeatIcon switch them to the primary color when their mode is on.
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private void setMediaAsRingtone(int position, int ringtoneType) {
        // Only save the file if there is external storage mounted
        String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, a playlist, a valid index, a stream that is not
        // live, and telephony for the ringtone type. Only when all pass does SetRingtoneService
        // receive the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // getMediaTypeName throws for any type other than ringtone, notification
                        // or alarm; every caller in this class passes one of those three.
                        String mediaType = getMediaTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony cannot take a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaType = getMediaTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int position) {

        if (playlist != null) {
            // The index is set on the activity's playlist first, so that the service, given the
            // same object next, starts at the chosen track.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes through the adapter, and playback starts only when both the item and the
        // service exist.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing trackTitleView makes the next updateSeekBar call fetch the new title from
            // the service, because that method refreshes the title only when the view reference is
            // null.
            trackTitleView = null;
            // If the connection is not up yet, the play intent is also used to bind, so the
            // controls start following playback as soon as the service connects.
            if (! serviceBound) {
                // Bind to the service so the controls can follow playback
                serviceBindRequested = true;

                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity's playlist is reordered only when the mode is SHUFFLE; choosing
            // SEQUENTIAL just records the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its tracks differ from the
                // activity's playlist, or when there is no activity playlist; a playlist with the
                // same tracks is not shuffled a second time.
                boolean shuffleService = (playlist != null) ? ! servicePlaylist.hasSameTracks(playlist) : true;
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The PLAYLIST_MODE key stores the shuffle mode's name, which getShuffleMode reads
                // back with valueOf. commit writes synchronously before the method goes on.
                editor.putString("PLAYLIST_MODE", mode.name());

                // Commit the edits!
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator toggles in onClick produce a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Update shuffle indicator icon
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // SHUFFLE only retints the current drawable; SEQUENTIAL also resets the drawable to
            // the plain shuffle icon and uses the secondary color.
            switch (mode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first and then the activity's playlist, so both agree even when they
        // are different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE as the enum name, which getRepeatMode reads back with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());

                // Commit the edits!
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update repeat indicator icon
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // the primary color; OFF shows the plain repeat icon in the secondary color.
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // One Toast is created and then reused, so quick repeated toggles replace its text
            // instead of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(Audio276433.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels to the manager through its static slot, which is set before the
        // service starts; the intent carries only the file name.
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.SAVE", null, this, Audio276433_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276433_playlist.json");
        Audio276433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is playing this playlist; for any other
            // playlist it is disabled and left as it was.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so positions from the service and from
                    // POSITION_CHANGED broadcasts map directly onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or after playTrackAt, and that is the
                    // signal to refresh the title from the service.
                    if (trackTitleView == null) {
                        // Show the current track title when the view has been reset
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentPosition = TimeFormatter.format(position);
                        setCurrentTimeText(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service has no length to report, and the total
                    // label shows 0:00.
                    if (duration != -1) {
                        String totalDuration = TimeFormatter.format(duration);
                        setTotalTimeText(totalDuration);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Make sure delay is a multiple of 1000ms (so seconds counter will increment evenly)
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // There is a service, but no track, reset seek bar to left
                    seekBar.setProgress(0);
                }

                // setOnSeekBarChangeListener replaces any earlier listener, so calling this method
                // repeatedly leaves exactly one listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Calls to setProgress from progressUpdater
                        // or from broadcasts also reach this callback but with fromUser false,
                        // which keeps them from feeding back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // Only seek when this playlist is the one being played
                                    audioService.seekTo(progress);
                                }
                                String currentPosition = TimeFormatter.format(progress);
                                setCurrentTimeText(currentPosition);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are synced here because this branch knows that the service is
                // playing this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service and asks for its current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    // Make sure service's playlist is synched to UI's
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Play the playlist's current track
                    Intent playIntent = null;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String audioTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While this playlist is playing, the service moves to the previous track;
                // otherwise only the activity's current index moves and the list is redrawn to
                // show it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next follows the same split as Previous, using a manual advance on the
                // activity's playlist when the service is not playing this playlist.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle state
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between its two modes and shows the matching toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Toggle state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The stored name wins. The playlist, then the service, then SEQUENTIAL are used only when no
     * preferences object comes back. A stored name that is not a Playlist.ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // The stored name is used whenever a preferences object comes back, with OFF as the
        // default for a missing key. The playlist, then the service, then OFF apply only when no
        // preferences object is returned. A stored name that is not a RepeatMode constant makes
        // valueOf throw.
        SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void loadPlaylistFile(long cacheBufferMilliseconds) {
        // The manager receives the file name and a maximum age, and answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED. For example, onCreate passes 86400000, which is 24 hours, and
        // passes 0 when track info was on screen.
        Intent loadintent = new Intent("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.LOAD",
                null, this, Audio276433_PlaylistManager.class);
        loadintent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276433_playlist.json");
        loadintent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheBufferMilliseconds);
        startService(loadintent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub must be inflated before the buttons are looked up, because the play,
        // pause and skip buttons live in the inflated layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276433_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout rather than taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedLayout = controlsStub.inflate();
            if (inflatedLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getDefaultLabelRes(this);
        }

        // showingInfo is true when a track info fetch was pending or the info dialog was open;
        // either case changes the cache age used below.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            } else {
                showingInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects and sends
                // fresh state.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no second request is sent; only the
        // flags and the spinner are restored, and the result arrives as a broadcast.
        if (! Audio276433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276433_track_types,
                    R.array.Audio276433_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a normal start the file may be up to 24 hours old (86400000 ms);
                // when the info dialog is being restored, 0 is passed.
                long cacheBufferMilliseconds = (! showingTrackInfo) && (! showingInfo) ?
                        86400000L : 0L;
                loadPlaylistFile(cacheBufferMilliseconds);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio276433/playlist_760658_679314_276433";
                expander = expander.withResourceIdArrays(this,
                        R.array.Audio276433_track_files,
                        R.array.Audio276433_track_titles,
                        R.array.Audio276433_track_descriptions,
                        R.array.Audio276433_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            // The expandable flags are recomputed only on a fresh start; after a restore, the
            // values saved in the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276433_track_types,
                        R.array.Audio276433_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276433_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the toolbar color scheme
        applyColorTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The base state is saved first, then the track info fields, so a rotation can reopen the
        // info dialog at the same scroll offset.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read live from the dialog's scroll view, so the saved value
            // matches what the user last saw.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private boolean isPlayingThisPlaylist() {
        // This is the gate used throughout the class: it is true only when the service exists and
        // its playlist has the same identity as this screen's playlist.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The track info fetch is cancelled, the time blinker stopped and the service reference
     * dropped here. Unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blinker is stopped so that its runnable stops toggling the time label of a destroyed
        // activity.
        textBlinker.stop();
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track info dialog. Each optional field is shown together with its
        // heading and separator line when it has text, and all three are hidden when it is empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing title still shows a line, using track_has_no_title, so the
                        // dialog never opens with an empty heading.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the view is laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the fetch that matches the
            // pending item, and the listeners or posted runnables later remove it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    final String url = item.url;
                    // A live stream is queried only when its URL differs from lastBadHtml;
                    // otherwise the dialog is filled at once with empty stream info.
                    final boolean newBadHtml = isNewBadHtml(url);
                    if (newBadHtml) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new BadHtmlResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback trackListener = new TrackInfoLoadedListener(this, item);
                    // Assets are read through a file descriptor. For example, folder "songs" and
                    // url "a.mp3" open "songs/a.mp3"; an empty folder uses the url alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackListener);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (! "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the reset path below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // On failure a posted runnable, run after onPrepareDialog returns, removes
                            // the progress dialog and shows the title and description dialog.
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets have their info fetched
                        // from the item's URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, a posted runnable removes the progress dialog and
                // shows the unable_to_get_track_info toast.
                if (handler != null) {
                    // Posted rather than run directly, so the progress dialog is removed after
                    // onPrepareDialog has returned.
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs created here are cached by the framework until removeDialog, so trackInfoView is
        // inflated once and then reused by onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio276433.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on OK or cancel keeps the dialog from being
                            // restored after a rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so a late result finds no pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackSource(this);

        // Bind to the audio service
        if ((! serviceBound) && (! serviceBindRequested)) {
            serviceBindRequested = true;
            Intent playIntent = null;
            playIntent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The audio broadcasts are accepted only from senders holding
                // AudioService.BROADCAST_PERMISSION.
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Each receiver is created only when none exists, and onStop sets them back to null, so
        // every start registers exactly one of each.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The bar is updated right away in case the service is already connected from an earlier
        // start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already busy saving or
        // expanding it.
        if ((playlistExpandable) && (! Audio276433_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding covers a bind that is still pending, because unbinding a connection that never
        // connected is also required to release it.
        if (serviceBound || serviceBindRequested) {
            // Unbind from the Audio Player service, if bound or a bind is still pending
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view references are dropped so that the next start looks them up again; this is also
        // what makes updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Saves the list position and the player state
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION mapped to 0. getPreferences
            // uses this activity's own file, which is separate from the shared mode settings, and
            // refreshTrackList reads listIndex back.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Save state of player
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index,
                        // which is -1 when no track is current.
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: EXPANDED re-expands it, SAVED
        // reloads the file with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resumeAds();

            PlaylistStatus status = Audio276433_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cacheBufferMilliseconds = 86400000L;//24 * 60 * 60 * 1000;
                loadPlaylistFile(cacheBufferMilliseconds);
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listener; later calls only
            // swap in the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this,
                        playlist,
                        R.layout.audio_list_row_audio276433
                ));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scrolls back to the row saved by savePlaybackState, defaulting to the top.
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh restarts from track 0 only when the service is stopped, or paused
            // on different tracks; a playing service is left alone, and the flag is cleared in
            // every case.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (! sameTracks))) {
                    // Update the playlist in the service to start from the beginning
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void startRefreshAnimation() {
        // Until the options menu exists, the request is only recorded, and onCreateOptionsMenu
        // starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // The application context is used so the request does not depend on this activity
        // instance. An empty playlist carrying the path, modes and class name goes through the
        // manager's static slot, and the resource ids for files, titles, descriptions and types
        // ride on the intent.
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276433_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio276433/playlist_760658_679314_276433";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio276433_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276433_track_files);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276433_track_titles);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276433_track_descriptions);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276433_track_types);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276433_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it survives onSaveInstanceState and
        // can be shown again after a restore.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. For example, a service playing another
        // playlist with isPlaying true still shows the play button here, because playing also
        // requires this playlist.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True unless the device is known to have no phone
    private boolean isTelephonyDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getMediaTypeName(int ringtoneType) {
        String mediaType;
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                mediaType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                mediaType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return mediaType;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The group id selects the action and the item id carries the list position, as set up in
        // onCreateContextMenu; -1 goes to the base class.
        final int id = item.getGroupId();
        final int position = item.getItemId();
        String eventName;

        if (position != -1) {
            switch (id) {
                case 1:
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share one flow: if settings can already
                        // be written, the storage permission step runs next; otherwise the
                        // write-settings screen is offered first.
                        if (canWriteSettings()) {
                            requestSavePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent send = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An item with neither title nor URL gives an empty description,
                                // so the app's default name is shared instead.
                                if (text.length() == 0) {
                                    text = Audio276433.this.getString(R.string.listening_to,
                                            AppInfo.getDefaultName(Audio276433.this, defaultNameRes));
                                }
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (send != null) {
                            startActivity(send);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            final boolean streaming = audioItem.source.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // dialog 3 reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for cacheable, non-live items. A bound cache
                        // service is called directly; otherwise an intent starts the service, with
                        // AUTOPLAY set to true for group 11 and false for group 12.
                        if (audioItem != null && audioItem.canCache() && (! audioItem.source.isLiveStream())) {
                            if (audioCacheService != null) {
                                // Download file and start playing when finished
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent playIntent = null;
                                playIntent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }
                            eventName = getEventName();

                            final String audioTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.canCache() && (! audioItem.source.isLiveStream())) {
                            if (audioCacheService != null) {
                                // Download file, do not start playing when finished
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent playIntent = null;
                                playIntent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                playIntent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it, nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    eventName = getEventName();
                    final String audioTitle = getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only on the service's current track of this playlist;
                        // on any other row they do nothing.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean trackRestarted = false;
                        // For the current track, the player seeks to 0 and its cached progress
                        // resets; for another track, only the cached progress resets, which needs
                        // the cache service.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                            }
                            trackRestarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                            trackRestarted = true;
                        }

                        if (trackRestarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // Without a bound cache service, deletion is requested through a
                                // start intent instead.
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly, skipping the handled
                    // flag below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M no permission is needed to write system settings, so the method returns
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettings(int requestCode, final int position) {
        // The request is remembered so that onActivityResult can resume it when the user comes
        // back from the settings screen.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package, and its result arrives in
                        // onActivityResult with code 50; any other button clears the pending
                        // request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The second argument is the list position picked in the context menu.
     * requestCode 1, 2 or 3 selects ringtone, notification sound or alarm. Both values are stored
     * as pending so the permission prompt or the settings screen can resume the same request.
     */
    private void requestSavePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // If the storage permission is missing, the request code is reused as the permission
        // request code, so onRequestPermissionsResult receives 1, 2 or 3; a rationale dialog comes
        // first when the system asks for one.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276433.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the action runs at once and the pending values
            // are cleared.
            switch (requestCode) {
                case 1:
                    setMediaAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The position comes from the pending field stored before the prompt. For example,
                // granting code 2 sets the item at pendingPosition as the notification sound; a
                // denial does nothing, and both fields are cleared afterwards in every case.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener allowListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio276433.this);
        // Both buttons share one listener, which tells them apart by the button constant it
        // receives.
        builder.setMessage(explanation)
                .setPositiveButton(android.R.string.ok, allowListener)
                .setNegativeButton(android.R.string.cancel, allowListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        // The task and the pending item are cleared first, so a cancel arriving after this point
        // finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed and the info dialog is shown in the same
                    // posted step, so both changes happen on the main thread in that order.
                    removeDialog(3);

                    // trackInfo is compared by reference with ShoutcastInfo.empty(). Only real stream
                    // info adds the description and the listener status.
                    final boolean showDetailInfo = ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty()));
                    if (showDetailInfo) {
                        String line_separator = System.getProperty("line.separator");
                        // When present, the stream's song title goes under the title after a blank line.
                        // Example: title T and song title S give T, a blank line, then S.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder status = new StringBuilder();
                        // A nonzero online field selects the online text; the listener counts and
                        // the bitrate follow, one per line.
                        status.append((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        status.append(line_separator);
                        status.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        status.append(line_separator);
                        status.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        status.append(line_separator);
                        status.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        status.append(line_separator);
                        status.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = status.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path fills only the title, description and stream status; artist, album
                    // and year are cleared so that onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Example: title T, artist A, year Y and url U give T (A, Y) U. With no title the URL stands
     * alone; with neither, the result is empty. Otherwise it is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example with only album B and year Y: title T becomes T (B, Y). With only year Y
                // it becomes T (Y).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is appended after a space when the item allows it; title is non-empty at
                // this point, so the space is always added.
                if (item.showUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlayingText = title;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;

    int trackInfoScrollY;
    /**
     * Compared against a stream URL by isNewBadHtml; saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be shown; saved with the instance state so the dialog can
     * be rebuilt after a restart.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched; a non-null value in a saved state means the fetch
     * should resume after a restore.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoTask;

    private boolean isNewBadHtml(String url) {
        // A null URL returns false. For example, if lastBadHtml is "u1", then "u2" gives true and
        // "u1" gives false.
        return (url != null) && (! url.equals(lastBadHtml));
    }
}
