/*
 * Shows one fixed list of audio tracks, plays them through a bound AudioService, and offers
 * per-track actions: set as a ringtone, notification or alarm sound; share; download to or delete
 * from the cache; view track info. The Playlist is built one of two ways. It comes straight from
 * resource arrays, or, when it is expandable, from Audio276421_PlaylistManager, which receives
 * LOAD, EXPAND and SAVE intents and answers with broadcasts to PlaylistManagerReceiver.
 * refreshList then hands the playlist to the AudioListAdapter, and syncServicePlaylist or
 * setPlaylist hands it to the AudioService. Player state comes back through AudioServiceReceiver
 * broadcasts and through progressUpdater polling once a second. Shuffle and repeat modes persist
 * in shared preferences. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener that refreshList passes to AudioListAdapter. Most playback commands go to the service
 * as intents carrying its action strings; no direct calls are made for them.
 */
@SuppressWarnings("deprecation")
public class Audio276421 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Permission request codes
    private static final int SET_RINGTONE = 1;
    /**
     * These codes serve twice: as the runtime permission request code and as the switch key in
     * requestStoragePermission and onRequestPermissionsResult. They must stay distinct from each
     * other and from 50, the request code of the write-settings screen that onActivityResult
     * checks.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * These ids go to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each one.
     */
    private static final int NETWORK_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * In every context menu entry the group id picks the action and the item id carries the track
     * position. onContextItemSelected also handles the literal groups 11 to 19, which have no
     * named constants here.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_URL = 4;
    private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;

    // Playlist manager and background services
    private static boolean firstLaunch = true;
    /**
     * Shared by all instances because it is static; isParentReachable is its only user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so every use must allow for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only in cacheConnection.onServiceConnected. Callers that need the cache fall back to
     * starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation never outlives the visible
     * activity.
     */
    private CacheStateTask cacheStateTask;

    // Track info dialog fields
    private View trackInfoView;
    /**
     * These track info values are written by showTrackInfo, read by onPrepareDialog, and carried
     * through onSaveInstanceState and onCreate. That is how the info dialog can be rebuilt with
     * the same contents after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is wanted or running. It must be set before
     * showDialog(NETWORK_PROGRESS_DIALOG), because onPrepareDialog reads it to choose and start
     * the loader.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * hasNewTrackInfo compares each live-stream URL with this value; when they are equal, no
     * download starts and empty info is shown instead. It is kept across recreation through the
     * saved state bundle.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. In that case
     * the playlist comes from the manager service, onStop saves it to the JSON file, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays track 0 and then clears the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;

    // UI fields
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Expansion can begin before the options menu exists. Then showRefreshAction sets
     * startProgressWhenReady instead of touching refreshMenuItem, and onCreateOptionsMenu applies
     * the flag once the item is found. needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. Both of that dialog's dismiss paths
     * clear it, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;

    // Audio player fields
    private Playlist playlist;
    /**
     * Only cleared, in cacheConnection.onServiceDisconnected.
     */
    private ProgressTracker itemLoader;

    /**
     * These views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar
     * so that the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Label resource of the app name that share texts fall back to
    int defaultNameRes = -1;
    /**
     * Together these remember a sound-setting request while permission dialogs or the settings
     * screen are open. -1 in both means nothing is pending, and every cancel or finish path resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackSource playerMode = PlaybackSource.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text on screen and does not
     * queue behind the old one.
     */
    private Toast toast = null;
    /**
     * These are overwritten by applyThemeColors as soon as a toolbar theme resolves. Until then
     * the indicators use this starting value.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceStarted is set the moment bindService is called, before onServiceConnected sets
     * serviceBound. This stops onStart from binding twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate which entries onCreateContextMenu adds and which actions
     * onContextItemSelected performs. Nothing here assigns them, so they keep these initial
     * values.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * blinkTimer toggles this on each tick to alternate the visibility of the current-time label.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on that thread. Task callbacks
     * use it to remove dialogs and show toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; -1 remains if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Chooses the control colours and tints the player controls. With -1, normalColor is the
     * primary colour of the toolbar theme; any other value is used directly. accentColor is the
     * theme's contrast colour against normalColor. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the dimmed swatch colour.
     */
    private void applyThemeColors(int defaultColor) {
        // If the toolbar theme attribute resolves to 0, normalColor keeps whatever value it had
        // before this call.
        if (defaultColor == -1) {
            int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, resId));
            }
        }
        else {
            normalColor = defaultColor;
        }
        // Without a toolbar theme the accent stays equal to the normal colour, so the on and off
        // indicator states look the same.
        accentColor = normalColor;
        int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resId), normalColor);
        }

        // Every control is optional in the layout. A missing view is skipped, so a layout without
        // some buttons still works.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the accent colour. updateShuffleIndicator and
        // updateRepeatIndicator switch them to normalColor to show that a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276421_activity_title);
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

    /**
     * Reachability of the parent screen is decided entirely by the shared static helper with the
     * "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 matches the startActivityForResult call in requestWriteSettingsPermission.
     * On return from the system write-settings screen, the pending sound request continues to the
     * storage permission step if write access is now granted; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. They are -1 if the user already backed
                // out of the confirm dialog.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a fresh expansion of the playlist in the manager service. An empty Playlist built
     * with the same path and the stored modes is registered through the static setCurrentPlaylist
     * before startService, so the manager can fill it when it handles EXPAND. The track arrays
     * travel as resource ids, and SAVE_AFTER_EXPANDING asks for the result to be written to the
     * same JSON file that loadPlaylist reads. The result arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio276421_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio276421/playlist_760658_679314_276421";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio276421_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276421_track_files);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276421_track_titles);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276421_track_descriptions);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276421_track_types);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276421_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Update UI
        showRefreshAction();
    }

    /**
     * Builds the text shared for a track, wrapped in the listening_to string. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". If item.showUrl() is
     * true, a space and the URL follow. With no title, the URL alone is used. A null item, or one
     * with neither title nor URL, yields an empty text.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of artist, album or year is non-empty. The
            // parts present are joined with ", " in the fixed order artist, album, year.
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveAlbum) {
                    title += album;
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.showUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
        }
        else if (item != null && item.url != null && item.url.length() > 0) {
            title = item.url;
        }
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Called whenever the options menu is built. It keeps the share action pinned to the toolbar
     * or removes it, keeps the refresh item only when the playlist can be expanded, and captures
     * refreshMenuItem for showRefreshAction. A progress request made before the menu existed is
     * applied here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // the options in the pop up menu when the menu icon is pressed
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Second step of setting a sound, after write-settings access. The pending fields are stored
     * first because the permission result comes back asynchronously with only the request code. If
     * storage access is already granted, the track is set at once and the pending state cleared;
     * otherwise the system request is made, with a confirm dialog first when the platform says a
     * rationale should be shown.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode rather than the parameter,
                                        // because this listener runs later. The code must be one
                                        // of the SET_ constants for onRequestPermissionsResult to
                                        // act on it.
                                        ActivityCompat.requestPermissions(Audio276421.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        }
        else {
            // Maps the request code to the RingtoneManager sound type. Any other code sets
            // nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case Audio276421.SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio276421.SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio276421.SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound on systems that need Settings.System write access. A positive
     * answer opens the system manage-write-settings screen for this package with request code 50,
     * and the flow resumes in onActivityResult. Any other answer, or cancelling, clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport and mode buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next move only the local playlist's position when the service is not
     * playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Gives the service this activity's playlist before starting it, so Play always plays
            // this list. It sends the playlist's current index, or 0 with no playlist. PLAYER_TYPE
            // 0 matches the intent used for binding in onStart.
            if (id == R.id.play) {
                // Play current track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another playlist or none, only the highlighted position
                // in the local playlist moves and the list is redrawn; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL is
                // treated as on, so the click turns it off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
                // the new mode each time.
                Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * The item id is the track position that onCreateContextMenu stored, and the group id picks
     * the action. An item id of -1 and unknown groups go to the superclass. Every known group
     * returns true even when its guard conditions stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Setting a sound is a chain: write-settings access first, then storage
                // permission, then setTrackAsSound. Skipping the first step would let the storage
                // step run before Settings.System can be written.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                // Shares describeTrack's text as plain text through the system chooser, or shows a
                // toast when the playlist or item is missing.
                case CONTEXT_MENU_SHARE_URL: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // gettingTrackInfoItem must be set before showDialog, because onPrepareDialog for
                // NETWORK_PROGRESS_DIALOG reads it to start the loader.
                case CONTEXT_MENU_VIEW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(NETWORK_PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when done. The bound cache
                // service is called directly when present; otherwise AudioCacheService is started
                // with the DOWNLOAD action and FROM_URI and AUTOPLAY extras.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but with AUTOPLAY false. The break after the direct call leaves
                // the switch, so the fallback intent is not also sent.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling is possible only through a bound cache service; this group has no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service plays this playlist and the chosen row is its current
                // track. Auto-play is turned off before the pause intent is sent.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds a track. For the track now playing from this playlist, the service seeks
                // to 0 and the cached position is reset too. For any other track, only the cached
                // resume position is reset, which needs a bound cache service. The list is redrawn
                // only if something changed.
                case 18: // rewind to start
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                            updated = true;
                        }
                        else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service when present, or else by starting
                // AudioCacheService with the DELETE action. The break stops both from running.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                // Returns straight away, so unknown groups skip the handled = true set below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The order of steps matters. The controls stub is inflated before listeners are attached,
     * because the buttons live in the inflated layout. Saved state is restored before the playlist
     * source is chosen, because the restored flags steer that choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276421_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is required by the layout and is not null-checked. Its fixed size lets
        // RecyclerView skip re-measuring when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getDefaultLabelRes(this);
        }
        boolean showingAction = false;
        // Restores the track info dialog fields and the refresh-progress flags. A non-null
        // gettingTrackInfoItem means a fetch was in progress, which makes showingAction true and
        // changes the max age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingAction = gettingTrackInfoItem != null;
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

        refreshPending = false;
        // If the manager is already loading, no new load starts. The expandable flag is recomputed
        // only on a fresh start, because after recreation the restored value is kept.
        if (!Audio276421_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276421_track_types,
                    R.array.Audio276421_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track info dialog is showing or being fetched. Otherwise
                // it is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS.
                loadPlaylist((showingTrackInfo || showingAction)? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once; no manager service is involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio276421/playlist_760658_679314_276421";
                builder = builder.withResourceIdArrays(this,
                        R.array.Audio276421_track_files,
                        R.array.Audio276421_track_titles,
                        R.array.Audio276421_track_descriptions,
                        R.array.Audio276421_track_types
                );
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276421_track_types,
                        R.array.Audio276421_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // Shows progress again if an expansion started before recreation is still running.
            if (Audio276421_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so the controls inflated above exist when they are tinted.
        applyThemeColors(-1);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the dialogs on first show. Cancelling the progress dialog cancels the running
     * loader, clears the fetch state and discards the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case NETWORK_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(NETWORK_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            // trackInfoView is kept so onPrepareDialog can fill it on every show. Both dismiss
            // paths clear showingTrackInfo, so a closed dialog is not reopened after recreation.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the long-press menu for a row. Every entry carries the row position as its item id so
     * onContextItemSelected knows the track. The track info entry appears only when the item
     * exists, and the ringtone entry only on a device isCellularPhone accepts.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_URL, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels any track info loader and drops the service reference. Unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
    }

    /**
     * Handles the overflow menu. Repeat choices count as handled only when a playlist exists.
     * Shuffle choices change the mode but still fall through to the superclass, because handled
     * stays false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList can scroll back to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds the share text. It prefers the now-playing text of a prepared service,
            // ignoring the no_track placeholder, and appends the URL when the item allows.
            // Otherwise it uses describeTrack on the playlist's current item, and as a last resort
            // the default app name.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeTrack(audioItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position and current track survive even if the
        // process is later killed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into
     * trackInfoView. For the progress dialog it starts the fetch, so opening that dialog is what
     * triggers loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the view only while showingTrackInfo is true.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View view;
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows track_has_no_title instead of a
                            // blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each section's heading, divider line and text are shown or hidden
                        // together, so an empty field leaves no stray heading behind. The same
                        // pattern repeats for album, year, the trackInfoShoutcast block and the
                        // description.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout. Before layout the
                                // ScrollView has no content height and scrollTo would be clamped.
                                // trackInfoScrollY comes from onSaveInstanceState, or 0 after a
                                // new fetch.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Three fetch paths. A live stream goes to a ShoutcastInfoTask with a download listener,
            // unless hasNewTrackInfo rejects the URL, in which case empty info is shown at once. A
            // bundled asset is opened as a file descriptor for an AssetTrackInfoTask. Anything else
            // goes to a RemoteTrackInfoTask with the URL. Each task is stored in trackInfoTask so
            // cancelling the dialog can stop it.
            case NETWORK_PROGRESS_DIALOG:
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        if (hasNewTrackInfo(audioItem.url)) {
                            gettingTrackInfoItem = audioItem;
                            ShoutcastInfoTask.Listener listener = new Audio276421TrackInfoDownloadListener(this, audioItem);
                            ShoutcastInfoTask downloader = new ShoutcastInfoTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { audioItem.url });
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;
                        TrackInfoCallback listener = new Audio276421TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
                            trackInfoTask = loader;
                            try {
                                String track = audioItem.url;
                                // A non-empty playlist folder is prefixed. Example: folder "music"
                                // and URL "a.mp3" open the asset "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    track = folder + "/" + track;
                                }
                                loader.execute(new AssetFileDescriptor[] { getAssets().openFd(track) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio276421TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[] { audioItem.url });
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio276421TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked, so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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
     * The grant result carries only the request code, so the track comes from pendingTrackIndex
     * stored by requestStoragePermission. The pending state is cleared for every code, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
                                           int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio276421.SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Audio276421.SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Audio276421.SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here. Status EXPANDED triggers a new expansion, SAVED reloads
     * the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resumeAds();

            PlaylistStatus status = Audio276421_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * The item is saved only when non-null, so in onCreate a null from getParcelable means no
     * fetch was running. The scroll offset is read from the live view only while the dialog shows;
     * otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save scroll position
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Binds AudioService with the START action, which also creates it if needed. serviceStarted is
     * set before the callback so a second onStart does not bind again. Each receiver is registered
     * only if its field is null, and onStop unregisters and nulls it, so registrations never pile
     * up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackSource(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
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
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // At this point the service is usually not connected yet, so this mostly disables the seek
        // bar; onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving, cancels the cache task, unbinds, and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio276421_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Nulling these makes the next update look the views up again. A null trackTitleView also
        // makes updateSeekBar take the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch colour of -1 means none was found, and the controls background is left alone. The
     * controls are then recoloured with dimmedColor, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int dimmedColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dimmedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as the -1 of RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays one row. The local playlist's index is set first, then the item is read through the
     * adapter, so trackIndex must be in the adapter's order. Without an adapter item or a service
     * reference, only the index changes. If the service is not bound, the same play intent is used
     * to bind it; otherwise the seek bar is refreshed right away.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playback
        AudioItem audioItem = null;
        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces updateSeekBar to reload the title from the service for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The mode is stored by name under REPEAT_MODE in the shared AudioActivity preferences, with
     * OFF as the default. Example: a stored "ONE_TRACK" gives ONE_TRACK. The playlist, service and
     * OFF fallbacks apply only if no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with the name stored under PLAYLIST_MODE and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stops the refresh progress on the menu item if there is one, and clears
     * startProgressWhenReady so a later onCreateOptionsMenu does not start it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns false for a null URL or for the URL stored in lastBad7Html; any other URL is treated
     * as needing a fetch.
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Requires a bound cache service and a non-empty URL, then checks the file at the path the
     * service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service holds a playlist that isSameAs reports equal to this one. Several
     * controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.LOAD",
                null, this, Audio276421_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276421_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * Writes to this activity's own preferences, separate from the shared mode preferences. It
     * stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and the current track. refreshList reads listIndex back to scroll. commit writes
     * before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent
     * starts. The file name must match the one loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.SAVE",
                null, this, Audio276421_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276421_playlist.json");
        Audio276421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service a newly loaded or expanded playlist. If the service's playlist does not
     * match the activity's playlist field and is not the same playlist as the new one, nothing is
     * replaced. If it is the same playlist, the new copy's current index is moved to the track the
     * service is on, and the player state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on when it already plays the new playlist
                    int i = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept if it still points at the service's
                    // current item. Otherwise the item is found in the new playlist, first by item
                    // and then by URL. Example: the service plays index 3 and one track was
                    // inserted before it; indexOf returns 4, and 4 becomes current.
                    if (i == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and player in the background. It
     * clears download flags for missing or unkept files, starts queued downloads when downloads
     * are immediate, and rewrites PLAYING, STREAMING and PAUSED markers. activity must refer to
     * the live instance before execute. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheStateTask extends AsyncTask {
        Audio276421 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With keepCached false every downloaded flag is cleared. With it true, only flags
                // whose file no longer exists are cleared.
                boolean keepCached = CachePreferences.keepCachedFiles();
                boolean downloadQueued = CachePreferences.autoDownloadQueued();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = null;
                    if (isCurrent) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, the comparison is made against
                        // an empty item, so no row counts as the current track.
                        currentAudioItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!keepCached || !activity.cachedFileExists(url)) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.canCache()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            activity.cacheService.download(audioItem.url, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming marker on any track that is not the
                                    // one now playing from this playlist is reset to STOPPED.
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The marker for the current track is then rewritten from the live
                            // player: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrent) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Media player is null
                    int n = activity.playlist.size();
                    // Without a service reference, only the downloaded flags are reconciled;
                    // playback markers are left as they are.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!keepCached || !activity.cachedFileExists(url)) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // The list is redrawn only if the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && updated.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    /**
     * Updates the player controls from service broadcasts. Every broadcast is ignored unless the
     * service plays this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
                    String key = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
                    intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds an AudioService.PlayerState constant name.
                    switch (AudioService.PlayerState.valueOf(key)) {
                        // Stopped resets the seek bar and time, shows Play, and clears the title
                        // unless it is already the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the once-a-second progressUpdater polling for
                            // the playing track.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing takes the title from the service and shows progress at zero
                        // before the new track's position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                    }
                    // Every state change redraws the list so the row markers follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Updates only when a seek bar is already cached; nothing is looked up here.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. While the service is
                    // stopped, a real title is blanked unless the status already shows the
                    // placeholder.
                    String text = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in the title line.
                    String message = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager service's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSameAs must compare the
                // service's playlist with the old playlist, not the new one. A service with no
                // playlist also counts as playing this one.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276421_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override those in the loaded playlist, so a loaded file
                    // cannot undo the user's choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update shuffle and repeat mode UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once, so the file carries the modes
                    // just applied.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the track arrays.
                expandPlaylist();
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asked the manager to save. The refresh progress is hidden
                // even if no playlist arrived.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276421_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update shuffle and repeat mode UI
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh progress so it does not
                // spin forever.
                String status = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Before Android 6.0 no runtime grant exists for system settings, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives the bound service, marks it bound and refreshes the seek bar. If the service has no
     * playlist, or an empty one, it gets this playlist without auto-play. If it already holds the
     * same playlist, the activity adopts the service's instance so the list shows its live
     * position and state. A pending refresh then starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() { // this gets called when the service is bound
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar(); // this may set the text for the track title
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service loads this screen's own cache file, so download states are
     * kept separate from other screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio276421_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            itemLoader = null;
        }
    };

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners;
     * later calls only swap in the new playlist. It then scrolls to the row saved by
     * savePlaylistState. A pending refresh plays track 0 only when the service is idle, or paused
     * on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio276421));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int currentIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then saves its name under
     * REPEAT_MODE for getRepeatMode. Menu paths pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE shuffles the local playlist at once. The service's playlist gets the same mode but
     * is shuffled only when there is no local playlist or its tracks differ from the local one.
     * The mode name is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * The same click listener is passed twice, so callers tell the buttons apart only by the which
     * argument their switch statements read.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Loader listeners call this with the fetched info. The fetch state is cleared at once. Dialog
     * and field updates are posted to handler so they run on the activity's thread. The info
     * dialog is then shown, and onPrepareDialog fills it.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(NETWORK_PROGRESS_DIALOG);
                    String newline = System.getProperty("line.separator");
                    // No station info, meaning null or the result of ShoutcastInfo.empty() by
                    // reference, shows the plain title with the trackInfoShoutcast section empty.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds a block of lines: online or offline status (online when online is
                        // not 0), current and unique listeners, peak, maximum and bitrate, each on
                        // its own line.
                        trackInfoShoutcast =
                                (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        + newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every fetched track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewTrackInfo(audioItem.url);
                }
            });
        }
    }

    /**
     * Starts the menu item's progress now if the item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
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

    /**
     * Final step of setting a sound. It requires mounted external storage, a playlist and a valid
     * index, rejects live streams, and rejects ringtones on devices isCellularPhone reports as
     * non-phones. Then SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type. Each failure shows a toast naming the sound type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(
                                this,
                                msg,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(
                    this,
                    msg,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String label = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label =  getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    private void setTrackTitle(final String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
        // onCreate can restore the title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A playing state counts only when the service plays this playlist. Exactly one of Play and
     * Pause is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon in
     * normalColor. ALL_TRACKS shows the plain icon in normalColor, so the on states stand out from
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the accent colour. SHUFFLE only changes the tint to
     * normalColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Toggles the current time label so it blinks
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, and timeVisible says what the next tick shows, so the
            // label blinks while blinkTimer runs. The label must already be cached.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing. Pausing, stopping or a null seekBar after onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar as -1, and the time label is
                    // reset to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again, then enables it only when the service plays this
     * playlist. Once the service is prepared, the bar's maximum is the track duration, both time
     * labels are filled, and polling starts if playing. A listener is installed that seeks the
     * service only when the user drags the bar, so programmatic setProgress calls never seek.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    // Each call while playing posts another progressUpdater, which then keeps
                    // reposting itself once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });
                // Keeps the Play and Pause buttons in line with the service state whenever the
                // seek bar is refreshed.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
}
