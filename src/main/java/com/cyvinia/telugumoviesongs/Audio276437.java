/*
 * Runs the Audio page: a list of tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, plus context actions for track info, sharing, caching and setting a track as ringtone,
 * notification or alarm sound. The activity binds AudioService in onStart and unbinds it in
 * onStop. The playlist comes either straight from resource arrays or from a playlist manager
 * service, whose replies reach PlaylistManagerReceiver as broadcasts; the activity then hands the
 * list to the audio service and redraws the rows. Player state comes back through
 * AudioServiceReceiver and drives the buttons, seek bar, title and blinking time. Shuffle and
 * repeat choices persist in shared preferences and are mirrored into both the activity's list and
 * the service's. Ringtone requests pass through the write-settings check and then the storage
 * permission, with the pending type and track index held in fields until an answer arrives.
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
 * Audio276437
 * The audio player activity with playlist on the Audio page.
 */
public class Audio276437
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    // Debugging
    private static boolean         debugEnabled = true;

    /** The helper object for checking the parent activity. */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /** Swatch color used as the background color of the controls. */
    private int                swatchColor;
    /** Label resource of the app name that share texts fall back to; -1 until it has been resolved. */
    int                        defaultNameRes = -1;
    /** The color used for enabled controls, text, etc. */
    private int                activeColor = -536870913;
    /** A reduced contrast color used for disabled controls, text, etc. */
    private int                inactiveColor = -536870913;
    /** Indicates whether the ringtone menu item should be enabled. */
    private boolean            ringtoneMenuEnabled = true;
    /** Indicates whether the notification menu item should be enabled. */
    private boolean            notificationMenuEnabled = true;
    /** Indicates whether the alarm menu item should be enabled. */
    private boolean            alarmMenuEnabled = true;
    /** Indicates whether the share menu item should be enabled. */
    private boolean            shareMenuEnabled = true;
    /** Indicates whether the share action item should be enabled. */
    private boolean            shareActionEnabled = true;

    /** Options menu item for refreshing the playlist. */
    private MenuItem           refreshMenuItem;
    /**
     * Indicates to start refresh animation as soon as the menu item becomes
     * ready.
     */
    private boolean            startProgressWhenReady;
    /** Indicates whether the refresh action is shown in the options menu. */
    private boolean            syncReady;
    /** Indicates the first track should be played once the playlist is ready. */
    private boolean            refreshPending;

    /** Indicates the instance is being retained across a configuration change. */
    private boolean            retainingInstance;

    /** List view for viewing tracks. */
    protected RecyclerView                                          recyclerView;
    /** Layout manager for the list view (must be linear). */
    protected LinearLayoutManager                                   layoutManager;

    /** Type of track selection request. */
    private int                requestType = -1;
    /** Track being handled by request. */
    private int                trackIndex = -1;
    /** The tracks shown by this activity. */
    private Playlist           playlist;
    /** Audio service's interface. */
    private AudioService       audioService;
    /** Audio cache service's interface. */
    private AudioCacheService  audioCacheService;
    /** Indicates the audio service is bound. */
    private boolean            serviceBound;
    /**
     * Set as soon as bindService is issued, before onServiceConnected runs; onStart checks it
     * together with serviceBound so a second bind is not started while one is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean            bindingRequested;
    /** Indicates the audio cache service is bound. */
    private boolean            cacheBound;
    /** Type of player */
    private PlaybackSource playerType        = PlaybackSource.STREAM;

    // User interface elements (displayed track title is sync with notification)
    /** Text currently shown as the track title. */
    private String             statusText;
    /** Current track title. */
    private TextView           trackTitleView;
    /** Current time position. */
    private TextView           currentTimeView;
    /** Maximum time position. */
    private TextView           totalTimeView;
    /** Controls playback progress and allows seeking. */
    private SeekBar            seekBar;
    /** Start playback. */
    private ImageButton        playButton;
    /** Pause playback. */
    private ImageButton        pauseButton;
    /** Toast for providing user feedback. */
    private Toast              toast = null;

    // Cache management
    /** Task for synchronizing playlist with the track cache. */
    private CacheSyncTask      cacheSyncTask;
    /**
     * Reset to null in cacheConnection's onServiceDisconnected, at the same time cacheBound is
     * cleared.
     */
    private ProgressTracker      cacheSnapshot;

    /** Receiver for processing AudioService status messages. */
    private AudioServiceReceiver   audioServiceReceiver;
    /** Receiver for processing status messages from SetRingtoneService. */
    private SetRingtoneReceiver    setRingtoneReceiver;
    /** Receiver for processing status messages from the playlist manager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** View for displaying information about the current track. */
    private View               trackInfoView;
    /** Scroll position of track description. */
    int                trackInfoScrollY;
    /** Dialog title string. */
    String             trackInfoTitle;
    /** Dialog album string. */
    String             trackInfoAlbum;
    /** Dialog artist string. */
    String             trackInfoArtist;
    /** Dialog year string. */
    String             trackInfoYear;
    /** Dialog Shoutcast metadata string. */
    String             trackInfoShoutcast;
    /** Dialog description string. */
    String             trackInfoDescription;
    /** Item to get information for. */
    AudioItem gettingTrackInfoItem;
    /** Task for getting information on current track. */
    TrackInfoLoader     trackInfoTask;
    /** Indicates currently showing track info dialog. */
    boolean             showingTrackInfo;
    /** Shoutcast page address that last failed to give track info. */
    volatile String     lastBad7Html;

    /** Indicates the playlist is stored in a file. */
    private boolean            playlistIsExpandable;

    // Blinks the current time while playback is paused.
    /** Current blink state; makes the current time blink. */
    private boolean            blinkVisible = false;
    /** Handles regular tasks on the UI thread. */
    private final Handler handler = new Handler();

    /** Last display rotation. */
    private int                rotation = -1;

    /**
     * Connection to AudioService. On connect it takes the service object, refreshes the seek bar
     * and buttons, starts the pause blink, and reconciles playlists: a non-empty service list that
     * isSameAs the activity's list replaces the activity's instance, so both point at one object;
     * a missing or empty service list is replaced by the activity's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference; the cast requires that the
            // object there is an AudioService.
            audioService = ((AudioService) ((ServiceBinder)service).serviceReference.get());
            serviceBound = true;

            // Runs first so the seek bar, time labels and play/pause buttons reflect the service
            // as soon as it is reachable, before any playlist swap.
            updateSeekBar();

            // A service that was already paused before this activity bound shows the blinking time
            // at once.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // playlist is still null while the playlist manager is loading; the service is then
            // left untouched and PlaylistManagerReceiver syncs it once the list arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist listBeingUsed = audioService.getPlaylist();
                if ((listBeingUsed != null) && (listBeingUsed.size() != 0)) {
                    // When the lists differ, the service keeps its own list and the activity keeps
                    // its own; isPlayingCurrentPlaylist then stays false, so previous and next
                    // only move the local list.
                    if (playlist.isSameAs(listBeingUsed))
                    {
                        // Taking the service's instance means current index and player state are
                        // read from the very object the service updates, so row highlighting
                        // follows playback.
                        playlist = listBeingUsed;
                        // Resets the start index to 0 and turns auto-play off, the same pair of
                        // steps playTrackAt performs before it sends a play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is absent if refreshPlaylistView has not run yet; the
                        // adopted list is shown when it does run.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(listBeingUsed);
                        }
                    }
                } else {
                    // The service holds no usable list, so the activity's list becomes the one it
                    // plays from.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // refreshPending asks for track 0 once both the playlist and the service exist;
                // whichever of this callback and refreshPlaylistView sees both first plays it and
                // clears the flag, so it fires at most once.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Runs even with no playlist, because the mode getters read preferences first and the
            // indicators can show the stored choice.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service; once connected, cacheBound is set and the service is
     * given this page's cache data file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder shape as playerConnection; the referenced object must be an
            // AudioCacheService.
            audioCacheService = ((AudioCacheService) ((ServiceBinder)service).serviceReference.get());
            cacheBound = true;

            audioCacheService.queueFile("Audio276437_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;

            cacheSnapshot = null;
        }
    };

    /** BlinkController manages the blink operation on the current time field. */
    private BlinkController    blinker =
            new BlinkController(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        // blinkVisible holds the visibility to apply on this run and is then
                        // inverted, so successive runs alternate visible and invisible;
                        // stopBlinking forces the view visible when the blinking ends.
                        if (blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /** Updates seek bar during playback. */
    private Runnable     progressUpdater =
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Polls the service once a second while it plays and reposts itself; once
                    // playback is no longer reported as playing the chain ends, and updateSeekBar
                    // (also run on a Playing broadcast) starts it again.
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int pos = audioService.getPosition();
                            // A position of -1 means the service has none; the bar still gets -1,
                            // which SeekBar clamps to its minimum of 0, and the label reads 0:00.
                            if (pos != -1)
                            {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            }
                            else
                            {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }

                            // Reposting only while playing means a pause stops the polling after
                            // at most one more tick.
                            if (audioService.isPlaying())
                            {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio276437_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Gives "audio_event"; the callers in this class call it for its side-effect-free result
        // and do not keep the value.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the text passed to R.string.listening_to. With title "Song", album "Album" and year
     * "1999" the inner text is "Song (Album, 1999)"; with only an artist "Artist" it is "Song
     * (Artist)". A public URI is appended after a space. Without a title the URI alone is used,
     * and with neither the result is empty.
     */
    private String formatListeningText(AudioItem item)
    {
        String nowListening = "";
        String text;
        // text starts as the title and grows as each part is appended.
        if ((item != null) && ((text = item.title) != null) && (text.length() > 0))
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // All present parts share one pair of parentheses in album, artist, year order,
            // separated by ", "; an artist and year without album give "Song (Artist, 1999)".
            if ((hasAlbum) || (hasArtist) || (hasYear))
            {
                text = text + " (";
                if (hasAlbum)
                {
                    text = text + album;
                    if (hasArtist)
                    {
                        text = text + ", " + artist;
                    }
                    if (hasYear)
                    {
                        text = text + ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    text = text + artist;
                    if (hasYear)
                    {
                        text = text + ", " + year;
                    }
                }
                else if (hasYear)
                {
                    text = text + year;
                }
                text = text + ")";
            }
            if (item.showUrl())
            {
                if (text.length() > 0)
                {
                    text = text + " ";
                }
                text = text + item.url;
            }

            nowListening = text;
        }
        else if ((item != null) && (item.url != null) && (item.url.length() > 0))
        {
            nowListening = item.url;
        }

        // An empty result lets the share code substitute the app-name fallback; any other text is
        // wrapped in R.string.listening_to.
        return nowListening.length() == 0 ? "" : getString(R.string.listening_to, nowListening);
    }

    /**
     * Stores requestType (1 ringtone, 2 notification, 3 alarm) and trackIndex in fields, because
     * the permission answer arrives later in onRequestPermissionsResult and must know what to do.
     * When storage writing is already granted it calls startSetRingtone at once and clears both
     * fields; otherwise it asks for the permission, first explaining why when the platform says a
     * rationale is due.
     */
    private void requestStoragePermissionThenSave(int requestType, int trackIndex)
    {
        this.requestType = requestType;
        this.trackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means the permission still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform reports a rationale as due after an earlier denial that did not select
            // "don't ask again", so the user first reads the explanation and only the OK button
            // goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The answer comes back in onRequestPermissionsResult under
                                    // this request code. Any other button abandons the request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio276437.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio276437.this.requestType);
                                        break;
                                    default:
                                        Audio276437.this.requestType = -1;
                                        Audio276437.this.trackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio276437.this.requestType = -1;
                                Audio276437.this.trackIndex = -1;
                            }
                        });
            }
            else
            {
                // The request code reuses the type, which onRequestPermissionsResult maps back to
                // the ringtone, notification or alarm type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            // Values 1 to 3 match the context menu groups; any other value starts nothing and just
            // clears the pending state.
            switch (requestType)
            {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // -1 in both fields means no request is pending; onActivityResult checks for that
            // before resuming.
            this.requestType = -1;
            this.trackIndex = -1;
        }
    }

    /**
     * Reached only on API 23 and later, since canWriteSettings is true below that. Saves the
     * pending type and index, explains the need, and on OK opens the system write-settings screen
     * for this package with request code 50; onActivityResult rechecks the grant and, if held,
     * continues into the storage permission step with the same values. Cancel, back or any other
     * button clears the pending state.
     */
    private void requestWriteSettingsThenSave(int requestType, int trackIndex)
    {
        this.requestType = requestType;
        this.trackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
                                Audio276437.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                Audio276437.this.requestType = -1;
                                Audio276437.this.trackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio276437.this.requestType = -1;
                        Audio276437.this.trackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no per-app write-settings grant, so the check reports it as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone option stays
     * available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is what a device without a cellular radio reports, for example a Wi-Fi
        // only tablet.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer returns to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. Callers pass 86400000 ms (24 hours) or 0 when track info was open or being
     * fetched before recreation.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.action.LOAD", null,
                this, Audio276437_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276437_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds a playlist carrying this page's path, the current shuffle and repeat modes and the
     * class name, places it in the manager's static current-playlist slot, then asks the manager
     * to expand it from the four track resource arrays and save the result. The refresh animation
     * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276437_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio276437/playlist_760658_679314_276437";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The slot is filled before the intent goes out, just as savePlaylist sets it right before
        // starting the service.
        Audio276437_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276437_track_files);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276437_track_titles);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276437_track_descriptions);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276437_track_types);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276437_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the activity's playlist to the manager through the same static slot and asks it to
     * write Audio276437_playlist.json; onStop calls it unless a save or expand is running, and
     * PLAYLIST_LOADED calls it after each load.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.action.SAVE", null,
                this, Audio276437_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276437_playlist.json");
        Audio276437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Shows the playlist in the list view, creating the adapter when needed. */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The first call creates the adapter with this activity passed for the listener
                // parameters and the row layout for this page.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276437));
            }
            else
            {
                // Later calls swap the list into the existing adapter rather than replacing it.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // Restores the row stored under listIndex by savePosition in the activity's
                // private preferences; with nothing stored it scrolls to row 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Plays track 0 only if the service is stopped, or paused on a different list; &&
            // binds tighter than ||, so a stopped service plays no matter which list it held.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(0);
                }
                // Cleared whether or not playback started, so the request fires at most once.
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file. Because OFF is given as the default to
     * getString and valueOf never returns null, the later fallbacks to the playlist and the
     * service run only when getSharedPreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, defaulting to SEQUENTIAL; the stored name must be a
     * Playlist.ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // PLAYLIST_MODE is the key setShuffleMode writes.
            playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only tints it active; SEQUENTIAL
     * and any other mode reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, refreshes the button,
     * stores PLAYLIST_MODE and shows message when it is non-empty. The activity's list is shuffled
     * when turning shuffle on; the service's list is shuffled as well only when the activity has
     * no list or hasSameTracks reports the two differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL changes the mode field and keeps the
            // current order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously on the UI thread and returns whether it succeeded;
                // the result is not checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS, OFF and any other mode use the plain
     * repeat icon, and the final tint is active for ONE_TRACK and ALL_TRACKS and inactive
     * otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, while shuffle is written onto the
     * service's playlist; the activity's own list gets the field directly. The choice is then
     * shown on the indicator, stored under REPEAT_MODE and announced if message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Uses the preference-first getters, so the indicators show the stored choice even before a
     * playlist exists.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused so a new message replaces the shown one instead of queueing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Made once with empty text; setText below supplies each new message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible when both exist. Pause shows only when playing
     * is true and the service is playing this activity's list, so playback of another list leaves
     * the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the service is unbound or the playlist is not loaded; otherwise it compares with
     * isSameAs rather than reference equality.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when the cache service is not connected or the uri is null or empty; otherwise it
     * checks the file at the path the cache service maps the uri to.
     */
    private boolean cacheFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /** Hands the given playlist to the audio service, keeping its current track. */
    private void syncServicePlaylist(Playlist listToLoad)
    {
        if (audioService != null && listToLoad != null)
        {
            Playlist listBeingUsed = audioService.getPlaylist();
            if (listBeingUsed != null)
            {
                Playlist.prepare();
                // When the service's list does not match the activity's list but isSameAs
                // listToLoad, the service's current track is located in listToLoad so the new list
                // resumes there. A service list that is not the same as listToLoad makes the
                // method return without handing anything over.
                if (!listBeingUsed.matches(this.playlist))
                {
                    if (!listBeingUsed.isSameAs(listToLoad))
                    {
                        return;
                    }
                    int index = listBeingUsed.getCurrentIndex();
                    // The service list's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in listToLoad,
                    // first as an item and then by URL; for example a service index of -1 while
                    // playing URL X, which sits at position 2 of listToLoad, gives 2.
                    if (index == -1 || !AudioItem.isSameTrack(listBeingUsed.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            index = listToLoad.indexOf(currentAudioItem);
                            if (index == -1)
                            {
                                index = listToLoad.indexOfUrl(currentAudioItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves listToLoad's current index as it was.
                    if (listToLoad.isValidIndex(index))
                    {
                        listToLoad.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists match, so the new list reports
                // the same playing or paused state.
                listToLoad.playerState = audioService.getPlayerState();
            }
            // Also reached when the service held no list at all; listToLoad is then handed over
            // unchanged.
            audioService.setPlaylist(listToLoad);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // After stopping, the time is forced visible, since the last blink may have left it
        // hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            // Looked up again here because onStop clears the cached seek bar.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before onCreateOptionsMenu has
     * stored the item, the request is remembered in startProgressWhenReady and started once the
     * menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared in every case, so a finished expand does not restart the
     * animation when the menu is next created.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Called from onPause and before a manual refresh. Stores the first fully visible row under
     * listIndex for refreshPlaylistView, plus the playlist's player state and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty; 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs the checks before handing the job to SetRingtoneService: external storage mounted, a
     * playlist loaded, a valid index, a track that is not a live stream and, for TYPE_RINGTONE
     * only, a device with telephony. Each failed check shows a long toast instead. The service
     * gets the item, the playlist folder and the type as extras, and its outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams are refused for all three types; the toast names the type
                    // through getTypeName.
                    if (item.source.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(type) });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone radio.
                        if ((hasTelephony) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent soundIntent = new Intent(this, SetRingtoneService.class);
                            soundIntent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
                            soundIntent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            soundIntent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(soundIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(type) });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeName(int type)
    {
        String name;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        // statusText is kept even when the view cannot be found, so onSaveInstanceState can still
        // restore the title after recreation.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the seek bar each time and enables it only when the service is playing this
     * activity's list. With a prepared player it sets the maximum to the duration, shows position
     * and total time, starts the once-a-second updater while playing and syncs the play/pause
     * buttons; an unprepared player leaves the bar at 0. A new change listener is attached on
     * every call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is nulled by playTrackAt and onStop, so a null field signals
                    // that the title should be reloaded from the service.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser excludes the setProgress calls made by the updater and the
                        // broadcasts, so only a drag seeks; it seeks the player only while this
                        // list is the one playing, but the label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Marks trackIndex current in the activity's list, then, if the adapter has an item at that
     * index and the service object exists, gives the service this list and sends the play intent
     * with the index. With no service object only the list's current index changes.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Action and target class come from the service object, so the intent goes to the
            // running service's own class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next updateSeekBar fetches the new track's title from the service.
            trackTitleView = null;

            // Binding with the play intent happens when the service object is known but the bound
            // flag is off, for example after onServiceDisconnected or onStop; otherwise the seek
            // bar is refreshed at once.
            if (!serviceBound)
            {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, which
     * onContextItemSelected reads back. Track info (group 6) is offered only when the item exists;
     * the ringtone entry also requires telephony, while notification, alarm and share depend only
     * on their flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled) && (hasTelephony()))
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the layout, inflates the music controls, wires the button listeners and the list,
     * restores dialog and menu state from savedInstanceState, then obtains the playlist. When the
     * manager is idle and the arrays need expanding, the saved JSON is loaded; when no expansion
     * is needed the list is built directly from the resource arrays. When the manager is already
     * busy, only the expandable flag and refresh animation are set and the list arrives by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276437_activity_title);

        // The stub is replaced by the music_controls layout; a null inflate result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since the next lines use the view directly.
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));

        // Fixed size lets RecyclerView skip re-measuring itself when its adapter contents change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; the share paths pass it to AppInfo.getDefaultName when no track text is
        // available.
        if (this.defaultNameRes == -1)
        {
            this.defaultNameRes = AppInfo.getDefaultLabelRes(this);
        }

        boolean infoWasBeingFetched;

        if (savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when an item was being fetched or the dialog was showing; a saved
            // GettingTrackInfo with ShowingTrackInfo false still gives true.
            infoWasBeingFetched = this.gettingTrackInfoItem != null ? true : wasShowingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            // Keys match those written in onSaveInstanceState; NeedRefreshAction restores
            // syncReady.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.syncReady = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            infoWasBeingFetched = false;
        }

        // Neither a new nor a recreated activity asks for first-track playback on its own.
        this.refreshPending = false;

        // The manager's busy check keeps a second load or expand from being queued while an
        // earlier one is still running.
        if (!Audio276437_PlaylistManager.isLoadingOrExpanding(this))
        {
            int trackTypesResID = R.array.Audio276437_track_types;
            int trackFilesResID = R.array.Audio276437_track_files;
            // isExpandable decides from the track types and files arrays whether the list goes
            // through the manager or is read directly.
            this.playlistIsExpandable = Playlist.isExpandable(this, trackTypesResID, trackFilesResID);

            if (this.playlistIsExpandable)
            {
                this.syncReady = true;

                // 86400000 ms is 24 hours.
                long maxAgeMillisecs = 86400000L;

                if ((this.showingTrackInfo) || (infoWasBeingFetched))
                {
                    // Max age 0 is used when track info was open or being fetched before
                    // recreation.
                    maxAgeMillisecs = 0L;
                }
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            }
            else
            {
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.path = "Audio276437/playlist_760658_679314_276437";

                // Fills files, titles, descriptions and types from the four arrays and returns a
                // builder whose remaining fields are then set.
                Playlist.Builder filled = expander.withResourceIdArrays(this, trackFilesResID, R.array.Audio276437_track_titles, R.array.Audio276437_track_descriptions, trackTypesResID);

                filled.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                // The list is ready at once on this path, so the view is filled without waiting
                // for a broadcast.
                this.playlist = filled.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the saved flags stand; only a new instance recomputes them.
            if (savedInstanceState == null)
            {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio276437_track_types, R.array.Audio276437_track_files);

                this.syncReady = this.playlistIsExpandable;
            }

            // An expand in progress gets its animation back; a load in progress shows none.
            if (Audio276437_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust playback volume on this page.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme; onToolbarSwatchReady
        // repeats this with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Binds AudioService unless a binding exists or is pending, registers receivers for player,
     * ringtone and playlist-manager broadcasts, and refreshes the seek bar. The receiver fields
     * double as registration flags: each is created and registered only while null, and onStop
     * unregisters and nulls it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read anew on each start; the bind intent below still passes player type 0.
        this.playerType = PodcastPreferences.getPlaybackSource(this);

        if ((!this.serviceBound) && (!this.bindingRequested))
        {
            this.bindingRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed; binding alone does
            // not deliver the START action to onStartCommand.
            Intent intent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);

            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvinia.telugumoviesongs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                // The permission argument limits this receiver to broadcasts from senders holding
                // AudioService.BROADCAST_PERMISSION.
                registerReceiver(this.audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the object from before onStop, so the seek bar is refreshed
        // now and again when the connection completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels a
     * cache sync, unbinds the service, unregisters the three receivers and drops cached view
     * references, so onStart can repeat each step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistIsExpandable)
        {
            if (!Audio276437_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending binding is unbound too, since bindService was already issued for it.
        if (this.serviceBound || this.bindingRequested)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared so later lookups find the views again and updateSeekBar reloads the title from
        // the service.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info fetch, forgets the item being fetched, stops the blinking and drops
     * the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.blinker.stop();
        this.audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so the list reopens at the same row after the user returns or the
        // activity is recreated.
        savePosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. The manager's recorded status chooses the action:
        // EXPANDED runs the expansion again, SAVED reloads the file with a 24-hour max age, and
        // any other status does nothing.
        if (this.playlistIsExpandable)
        {
            AdHelper.resumeAds();

            PlaylistStatus playlistStatus = Audio276437_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (playlistStatus == PlaylistStatus.SAVED)
                {
                    loadPlaylistWithMaxAge(86400000L);
                }
            }
        }
    }

    /**
     * Flags that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll position is stored only while the
     * dialog is showing; otherwise no TrackInfoScrollY is put and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Only an item still being fetched is saved; onCreate treats its presence as info being
        // fetched.
        if (this.gettingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll view lives inside trackInfoView, which exists only after dialog 2 has been
        // created.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.syncReady);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSave. The
        // result code is not used; the grant is rechecked directly, and if held the saved request
        // continues into the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.requestType != -1 && this.trackIndex != -1)
                {
                    requestStoragePermissionThenSave(this.requestType, this.trackIndex);
                }
            }
            else
            {
                this.requestType = -1;
                this.trackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the request types from requestStoragePermissionThenSave, mapped
        // to the ringtone, notification and alarm types. An empty grantResults, as after an
        // interrupted request, counts as a denial.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(this.trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(this.trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(this.trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes handed to the superclass.
        this.requestType = -1;
        this.trackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarSwatchColor)
    {
        // -1 means no swatch: the control bar keeps its background, but the colors are still
        // recomputed.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(actionBarSwatchColor);
    }

    /**
     * With -1 the active color is the primary text color of the toolbar theme, when that attribute
     * resolves; otherwise it is the action bar swatch. The inactive color starts equal to it and
     * is derived from the theme when the attribute resolves. Buttons, title and times get the
     * active color; the shuffle and repeat indicators start inactive until updateModeIndicators
     * tints them by mode.
     */
    private void applyThemeColors(int actionBarSwatchColor)
    {
        if (actionBarSwatchColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);

            // A 0 resource id means the theme attribute is not set; activeColor then keeps its
            // previous value.
            if (toolbarThemeResId != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        }
        else
        {
            this.activeColor = actionBarSwatchColor;
        }
        // Stays equal to activeColor when the toolbar theme attribute does not resolve.
        this.inactiveColor = this.activeColor;

        int toolbarThemeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), this.activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Dispatches by view id. Play hands the activity's list to the service and starts its current
     * index; pause and stop only send intents. Previous and next drive the service when it plays
     * this list and otherwise move the local current index. The shuffle and repeat buttons cycle
     * the modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the list's current index, or 0 when there is no list.
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // audioService is non-null here because isPlayingCurrentPlaylist checked it.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without playback of this list, previous and next only move the list's
                    // current index and redraw the rows; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so the button switches it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode)
                {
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
     * Inflates the options menu, makes share an always-visible action when enabled, and keeps
     * refresh only when syncReady is set. Storing the refresh item lets a deferred animation start
     * here; without it refreshMenuItem is nulled so later animation calls are only remembered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.syncReady)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass overload with the inflater completes the menu, and its result is
        // returned.
        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes, read from preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem items = menu.findItem(R.id.shuffle_mode);
        if (items != null)
        {
            SubMenu subMenu = items.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the on entry.
                int id = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                items = subMenu.findItem(id);
                if (items != null)
                {
                    items.setChecked(true);
                }
            }
        }

        items = menu.findItem(R.id.repeat_mode);
        if (items != null)
        {
            SubMenu subMenu = items.getSubMenu();
            if (subMenu != null)
            {
                int itemIdToCheck;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        itemIdToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        itemIdToCheck = R.id.repeat_mode_off;
                        break;
                }

                items = subMenu.findItem(itemIdToCheck);
                if (items != null)
                {
                    items.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here; otherwise the superclass decides. The repeat items do
     * nothing without a playlist, and the shuffle items apply their mode but still pass the
     * selection on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the refreshed list reopens at the same
                // row.
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String nowListening = "";

                // With a prepared player the share text is the service's now-playing text, skipped
                // when it equals the no-track string, plus the playing item's URL when showUrl
                // allows.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String track_text = audioService.getNowPlayingText();
                    if ((track_text != null) && (track_text.length() > 0) && (!track_text.equals(getString(R.string.no_track))))
                    {
                        nowListening = getString(R.string.listening_to, new Object[] { track_text });
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showUrl()))
                    {
                        if (nowListening.length() > 0)
                        {
                            nowListening = nowListening + " ";
                        }
                        nowListening = nowListening + currentItem.url;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    // Without a prepared player the list's current item is formatted instead.
                    nowListening = formatListeningText(this.playlist.getCurrentItem());
                }

                // Empty text falls back to listening to the app name.
                if (nowListening.length() == 0)
                {
                    nowListening = getString(R.string.listening_to, new Object[] { AppInfo.getDefaultName(this, this.defaultNameRes) });
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false so the superclass also sees the selection.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateContextMenu. Groups 1 to 3 go through the write-settings and storage permission
     * chain, 4 shares the track, 6 opens track info, and 11 to 19 drive caching and playback of
     * the row. Each known group returns true even when its checks stop it; unknown groups and item
     * id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                    if (this.ringtoneMenuEnabled)
                    {
                        // Write-settings comes first; the storage permission step runs only after
                        // it is held.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSave(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSave(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSave(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSave(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSave(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSave(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (this.shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            // getItem is called without an isValidIndex check in this branch; a
                            // null item gives the error toast.
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                String listeningText = formatListeningText(item);

                                if (listeningText.length() == 0)
                                {
                                    listeningText = getString(R.string.listening_to, new Object[] { AppInfo.getDefaultName(this, this.defaultNameRes) });
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // showDialog(3) triggers onPrepareDialog, which starts fetching info for
                // gettingTrackInfoItem.
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            item.source.isLiveStream();

                            this.gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Caches the track for later play, skipping items that cannot be cached and live
                // streams; the final true in the direct call matches the AUTOPLAY true of the
                // intent path.
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if ((item != null) && (item.canCache()) && (!item.source.isLiveStream()))
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item.url, false, true);
                            }
                            else
                            {
                                // Without a connected cache service the same request goes to the
                                // service by a DOWNLOAD intent.
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", item.url);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as group 11 but with false for the last flag and the AUTOPLAY extra.
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if ((item != null) && (item.canCache()) && (!item.source.isLiveStream()))
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(item.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", item.url);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; with none the selection does
                // nothing.
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row's track through playTrackAt.
                case 14:
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service plays this list and the row is its current
                // track; group 17 stops under the same condition.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)
                            && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(trackIndex)))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(i);
                    }
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null)
                            && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(trackIndex)))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(i);
                    }
                    break;

                // Resets the track's progress to 0. For the current track of the playing list the
                // player also seeks to the start; the cache service's saved progress is zeroed
                // whenever it is connected. The rows are redrawn only when something changed.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        boolean cacheStatusChanged;
                        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(trackIndex)))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getTrackUrl(trackIndex), 0);
                            }
                            cacheStatusChanged = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getTrackUrl(trackIndex), 0);
                            cacheStatusChanged = true;
                        }
                        else
                        {
                            cacheStatusChanged = false;
                        }
                        if (cacheStatusChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not connected.
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCachedFile(item.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Managed dialogs: 2 is the track info dialog built from audio_track_info, 3 an indeterminate
     * progress dialog shown while info is fetched. Each is created once and refilled by
     * onPrepareDialog on every showDialog call; 3 is removed after each fetch, so it is created
     * again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so the dialog is no longer
                        // saved as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, but only
                // while a task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * True for a non-null url that is not the last address that failed; a null url gives false.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return (url != null) && (!url.equals(this.lastBad7Html));
    }

    /** Fills the track info dialog strings from the item and its Shoutcast data. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // != compares object references, so info counts as empty only when it is the very object
        // ShoutcastInfo.empty() returns.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // With a stream song title the dialog title is the item title, a blank line, then
                // the song, e.g. "Station", empty line, "Song".
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each from its string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on both paths, so onPrepareDialog hides those rows
        // for info set here.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog with the track info dialog. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The fields are cleared on the calling thread; the dialog work is posted through handler,
        // which was made on the UI thread when the activity was built.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed rather than only dismissed, so the next fetch builds a
                    // new progress dialog.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * For dialog 2 each row is filled from the stored strings, and rows with empty text hide their
     * heading, divider and value. For dialog 3 it starts the fetch for gettingTrackInfoItem: live
     * streams through ShoutcastInfoTask on the stream address, assets through an
     * AssetFileDescriptor, other items through RemoteTrackInfoTask, each reporting to an object
     * built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        // An empty title shows the no-title string instead of hiding the row.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, Shoutcast and description blocks follow the same
                // pattern: non-empty text shows heading, line and value, empty text hides all
                // three.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem itemToQuery = this.gettingTrackInfoItem;
            if (itemToQuery != null)
            {
                // Live streams have no file to read, so their info comes from the stream address
                // instead.
                boolean isStreaming = itemToQuery.source.isLiveStream();
                if (isStreaming)
                {
                    String url = itemToQuery.url;
                    // A live stream whose page address failed last time is not fetched again; an
                    // empty ShoutcastInfo is shown instead. A failure records the address in
                    // lastBad7Html.
                    if (isDifferentFromLastHtml(url))
                    {
                        // Kept so onSaveInstanceState can store the item while the fetch runs.
                        this.gettingTrackInfoItem = itemToQuery;

                        ShoutcastInfoTask theTask = new ShoutcastInfoTask(new Audio276437TrackInfoDownloadListener(this, itemToQuery));
                        trackInfoTask = theTask;
                        theTask.execute(new String[] { url });
                    }
                    else
                    {
                        showTrackInfo(itemToQuery, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.gettingTrackInfoItem = itemToQuery;

                    // One callback serves both the asset and the remote task.
                    TrackInfoCallback callback = new Audio276437TrackInfoCallback(this, itemToQuery);

                    boolean isAssetStream = itemToQuery.isAsset();
                    if (isAssetStream)
                    {
                        AssetTrackInfoTask theTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = theTask;
                        try
                        {
                            String filename = itemToQuery.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when it has a non-empty one:
                            // folder "music" and url "a.mp3" give "music/a.mp3"; otherwise the url
                            // is used as is.
                            String localname = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd throws for a missing file and for an asset stored compressed;
                            // the catch then posts the fallback runnable.
                            theTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localname) });
                        }
                        catch (IOException ioe)
                        {
                            // Clean up; the attempt failed.
                            ioe.printStackTrace();
                            // Clearing both fields lets a later attempt start anew.
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio276437TrackInfoFallbackRunnable(this, itemToQuery));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask theTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = theTask;
                        theTask.execute(new String[] { itemToQuery.url });
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to query, an error runnable is posted instead.
                handler.post(new Audio276437TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both take the manager's current playlist,
     * apply the stored repeat and shuffle modes, sync it into the service, redraw and update the
     * indicators; LOADED also saves it and refreshes the seek bar and blink, while EXPANDED ends
     * the refresh animation. NOT_LOADED starts an expand, and an ERROR with status ERROR_EXPANDING
     * stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // Decided before playlist is replaced: the service gets the new list at the end
                // only if it exists and holds no list, or one that isSameAs the old list.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
                {
                    updateService = false;
                }

                // The stored modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio276437_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service to the new list at its current track before the rows are
                    // redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Writes the loaded list back with the modes just applied.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was loaded, so one is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio276437_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if (!"com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
                String playlistStatusText = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this
     * activity's list; broadcasts that arrive while it plays another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
                    intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);

                    // STATE must be an AudioService.PlayerState constant name; valueOf throws for null or
                    // unknown text.
                    switch (AudioService.PlayerState.valueOf(stateText))
                    {
                        // Preparing shows the pause button in advance and zeroes the progress
                        // before the track starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and clears the title unless it already reads the
                        // no-track string.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs updateSeekBar, which sets the duration and restarts the
                        // one-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused blinks the current time until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after each state change so they can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar can be null after onStop; the position is then skipped.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
                    if ((trackTitle != null) && (trackTitle.length() != 0))
                    {
                        // While stopped, a new now-playing text is blanked rather than shown,
                        // unless the title already reads no-track.
                        if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                                && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            trackTitle = "";
                        }
                    }
                    else
                    {
                        // Missing or empty text shows the no-track string.
                        trackTitle = getString(R.string.no_track);
                    }

                    setTrackTitle(trackTitle);
                }
                else if (!"com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; an ERROR broadcast without one leaves
                    // the title as it was.
                    String errorMessage = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Brings the cache state of the playlist's tracks in line with the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Read by both doInBackground and onPostExecute; it has to be assigned before execute.
         */
        Audio276437 activity;

        /**
         * Walks every track, stopping early when cancelled, and returns whether any cache entry
         * was changed. With the player bound it clears stale download flags, starts queued
         * downloads when auto-download is on, resets PLAYING or STREAMING marks on tracks not
         * being played to STOPPED, and marks the current track STREAMING, PLAYING or PAUSED.
         * Without the player only the download flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean keepCachedFiles = CachePreferences.keepCachedFiles();
                boolean autoDownload = CachePreferences.autoDownloadQueued();
                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the comparison is made against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentAudioItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag survives only when keepCachedFiles is on and
                                // the file still exists. Keep on with the file deleted clears it;
                                // keep off clears it even when the file is present.
                                if (cacheItem.downloaded && !(keepCachedFiles && activity.cacheFileExists(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // when the track can be cached and is not a live stream; other
                                // entries go on to the PLAYING or STREAMING check.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.canCache() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrentTrack))
                                {
                                    // A mark left on a track that is not the one playing from this
                                    // list is reset.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written on every pass, so changed is
                            // true whenever this list is playing or paused.
                            if (playingThisList && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // Same download-flag rule as above, applied to every track.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepCachedFiles && activity.cacheFileExists(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            // Boxed for the raw AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;
            // The rows are redrawn only for an uncancelled pass that changed something and only
            // when the list view exists.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
