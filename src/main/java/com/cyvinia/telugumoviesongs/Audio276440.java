/*
 * Shows a list of audio tracks and plays them through a bound playback service, mirroring the
 * player's state in a seek bar, time labels, play and pause buttons and shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or requested from a
 * playlist manager service, whose load, expand and error broadcasts PlaylistManagerReceiver turns
 * into a new playlist, a synced service and a refreshed list. onStart binds the player and
 * registers three receivers, and onStop unbinds, unregisters and saves the playlist when it is
 * expandable. Per-track actions arrive as context menu groups: saving as a sound passes through
 * write-settings and storage permission steps before a ringtone service gets the item, and track
 * info runs a loader from onPrepareDialog whose callbacks end in showTrackInfo. Shuffle and repeat
 * modes are stored in shared preferences, and getPlayMode and getRepeatMode read those before any
 * playlist or service value.
 */
package com.cyvinia.telugumoviesongs;

import android.Manifest;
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

public class Audio276440 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO shows the
     * gathered details, and DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
     * starts the loader.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm save.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean sFirstRun = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can stay non-null
     * after onStop unbinds; each use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection; the download, cancel, rewind and delete menu actions check it
     * and, for download and delete, send an intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Together with the trackInfo strings below, filled by fillShoutcastInfo, shown by
     * onPrepareDialog and written to the saved state so an open info dialog can be rebuilt.
     */
    int trackInfoScrollY; // Retained when switching to landscape and back
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem; // Retained when switching to landscape and back
    /**
     * The running AsyncTask for the track-info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Holds one stream url; isFetchable refuses that url, and it is saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onCreate
     * asks the manager service to load, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list update starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ProgressTracker cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate asks AppInfo for the label resource, which supplies the
     * fallback name in share texts.
     */
    int defaultNameRes = -1;
    /**
     * With pendingPermissionTrack, remembers which save (1 ringtone, 2 notification, 3 alarm) and
     * which track wait on a permission; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlaybackSource playbackMode = PlaybackSource.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one still on screen rather
     * than queueing behind it.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is raised before bindService returns a connection, so onStart does not bind
     * twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick; the tick shows the current-time label when true and hides it
     * when false, so the label blinks while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; showTrackInfo
     * and onPrepareDialog post dialog changes through it from loader callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Receives the player service; the binder carries a reference to the service object, so calls
     * on audioService below are direct method calls rather than intents.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player starts the time label blinking, matching what AudioServiceReceiver
            // does for a Paused state broadcast.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the two playlists: an empty service takes this activity's playlist
            // without autoplay, and a service already holding the same content gives its own
            // instance to the list so both share current index and player state.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A refresh that finished before the service connected starts the first track here
                // instead of in updateList.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to queue the file named "Audio276440_cache.dat" as soon as it
            // is connected.
            cacheService.queueFile("Audio276440_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the progress tracker along with the binding so nothing reports to a
            // disconnected service.
            cacheClient = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; started when the
     * player is paused and stopped by stopBlinking, which leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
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
     * Polls the service once a second: it copies the position into the seek bar and time label and
     * reposts itself only while the service reports playing, so the loop ends by itself on pause
     * or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the player has none yet, and the label shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-queue again in 1 second
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Get the content details if it's available
    private String describeTrack(AudioItem item) {
        // For example, title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)".
        // Without a title only the url is used. With no title and no url the text is empty and
        // is returned unwrapped.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    message = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                message = title;
                // The bracket lists whichever of artist, album and year exist, in that order,
                // separated by commas; for example title "Intro" with only album "Live" gives
                // "Intro (Live)", and with artist "Band" and year "Y" gives "Intro (Band, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                // Tracks that show their url get it appended after a single space, following the
                // bracket when there is one.
                if (item.showUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.url;
                }
            }
        }
        // The non-empty text is wrapped in the listening_to format string; an empty result is
        // returned as is so callers can fall back to the app name.
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void handleSaveRequest(final int requestCode, int trackNum) {
        // Stored before any dialog or permission request so the asynchronous answers know which
        // save and which track to carry out.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackNum;

        // Writing the sound file needs external storage permission; when it is already granted the
        // save happens at once in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // When Android asks for an explanation, a confirm dialog comes first and the system
            // request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and maps it back
                                // to a sound type.
                                ActivityCompat.requestPermissions(Audio276440.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative, or any other button, abandons the save and clears the
                                // pending pair so a later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, so the system prompt is shown directly with the same
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other code does nothing.
            switch (requestCode) {
                case 1:
                    saveAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsSound(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * maxAgeMillis is passed as the max age extra. onCreate and onRestart use one day (86400000
     * ms).
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Sent to the playlist manager service; the result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. onCreate passes 0
        // instead of one day while a track-info dialog is being restored.
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.LOAD", null,
                this, Audio276440_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276440_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo icyInfo) {
        // Compares against ShoutcastInfo.empty() by reference; that value and null both lead to
        // the plain title with no stream section.
        if (icyInfo != null && icyInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (icyInfo.getSongTitle().length() > 0) {
                // The stream's current song follows the track title after a blank line; for
                // example title "Radio" and song "Tune" become "Radio", an empty line, then
                // "Tune".
                trackInfoTitle = item.title + newline + newline + icyInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a format string.
            trackInfoShoutcast = new StringBuilder()
                    .append(icyInfo.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(icyInfo.currentListeners), Integer.valueOf(icyInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(icyInfo.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(icyInfo.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(icyInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every path, so onPrepareDialog hides those
        // sections; the description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo icyInfo) {
        // Clearing the loader and pending item first means a later save of instance state no
        // longer carries a track to reload.
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the activity's thread even
            // when a loader callback calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so its next showing is
                    // built anew by onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastInfo(item, icyInfo);
                    // A new result starts the description at the top; only a rotation restores an
                    // earlier scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isFetchable(item.url);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and takes the active control color; SEQUENTIAL
            // and any other value reset the icon and use the dimmer indicator color.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens at the moment the mode is switched on; switching to SEQUENTIAL
            // only changes the flag.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when it does not hold the same
            // tracks as this activity's playlist, or when there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Persisted under PLAYLIST_MODE; getPlayMode reads this first, so the stored value wins
        // over any playlist's own mode. commit writes before returning.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK has its own icon; ALL_TRACKS uses the normal repeat icon in the active
            // color; OFF and any other value use the normal icon in the indicator color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Both the service and the local playlist get the mode so whichever is driving playback
        // honors it at once.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Stored under REPEAT_MODE in the same preferences file as the shuffle mode; getRepeatMode
        // and onPrepareOptionsMenu read it back.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, telling them apart by the button constant;
        // backing out of the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service is running this activity's
        // playlist; playback of another list leaves the play button shown.
        boolean showPause = playing && isOwnPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCacheFilePresent(String url) {
        // True only when the cache service is connected, the url is non-empty and the cache path
        // for that url exists as a file.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    // False for the stream whose status page last failed
    private boolean isFetchable(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int trackNum) {
        // Stored before the dialog so onActivityResult can resume the same save when the user
        // returns from settings.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackNum;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user can let this package modify
                        // system settings; the result returns to onActivityResult with
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist already matches the current one, the index is left
                // as the service has it and only the player state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist with different content belongs to other playback, so the
                    // service is left untouched.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // Keeps the service's index when its entry is the item being played; otherwise
                    // the playing item is searched in the loaded list, first by item and then by
                    // url.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list is not applied, so the loaded
                    // playlist keeps its own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list rows show paused or playing for the track
                // the service is on.
                loaded.playerState = audioService.getPlayerState();
            }
            // Reached whenever a service playlist exists and the return above was not taken, or
            // when the service has none; the service then plays from the loaded playlist starting
            // at index 0.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyControlColor(int color) {
        // -1 asks for the primary text color of the toolbar theme; if the theme attribute is
        // missing controlColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            controlColor = color;
        }
        // The indicator color starts equal to the control color and becomes the theme's inactive
        // variant when a toolbar theme exists, so shuffle and repeat look dim when off.
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), controlColor);
        }
        // Every playback control and time label is tinted here; play, pause, prev and next use
        // controlColor while the two indicators use indicatorColor.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    private void saveAsSound(int index, int type) {
        // Refuses to save without mounted external storage, telling the user which sound type
        // could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become sounds, and ringtones need a phone radio, so both
                    // cases show a message instead of starting the service.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; it answers with RINGTONE_SET or ERROR broadcasts
                        // caught by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up once and cached; the other text setters follow the same lazy
        // lookup.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor moves first so the list marks the chosen row even if the service is
            // not yet available.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // known; otherwise only the cursor moved.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action goes to the service class through startService with the track index,
            // so the service keeps running after the activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar refresh the status text with the
            // new track's now-playing text.
            trackTitleView = null;
            // If not bound yet, the same intent also binds; onServiceConnected then updates the
            // seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setStatusText(String text) {
        // The text is kept in statusText as well as shown, so onSaveInstanceState can store it and
        // the receiver can compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to expand the playlist from the resource arrays and
        // save it afterwards; completion arrives as PLAYLIST_EXPANDED, which stops the refresh
        // progress started at the end.
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276440_PlaylistManager.class);
        // The builder holds only the path, modes and class name and is handed to the manager as
        // its current playlist before the intent is sent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio276440/playlist_760658_679314_276440";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio276440_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276440_track_files);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276440_track_titles);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276440_track_descriptions);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276440_track_types);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276440_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void updateList() {
        if (recyclerView != null) {
            // The adapter is created once and later only gets the new playlist, which keeps the
            // RecyclerView's adapter instance.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276440));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that saveListState stored under listIndex; with none
            // stored the list starts at position 0.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a playlist with different content; the flag is cleared whether or not playback
            // started.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameContent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameContent) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored name must match a RepeatMode constant or valueOf throws; with nothing
            // stored the default is OFF. The fallbacks below are reached only if the preferences
            // object is null.
            mode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same rules as getRepeatMode. The default is SEQUENTIAL, and the stored string must still
     * name a Playlist.ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // becomes 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            // Uses the activity's own preferences file, separate from the shared file that holds
            // the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing from this activity's playlist
    private boolean isOwnPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install time, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {
        // Expanding the refresh action view shows progress; if the menu is not built yet the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looked up again on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only while the service plays this activity's playlist; otherwise
            // it is disabled and left as it is.
            if (audioService != null && isOwnPlaylistActive()) {
                seekBar.setEnabled(true);
                // Until the player is prepared its duration is not used and the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is refreshed only when no title view is cached, which
                    // playTrack and onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop; progressRunnable keeps reposting itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isOwnPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.SAVE", null,
                this, Audio276440_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276440_playlist.json");
        // The manager reads the playlist from its static current-playlist slot rather than from
        // the intent; its PLAYLIST_SAVED broadcast needs no handling here.
        Audio276440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlayMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and its item id as the track position;
        // onContextItemSelected switches on the group and reads the position back from the item
        // id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets a generic header
                // and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1, 2 and 3 match the request codes of handleSaveRequest; the ringtone entry
            // also needs a phone radio.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Returning from the settings screen, the pending save is resumed only if the
            // permission is now granted and both pending values are set; a refusal clears them.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    handleSaveRequest(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Play hands this activity's playlist to the service and starts it at the
                    // playlist's current index, or 0 without a playlist.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With this playlist playing, prev and next go to the service; otherwise only the
                // local cursor moves and the list redraws.
                if (isOwnPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isOwnPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state in a toast.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // An item id of -1 carries no track position, so the item goes to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // On Android M and later the write-settings grant is obtained first;
                        // handleSaveRequest then checks storage permission.
                        if (canWriteSettings()) {
                            handleSaveRequest(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSaveRequest(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSaveRequest(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                // An empty description falls back to "listening to" with the app's
                                // default name, so the share text is never empty.
                                String description = describeTrack(track);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes))
                                        : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.source.isLiveStream();
                            // Storing the item before showDialog lets onPrepareDialog find it and
                            // start the matching loader.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track, with autoplay on and off;
                // without a connected cache service an intent carries the request instead.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.canCache() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true);
                            } else {
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", track.url);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.canCache() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", track.url);
                            intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the current track of this playlist while the
                    // service is playing it.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind seeks the playing track to 0 and resets its stored cache progress; for
                // other tracks only the stored progress is reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                                break;
                            }
                            Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups go to the superclass without setting handled; every handled group
                // falls through to handled = true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276440_activity_title);
        // The music controls are inflated into the stub's place; the stub is hidden if inflation
        // yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists routes its clicks to onClick, which tells them apart by view
        // id.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getDefaultLabelRes(this);
        }
        boolean restoringDialog;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog is being restored when a track was waiting for info or the info dialog was
            // open; that choice later sets the load's maximum age.
            restoringDialog = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        refreshPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from the saved
        // file, and a plain one is built here from the resource arrays and shown.
        if (!Audio276440_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276440_track_types,
                    R.array.Audio276440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringDialog ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio276440/playlist_760658_679314_276440";
                Playlist.Builder withTracks = builder.withResourceIdArrays(this, R.array.Audio276440_track_files,
                        R.array.Audio276440_track_titles,
                        R.array.Audio276440_track_descriptions,
                        R.array.Audio276440_track_types);
                withTracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                withTracks.shuffleMode = getPlayMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                updateList();
            }
        } else {
            // The manager is still loading from an earlier instance, so its broadcast will deliver
            // the playlist; a fresh start still needs the expandable flag, and an expansion in
            // progress shows refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276440_track_types, R.array.Audio276440_track_files);
            }
            if (Audio276440_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a text color.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // OK or back both mark the dialog closed so it is not rebuilt after
                        // rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling while a loader runs stops it, drops the pending item and
                        // removes the dialog so the next request builds it again.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is enabled and
        // removed otherwise.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists, and a progress request made
        // earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running loader is cancelled so its callback does not show a dialog for a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        blinkController.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so updateList can restore it once
                // the new playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Each repeat entry changes the mode only when a playlist exists; otherwise the
                // item falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a prepared player the share text comes from its now-playing text, skipped
                // when it is the no_track text, plus the current url when that item shows it.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false after changing the mode, so the superclass also
                // receives the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving list state on every pause keeps listIndex current for the next updateList.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills each section from the stored strings; an empty section hides its heading,
            // separator line and text together.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; scrolling
                        // earlier would have no height to move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream status unless their url is the one in lastBadHtml, in
                // which case the dialog opens at once with empty stream info.
                if (item.source.isLiveStream()) {
                    if (isFetchable(item.url)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio276440TrackInfoDownloadListener(this, item));
                        trackInfoLoader = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio276440TrackInfoCallback(this, item);
                    // Bundled assets are read from a file descriptor; other tracks are fetched
                    // remotely by url. Both report to the same callback.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the file name, for example folder
                            // "songs" and file "a.mp3" give "songs/a.mp3"; a null or empty folder
                            // leaves the name alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the loader and pending item
                            // and posts the fallback runnable instead.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio276440TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio276440TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the radio entries that match the stored modes each time the menu opens,
                // so they follow toolbar button toggles.
                MenuItem checked = subMenu.findItem(getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 come from handleSaveRequest; a grant saves the pending
                // track with the matching type, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, so a stale track cannot
        // be saved later.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a manager status of EXPANDED triggers a new expansion and
        // SAVED reloads from the file with the one-day limit.
        if (playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio276440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked when the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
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
    protected void onStart() {
        super.onStart();
        // The playback source preference is read again on each start, so changes made elsewhere
        // take effect.
        playbackMode = PodcastPreferences.getPlaybackSource(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with the START action creates the service if needed; onServiceConnected then
            // reconciles playlists.
            Intent intent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
                // Registered with AudioService.BROADCAST_PERMISSION, so only senders holding that
                // permission reach this receiver.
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
            IntentFilter filter = new IntentFilter(
                    "com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection completes, so it uses whatever service reference is still
        // held, or disables the bar when there is none.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio276440_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound or binding avoids unbinding a connection that was never made;
        // both flags reset so onStart binds again.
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
        // Cached views are dropped so the next updateSeekBar looks them up and refreshes the
        // status text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the text color is still applied to the controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is updated only when it exists and either has no playlist or holds the
            // same content as the current one; this is decided before the playlist is replaced,
            // and guarantees a non-null service below.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loaded = Audio276440_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded playlist takes the stored repeat and shuffle modes, then is
                    // synced to the service, shown, and saved back through the manager.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist starts the blinking time label.
                    if (audioService != null && isOwnPlaylistActive()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded from the file, so the playlist is rebuilt by expanding
                // the resource arrays.
                expandPlaylist();
            } else if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for PLAYLIST_LOADED, without saving, and the refresh progress ends
                // afterwards.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loaded = Audio276440_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING stops the refresh progress.
                String status = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist, so another
            // screen's playback does not change these controls.
            if (isOwnPlaylistActive()) {
                if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
                    intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlayerState constant; valueOf throws otherwise.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the new now-playing text and the pause button and resets
                        // the bar to 0 before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopping clears the status line unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // Playing rebuilds the seek bar, which also restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list redraws after each state change so row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the player is stopped a new text
                    // clears the status instead, unless it shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                } else if (!"com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio276440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Works only with a playlist and a connected cache service; the Boolean result tells
            // onPostExecute whether any cache entry changed.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCachedFiles = CachePreferences.keepCachedFiles();
                boolean downloadAllowed = CachePreferences.autoDownloadQueued();
                if (activity.audioService != null) {
                    boolean ownPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only this playlist's playing item counts as current; when the service plays
                    // another list, AudioItem.empty() is compared instead.
                    AudioItem current = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each track so onStop's cancel ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A track marked cached loses the mark when cached files are not
                                // kept or its file is missing.
                                if (cacheItem.downloaded && !(keepCachedFiles && activity.isCacheFilePresent(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks start downloading when auto download is allowed
                                // and the track is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.canCache() && !track.source.isLiveStream()) {
                                        activity.cacheService.download(track.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!ownPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: streaming or playing
                            // while it plays, paused when paused.
                            if (ownPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only stale downloaded marks are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(keepCachedFiles && activity.isCacheFilePresent(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the task finished uncancelled, something changed and the
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
