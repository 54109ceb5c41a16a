/*
 * Drives a music player screen: it obtains a playlist of audio tracks, shows it in a list, and
 * controls playback through a bound AudioService by sending it play, pause, stop, previous and
 * next intents. Loading, expanding and saving the playlist run in Audio276429_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into a new currentPlaylist, a list refresh and a
 * sync with the service, while AudioServiceReceiver mirrors player state into the seek bar, time
 * labels, title and play/pause buttons. onStart binds the service and registers the receivers;
 * onStop saves an expandable playlist, unbinds and unregisters them. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local and the service playlist. Context menu
 * choices per row cover track info, cache actions, sharing and setting a track as ringtone,
 * notification or alarm sound once write-settings and storage permissions are granted.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own listener for the control buttons and for the list adapter's item clicks and
 * context menus, so every user action reaches methods of this one class.
 */
public class Audio276429 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean firstStart = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Resource id of the app's default label, resolved once in onCreate while it is still -1;
     * share actions fall back to it when a track yields no text.
     */
    private int defaultNameRes = -1;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. It is saved
     * and restored across recreation, and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Context-menu group (one of the REQUEST_SET_* codes) and row index waiting on a
     * write-settings or storage permission outcome; -1 in both means nothing is pending. Grant,
     * refusal and cancel paths all reset both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; captured in
     * onSaveInstanceState, reset to 0 for a fresh result, and reapplied in onPrepareDialog after
     * the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and all six are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; set from the context menu choice and cleared when a
     * result is shown or the lookup is cancelled. It is saved as a parcelable so a restored
     * progress dialog can restart the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream URL for which the Shoutcast lookup is skipped: isNewHtml is false for it, and
     * onPrepareDialog then shows empty stream info instead. Kept across recreation in the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it;
     * onPrepareDialog fills the views only when it is set, and onSaveInstanceState only then reads
     * the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Whether the track resource arrays describe a playlist that Audio276429_PlaylistManager must
     * load or expand. It selects between loading the saved file and building the playlist directly
     * in onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the bound service exist; whichever of
     * onServiceConnected or updateList acts on it first resets it to false.
     */
    private boolean playFirstTrackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view shows playlist expansion progress; null before
     * the menu is created or when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when expansion progress must be shown but refreshItem does not exist yet;
     * onCreateOptionsMenu applies it, and collapseRefreshItem always clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; true for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    private PlaybackSource playerMode = PlaybackSource.STREAM;
    /**
     * One Toast reused by showToast, so successive shuffle and repeat messages replace the text of
     * the same object.
     */
    private Toast toast = null;
    /**
     * Toolbar primary color, applied to the music control bar.
     */
    private int toolbarColor;
    /**
     * Tints for control icons and labels. Both start as white with alpha 0xdf (223 of 255, about
     * 87% opaque); applyTheme replaces them from the toolbar theme, and the shuffle and repeat
     * indicators switch between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Binding flags for playerConnection. onStart binds only when both are false, serviceBinding
     * is set as soon as bindService is called, and onStop unbinds if either is set, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service instance handed over by the binder in playerConnection. It is null until the first
     * connection and after onDestroy, but a disconnect only clears serviceBound, so almost every
     * path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Feature switches for the context menu entries and the share action; each is checked both
     * when the menu is built and when the chosen item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Shows the share option as a toolbar action with its icon; when false the share item is
     * removed from the options menu.
     */
    private boolean shareInToolbar = true;
    /**
     * Playlist shown in the list. It is replaced by loaded or expanded playlists, may be swapped
     * for the service's own instance when both are the same playlist, and stays null while a load
     * is still running.
     */
    private Playlist currentPlaylist;
    /**
     * Views found lazily by the setters and updatePlayPauseButtons. onStop and playTrack reset
     * titleView, and onStop resets seekBar, so they are looked up again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase for the current-time label: the blink runnable shows the label when true, hides
     * it when false, then flips the value.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    /**
     * Handler bound to the looper of the thread that constructs the activity; track info results
     * are posted through it so dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Cache service instance set by cacheConnection; when null, download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStateTask cacheStateTask;
    private ProgressTracker cacheStore;
    /**
     * Broadcast receivers registered in onStart only while their field is null, and unregistered
     * and nulled in onStop, which keeps register and unregister calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Managed dialog ids for showDialog and onCreateDialog. TRACK_INFO_DIALOG has the same value
     * as REQUEST_SET_NOTIFICATION; the two live in separate number spaces, dialog ids and request
     * codes.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Codes 1 to 3 serve as context menu group ids, runtime permission request codes and
     * pendingType values at once; requestStorageAccess and onRequestPermissionsResult rely on that
     * identity to map a grant back to a ringtone type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * View inflated for the track info dialog in onCreateDialog and filled on each
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Connection for AudioService. On connect it syncs playlists so the service and this screen
     * agree before any control is used.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; its target is cast to AudioService
            // and called directly from here on.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // With the service now known, the seek bar can be enabled, sized to the track and
            // wired to seeking.
            bindSeekBar();
            // A service already paused when the screen connects gets the blinking time label
            // straight away, as a Paused broadcast would.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Playlist adoption: a service without tracks receives this screen's playlist without
            // autoplay; a service already holding the same playlist keeps its own instance, which
            // then becomes currentPlaylist and feeds the adapter, so the shown index and state
            // match the service. A service holding a different playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A pending first-track request is acted on only when currentPlaylist exists, then
                // cleared so it runs once.
                if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // Indicators are redrawn from the stored modes each time the service connects.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps the old reference until onDestroy, so code
            // that checks it for null may still reach the disconnected instance.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it queues the cache data file, and on
     * disconnect it drops cacheStore along with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.queueFile("Audio276429_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Blink ticker for the current-time label while playback is paused: each tick toggles the
     * label's visibility. The Paused state and a paused service at connect start it; Stopped,
     * Preparing, Playing and onDestroy stop it, and the state handlers then force the label
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress poll: it copies the service position into the seek bar and label,
     * then posts itself again 1000 ms later only while the service reports playing, so the loop
     * ends by itself on pause or stop and bindSeekBar must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet, so the label shows 0:00 instead of
                    // a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        Audio276429.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        Audio276429.this.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings cache entries for the current playlist in line with files on
     * disk and with the player state. It has no constructor, so owner must be assigned before
     * execute, since doInBackground dereferences it at once. Its Boolean result says whether any
     * entry changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio276429 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by every branch that changes a cache entry, which is what triggers the
            // list refresh in onPostExecute.
            boolean result = false;

            if (owner.currentPlaylist != null && owner.cacheService != null) {
                boolean keepAudioFiles = CachePreferences.keepCachedFiles();
                boolean autoDownload = CachePreferences.autoDownloadQueued();

                // With a service, nowPlaying is its current item only when it plays this same
                // playlist; otherwise AudioItem.empty() is compared, and every check below also
                // requires isPlaylistPlaying, so no row counts as playing then.
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.currentPlaylist.size();
                    // The loop checks isCancelled on each pass, so the cancel(true) in onStop ends
                    // the scan between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A downloaded flag is cleared unless files are kept and the file
                                // is still on disk. Example: downloaded true and keepAudioFiles
                                // false gives !(false && ...) = true, so the flag is cleared even
                                // when the file exists; with keepAudioFiles true it survives only
                                // if cachedFileExists finds the file.
                                if (cacheItem.downloaded && !(keepAudioFiles && owner.cachedFileExists(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only for cacheable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.canCache() && !audioItem.source.isLiveStream()) {
                                        owner.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isNowPlaying) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry is then rewritten from the live service
                            // state: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service leaves the entry as set above.
                            if (isPlaylistPlaying && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no playing state to mirror, so only the
                    // downloaded flags are reconciled with the disk, by the same keep-files rule.
                    int count = owner.currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (owner.cacheService.contains(uri)
                                    && owner.cacheService.getItem(uri).downloaded
                                    && !(keepAudioFiles && owner.cachedFileExists(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.currentPlaylist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // doInBackground always returns a Boolean, so this unboxing never meets null.
            boolean result = (Boolean) object;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!this.isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles replies from Audio276429_PlaylistManager: a loaded or expanded playlist becomes
     * currentPlaylist and is pushed to the list, the indicators and, when allowed, the service; a
     * failed load starts expansion from the resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // changingPlayers ends up true only when a service exists and either holds no playlist
            // or holds this one. Example: with audioService null the condition is true,
            // changingPlayers becomes false, and the setPlaylist call below is skipped, so the
            // null service is never dereferenced there.
            boolean changingPlayers = true;
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    changingPlayers = false;
                }
                // Modes are read before currentPlaylist is replaced and copied onto the new
                // playlist, so a reload keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager's result is read from its static slot; a null slot leaves the
                // current state untouched.
                Playlist playlist = Audio276429_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager, which also
                    // puts it into the static slot again.
                    savePlaylistToFile();
                    if (changingPlayers) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is rebound because isPlayingPlaylist may have changed with the
                    // new playlist, and a paused service playing it gets the blinking label.
                    bindSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track resources are expanded instead
                // and the progress action is shown.
                expandPlaylist();
            } else if ("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded playlist, without an explicit save, since
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is collapsed even when no playlist arrived.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    changingPlayers = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist playlist = Audio276429_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changingPlayers) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshItem();
            } else if (!"com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expansion stops the refresh progress; other error statuses
                        // change nothing.
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist; broadcasts arriving while it plays any other playlist are ignored
     * entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
                    intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or not an AudioService.PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the seek bar and time, shows the play button, stops the
                        // blink with the label left visible, and blanks the title unless it
                        // currently shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                // onStop nulls seekBar, so it is looked up again here before being
                                // reset.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing already shows the pause button, takes the title from the
                        // service and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing rebinds the seek bar, which sets its maximum to the track
                        // duration and restarts the progress poll.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list rows so they follow the player;
                    // recyclerView is set in onCreate, which runs before onStart registers this
                    // receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        // Only a bound service and a non-null playlist are synced; the new playlist replaces the
        // service's one at the end unless the early return below fires.
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match by matches(), it must still be the
                // same playlist by isSameAs(); a service holding some other playlist is left
                // untouched by returning here. Otherwise the service's current track is carried
                // into the new playlist.
                if (!audioServicePlaylist.matches(currentPlaylist)) {
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when the item there is the
                    // service's current item. Example: index 3 holds a different track than the
                    // one playing, so the playing item is searched in the new playlist, first as
                    // an item, then by URL; found at 5, the new playlist's current index becomes
                    // 5.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which isValidIndex rejects, so the new
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state travels with the playlist so rows drawn from it show the
                // service's state.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and a file at the cache service's path
     * for that URL; without the cache service every file counts as absent.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Builds share text from an item's tags. With a title it is the title, then artist, album and
     * year in parentheses with absent parts left out, then the URL when showUrl is true; without a
     * title it is the URL alone. Example: title Song, artist Ann, album Best, no year gives Song
     * (Ann, Best); a year Y alone gives Song (Y).
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                listeningToText = text;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one tag exists, and parts are
                // comma-separated in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " (";
                    if (hasArtist) {
                        listeningToText += artist;
                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningToText += album;
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                }

                // Whether the URL is shown is decided per item; a space separates it from any text
                // already built.
                if (audioItem.showUrl()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    listeningToText = audioItem.url;
                }
            }
        }

        // A built text is wrapped in the listening_to format string; none stays empty.
        return listeningToText.length() == 0 ? "" : getString(R.string.listening_to, listeningToText);
    }

    /**
     * Asks Audio276429_PlaylistManager to expand the playlist from the track resource arrays. A
     * skeleton playlist with the folder path, current modes and this class name is put into the
     * manager's static slot before the service starts, and the four resource array ids go along as
     * extras.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio276429_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio276429/playlist_760658_679314_276429";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio276429_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276429_track_files);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276429_track_titles);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276429_track_descriptions);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276429_track_types);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276429_playlist.json");
        // The manager is asked to save the expanded result to the same JSON file that loadPlaylist
        // and savePlaylistToFile name.
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress is shown now, or deferred until the menu exists.
        expandRefreshItem();
    }

    /**
     * Expands the refresh action view to show progress when the item exists; otherwise records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void expandRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress action if present and always drops any deferred request, so a later
     * menu creation does not show stale progress.
     */
    private void collapseRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows currentPlaylist in the list: the first call creates the adapter with this activity as
     * click and context-menu listener, later calls only swap the playlist. The scroll position
     * saved by savePosition under listIndex is restored, defaulting to row 0.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio276429));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(currentPlaylist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            // A pending first-track request plays track 0 only when the service is stopped, or is
            // paused on another playlist; && binds tighter than ||, so a service paused on this
            // playlist is not restarted. The request is dropped either way once a playlist and
            // service exist.
            if (playFirstTrackPending && currentPlaylist != null && audioService != null) {
                boolean isPlayingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. valueOf throws on a
     * stored name that is not a RepeatMode constant; the playlist, service and OFF fallbacks apply
     * only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and preferences. commit writes synchronously, so the next getRepeatMode sees the new value.
     * A toast follows only for non-empty messages; menu callers pass null and get none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Redraws the repeat indicator: OFF shows the repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the active tint, ALL_TRACKS the repeat icon in the active tint; any other
     * value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws if the stored name is not a Playlist.ShuffleMode constant. The fallback chain below
            // runs only when no preferences are available.
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, redraws the indicator,
     * persists the mode and shows an optional toast. Switching to SEQUENTIAL sets the mode only
     * and does not reorder either list here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is shuffled only when it does not have the same tracks as
        // currentPlaylist, or when there is no currentPlaylist; one with the same tracks only gets
        // its mode set.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null ? !servicePlaylist.hasSameTracks(currentPlaylist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Redraws the shuffle indicator: SEQUENTIAL sets the shuffle icon in the inactive tint,
     * SHUFFLE only changes the tint to active and keeps the current drawable, and any other value
     * falls back to the SEQUENTIAL look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service plays this
     * screen's playlist. For a prepared track it sets the maximum to the duration, copies position
     * and total time, and starts progressUpdater if playing; an unprepared track shows progress 0.
     * A disabled bar keeps whatever listener and values it had.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView has not been looked
                    // up yet, which is the case after onStop or playTrack reset it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackLength = audioService.getDuration();
                    // A duration of -1 means none is known and shows as 0:00.
                    if (trackLength != -1) {
                        setTotalTime(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist at
                // drag time; the label follows the thumb either way, and programmatic setProgress
                // calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBarParam) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarParam) {
                    }
                });
                // audioService is known non-null here because of the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service's playlist is this screen's playlist by isSameAs; seeking, next,
     * previous, broadcast handling and the pause button all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Keeps the text in statusText even when the view is absent, so it survives in saved state and
     * can be applied later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Shows exactly one of play and pause. A playing service counts as playing here only for this
     * screen's playlist, so while another playlist plays this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && !isPlayingPlaylist()) {
            isPlaying = false;
        }
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts the play
     * action at the playlist's current index, or 0 without a playlist; pause and stop just send
     * the service's actions. Previous and next go through the service only when it plays this
     * playlist; otherwise they move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        // The intent targets the service's own class with its own action string;
                        // PLAYER_TYPE 0 matches the value onStart binds with.
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackPosition = 0;
                        if (currentPlaylist != null) {
                            trackPosition = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", trackPosition);
                        intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-SEQUENTIAL value
                // switches back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    break;
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row starts
     * playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row index, which onContextItemSelected decodes. Invalid rows get no entries, a row
     * without an item gets a generic header and no track info entry, and the ringtone entry
     * appears only on phone devices.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(listIndex)) {
                AudioItem audioItem = currentPlaylist.getItem(listIndex);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Group 6 is the track info entry; group 4 below is share, and the sound
                    // entries reuse the REQUEST_SET_* codes as their groups.
                    menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(REQUEST_SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(REQUEST_SET_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(REQUEST_SET_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. An item id of -1 or an
     * unknown group falls through to the superclass; every group handled here reports handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        boolean handled = true;
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings access first; without it the system
                // settings screen is requested and onActivityResult continues to storage access,
                // with the row kept in pendingIndex.
                case REQUEST_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(REQUEST_SET_RINGTONE, listIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, listIndex);
                        }
                    }
                    break;
                case REQUEST_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(REQUEST_SET_NOTIFICATION, listIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, listIndex);
                        }
                    }
                    break;
                case REQUEST_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(REQUEST_SET_ALARM, listIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, listIndex);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15:
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        // Pause applies only when the service plays this playlist and the row is
                        // the current track.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Group 17 sends stop under the same condition as pause: this playlist in the
                    // service and the row as its current track.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 resets a track's position: the current track of this playlist is
                // rewound in the service and its cached progress set to 0; for any other row only
                // the cached progress is reset, which needs a bound cache service. The list is
                // redrawn only when something was reset.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean handledItem;
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getTrackUrl(listIndex), 0);
                            }
                            handledItem = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getTrackUrl(listIndex), 0);
                            handledItem = true;
                        } else {
                            handledItem = false;
                        }
                        if (handledItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live item, directly through the bound cache
                // service or by starting AudioCacheService with a DOWNLOAD intent whose AUTOPLAY
                // extra is true. Group 12 below does the same with false in both paths.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioItem.canCache() && !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioItem.canCache() && !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, which needs the bound cache service; without it
                // nothing happens.
                case 13:
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(listIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 6 records the row's item and opens the progress dialog; onPrepareDialog
                // for that dialog starts the actual lookup.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Group 4 shares the row as plain text; when buildListeningText yields nothing,
                // the app's default name fills the listening_to string. A missing playlist or item
                // shows a toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(listIndex);
                            if (audioItem != null) {
                                String shareText;
                                shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * False for a null URL or the URL held in lastBadHtml; true for any other URL.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows a finished lookup result: task and item are cleared at once, then on the handler's
     * thread the progress dialog is removed, the dialog texts are built and the track info dialog
     * opens.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Null or empty stream info leaves just the item title and an empty stream
                    // section, which onPrepareDialog hides.
                    if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's song title goes under the title with one blank line in between.
                        String br = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + br + br + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section is five lines: online or offline status, with any
                        // non-zero online value counting as online, then current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                br + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                br + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                br + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                br + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked so their sections are hidden and no
                    // values from an earlier track remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276429_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A primary color of -1 means no swatch color; the control bar then keeps its color, while the
     * text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Derives the two tints and applies them. A textColor of -1 means none was given, so the
     * active tint becomes the primary text color of the toolbar theme when that attribute resolves
     * to a non-zero id. The inactive tint is derived from that theme and the active tint, or
     * equals the active one without a theme.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, attr));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, attr), activeColor);
        }

        // Buttons and time labels get the active tint; the shuffle and repeat indicators start
        // inactive until updateShuffleIndicator and updateRepeatIndicator recolor them.
        ImageView imageView;
        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) this.findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up controls and list, restores dialog and title state, then obtains a playlist: through
     * the manager when expandable, or built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276429_activity_title);
        // music_controls is a ViewStub replaced by the music_controls layout; with the inflated id
        // set to View.NO_ID the inflated view keeps the ids from its own layout, which the
        // findViewById calls below use.
        View musicControls = this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            ViewStub stub = (ViewStub) musicControls;
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button routes to onClick.
        if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several handlers, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameRes == -1) defaultNameRes = AppInfo.getDefaultLabelRes(this);
        boolean keepTrackInfoHtml = false;

        // Restored state: keepTrackInfoHtml becomes true when the info dialog was showing or a
        // lookup was in progress; the title is reapplied, and the refresh and expansion flags come
        // back.
        if (savedInstanceState != null) {
            keepTrackInfoHtml = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) keepTrackInfoHtml = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playFirstTrackPending = false;

        // When the manager is idle this screen starts its own load. Example: a first start gives
        // age 24*60*60*1000 = 86,400,000 ms, one day; recreation with the info dialog open or a
        // lookup pending gives 0. The age goes to the manager as the maximum age of the saved
        // file.
        if (!Audio276429_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio276429_track_types, R.array.Audio276429_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                int age = 0;
                if (!showingTrackInfo && !keepTrackInfoHtml) age = 24 * 60 * 60 * 1000;
                loadPlaylist(age);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio276429/playlist_760658_679314_276429";
                expander = expander.withResourceIdArrays(this, R.array.Audio276429_track_files, R.array.Audio276429_track_titles, R.array.Audio276429_track_descriptions, R.array.Audio276429_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                currentPlaylist = expander.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio276429_track_types, R.array.Audio276429_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276429_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // Theme colors are applied with no text color; onToolbarSwatchReady may apply them again
        // with one.
        applyTheme(-1);
    }

    /**
     * Saves everything onCreate restores; the dialog's scroll offset is read from the live view
     * only while the info dialog is showing, otherwise no offset is written and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the playback source, binds the player service once, registers the three receivers and
     * syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackSource(this);

        Intent intent;
        // The two flags keep a repeated onStart from binding twice; serviceBinding is set before
        // the connection result is known.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
                // Only senders holding AudioService.BROADCAST_PERMISSION can deliver to this
                // receiver.
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs with whatever service reference is held, possibly one from before onStop;
        // onServiceConnected rebinds once the connection is back.
        bindSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are saved whenever the screen leaves the foreground,
        // so updateList can restore the scroll.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Cancels an active lookup and stops the blink before the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkController.stop();

        audioService = null;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds and unregisters. titleView and seekBar are
     * dropped so they are found again, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio276429_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        collapseRefreshItem();
    }

    /**
     * Coming back from stop, an expandable playlist is refreshed by manager status: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age of 86,400,000 ms; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio276429_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int age = 24 * 60 * 60 * 1000;
                loadPlaylist(age);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu, places share in the toolbar or removes it, and keeps refresh only
     * when needRefreshAction is set, applying any deferred progress request now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items set the mode but leave handled false, so they also reach the superclass.
     * Repeat items need a playlist. Share prefers the prepared service's now-playing text, then
     * the local current item, then the app's default name; stop goes to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // Text from the service is used only when it is non-empty and not the no_track
                // message; the URL is appended when the item allows it.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.url;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Return from the write-settings screen: with the permission granted and a request pending, it
     * moves on to storage access; without the permission the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStorageAccess(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel handler cancels the lookup and
     * removes the dialog, so the next showDialog builds a fresh one; the info dialog's view is
     * kept in trackInfoView for onPrepareDialog and state saving.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog each section,
     * artist, album, year, stream and description, shows its heading, line and text only when its
     * text is non-empty, else all three are GONE; an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is restored only when a description section is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // For the progress dialog this starts the lookup for trackInfoItem, picking a task by
            // the item's source.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // Live streams first go through ShoutcastInfoTask. If the URL equals lastBadHtml,
                    // the lookup is skipped and empty info is shown.
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio276429TrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Audio276429TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Assets are read through an AssetFileDescriptor handed to
                        // AssetTrackInfoTask; an IOException from openFd clears the lookup and
                        // posts the fallback runnable instead.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename;
                            filename = audioItem.url;
                            String folder;
                            // Asset paths are prefixed with the playlist folder. For example,
                            // folder "music" and url "a.mp3" open "music/a.mp3". While the
                            // playlist is still loading there is no folder.
                            folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio276429TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are queried over the network with
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // The progress dialog was reopened with nothing to look up, for example after a
                // restore. It is dismissed with an "unable to get track info" toast.
                if (handler != null) {
                    handler.post(new Audio276429TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The request code is the REQUEST_SET_* type, so each grant maps to the matching ringtone type
     * for the row in pendingIndex. Every result, granted or not and including codes passed to the
     * superclass, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Puts currentPlaylist into the manager's static slot, then asks the manager to save it to the
     * playlist JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.action.SAVE",
                null,
                this,
                Audio276429_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276429_playlist.json");
        Audio276429_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to load the playlist JSON file, passing maxAgeMilliseconds as the
     * MAX_AGE_MILLISECS extra; the loaded and not-loaded broadcasts are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager.action.LOAD",
                null,
                this,
                Audio276429_PlaylistManager.class);

        String filename = "Audio276429_playlist.json";
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage mounted, a
     * playlist, a valid row with an item, not a live stream, and for the ringtone type a phone
     * device. Each failed check shows its own toast, with getTypeName supplying the sound type's
     * name.
     */
    private void setRingtone(int arrayIndex, int ringtoneType) {
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isExternalStorageMounted) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(arrayIndex) ? currentPlaylist.getItem(arrayIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays a row: the playlist's current index moves, the adapter confirms an item exists, and
     * the service receives this playlist and a play action with the index. When serviceBound is
     * false the same intent is used to bind; otherwise the seek bar is rebound right away.
     * titleView is reset so the next bindSeekBar takes the title from the service.
     */
    private void playTrack(int arrayIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(arrayIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(arrayIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", arrayIndex);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when -1 reports that no row is
     * fully visible, plus the playlist's player state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns audio_event: Audio lowercased, then the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Before API 23 (M) there is no write-settings permission to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the request and asks first; OK opens the system write-settings screen for this
     * package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there. Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        showConfirm(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is held before setting a sound. If it is not, a rationale
     * dialog may come first, and the permission request uses the type as its request code so
     * onRequestPermissionsResult can finish it. If it is held, the sound is set at once and the
     * pending request cleared.
     */
    private void requestStorageAccess(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276429.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                showConfirm(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows an OK and Cancel dialog; both buttons share clickListener, which tells them apart by
     * its which argument.
     */
    private void showConfirm(String dialogMessage,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(dialogMessage)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; with no
     * telephony service at all it still counts as one.
     */
    private boolean isPhoneDevice() {
        boolean isPhoneDevice = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            isPhoneDevice = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhoneDevice;
    }

    /**
     * Creates the shared toast on first use and reuses it afterwards; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
