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
 * Acts as the list adapter's item-click and context-menu listener as well as the click listener
 * for the transport and mode buttons, so taps on rows and taps on controls both end up in this
 * activity.
 */
public class Audio276439
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    // Permission request codes
    private static final int SET_AS_RINGTONE = 1;
    /**
     * These codes are used twice. They are the request code that onRequestPermissionsResult
     * switches on, and they are the pendingRequestCode that requestSavePermission maps to a
     * RingtoneManager type before calling setAsSound.
     */
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen. onActivityResult
     * matches this value and then resumes the stored ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are managed-dialog ids. showDialog makes onCreateDialog build each dialog once, and
     * onPrepareDialog refills it every time it is shown. For DIALOG_PROGRESS, that preparation
     * step is what starts the track-info task.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int GROUP_SET_AS_RINGTONE = 1;
    /**
     * In each context menu entry, the group id selects the action in onContextItemSelected and the
     * item id carries the row position. One group value therefore covers every row.
     */
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_ADD_TO_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Both are created in onCreate. Later code reads recycler.getAdapter() without checking
     * recycler for null, so those methods assume onCreate has already run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned only in onCreateOptionsMenu when needRefreshAction is true, and null otherwise.
     * While it is null, showRefreshAction sets startProgressWhenReady instead, and the menu code
     * replays the request once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded. It decides whether the refresh item stays in the
     * options menu, and it is saved and restored under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    private ProgressTracker cachedInfo;
    private static boolean sDefaultFlag = true;
    /**
     * The last text written to the track title. It survives recreation through the StatusText key,
     * and the Stopped and now-playing handlers use it to tell a real title apart from the no_track
     * string.
     */
    private String statusText;
    /**
     * A single static helper, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * The track whose info is being loaded. It is set before showDialog(DIALOG_PROGRESS), read in
     * onPrepareDialog, and cleared when the info is shown or the load is cancelled. It is saved as
     * GettingTrackInfo, so a rotation during a load resumes it and also forces a fresh playlist
     * load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it. showTrackInfo clears it once results arrive.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Compared with a track URL by isNewHtml. A live stream whose URL equals this value skips the
     * network query and shows the title without stream statistics. It is persisted under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. It is cleared by the dialog's OK and
     * cancel listeners and checked by onPrepareDialog before filling the view. In onCreate a true
     * value makes the playlist load pass a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Decides the playlist path in three places: asynchronous manager load or direct build in
     * onCreate, reload or re-expansion in onRestart, and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of playerConnection or refreshList that finds both a playlist and a
     * bound service starts track 0. It then resets the flag so the other path does not start the
     * track a second time.
     */
    private boolean loadPending;
    /**
     * Cancelled and cleared in onStop. The task checks isCancelled on every loop step.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * This activity's playlist. After playerConnection adopts servicePlaylist it is the same
     * object the service holds, so later changes such as setCurrentIndex or shuffle reach the
     * service too.
     */
    private Playlist playlist;

    /**
     * Assigned from the binder in playerConnection and cleared in onDestroy. Controls check it for
     * null because clicks can arrive before binding has finished.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding guard against duplicate binds. onStart binds only when
     * neither is set, playTrackAt binds when serviceBound is false, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound;
    /**
     * Each receiver is created and registered in onStart only if the field is null, and
     * unregistered and cleared in onStop. A null field therefore means the receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects. Cache menu actions call it directly when it is present
     * and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop. progressUpdater treats
     * null as a reason to stop its loop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * A null value works as a signal: updateSeekBar sets the title from the service only while
     * this is null. playTrackAt and onStop clear it so that the next refresh takes the service's
     * text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 in both fields means no set-as-sound request is pending. Both are set before any
     * permission dialog and reset to -1 on refusal, cancel, completion or a permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private boolean playlistManagerConnectionRetained;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * One Toast reused by showToast. Repeated shuffle or repeat taps update its text instead of
     * creating a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls before any indicator
     * is tinted. inactiveColor starts out equal to activeColor and is changed only when a toolbar
     * theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    /**
     * These flags control both the context menu entries and the matching branches in
     * onContextItemSelected, so a disabled option is neither offered nor acted on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * Read in onCreateOptionsMenu: true keeps the share action always on the toolbar, false
     * removes it from the menu.
     */
    private boolean showShareMenuItem = true;

    /**
     * Contents of the info dialog. showTrackInfo fills them and onPrepareDialog reads them, and
     * they are saved in the instance state so the dialog can be refilled after rotation.
     * showTrackInfo resets artist, album and year to empty in both of its branches.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog applies it again with a posted scrollTo, and showTrackInfo resets it to 0
     * for a new track.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, and null until that dialog is first built.
     * onPrepareDialog and onSaveInstanceState both check it.
     */
    private View trackInfoView;

    /**
     * Flipped after every run of the blinker's runnable, so the current-time label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper. Runnables
     * posted from the track-info callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Each run of this runnable shows or hides the current-time label according to blinkVisible
     * and then flips the flag. The places that stop the blinker during playback set the label back
     * to VISIBLE, because stopping partway through could leave it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 until onCreate asks AppInfo for the default label resource. Both share paths fall back to
     * the name behind it when no track text is available.
     */
    int defaultNameRes = -1;

    private int retainedDisplayRotation = -1;

    /**
     * Runs when a bindService call from onStart or playTrackAt completes. It refreshes the seek
     * bar, starts the blinker for a paused player, reconciles the playlists, serves a pending
     * load, and retints the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is reached through the binder's serviceReference and cast to
            // AudioService.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // update total time, track title, and seekbar based on status of service
            updateSeekBar();
            // A service that is already paused when the connection arrives gets the same blinking
            // time label that the Paused broadcast would start.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // There are three cases. If the service has no tracks, it is given this playlist with
            // startIndex 0 and autoplay off, so nothing starts playing. If it holds an equal
            // playlist, the activity adopts the service's instance, sharing its index and state,
            // and points the adapter at it. Otherwise the service keeps its own, different
            // playlist.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A load requested before binding finished is served here by playing track 0. The
                // flag is then cleared so refreshList does not start the track again.
                if (loadPending) {
                    playTrackAt(0);
                    loadPending = false;
                }
            }

            // The indicators take the saved preference values, which loadShuffleMode and
            // loadRepeatMode prefer over the playlist's or the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service connection. On connect it stores the service and passes it this
     * screen's cache file name. On disconnect it drops cachedInfo along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.queueFile("Audio276439_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachedInfo = null;
        }
    };

    /**
     * Polls the service once a second while it plays. Each run writes the position into the seek
     * bar and time label, then reposts itself only while isPlaying is true, so a pause or stop
     * ends the loop without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00 in the label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the next run to that view. When onStop
                    // clears seekBar, the next run skips the update and does not repost, which
                    // ends the loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" plus a space and the URL when showUrl allows. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title
     * only the URL is used, and a non-empty result is passed through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An empty result means there is nothing to share. Callers check for length 0 and then
        // substitute the app's default name.
        String text = "";
        if (item != null) {
            String title = item.title;

            // If the item has a title, begin with that
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // If the item has a title and extra info, add it to the
                // title string before adding the URL.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Parts are joined with ", " in the order artist, album, year, and empty parts
                    // are skipped. For example, album "B" with year "1999" and no artist gives
                    // "Title (B, 1999)", while year alone gives "Title (1999)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // If the item has a title and a URL to display, append
                // a space before adding the URL.
                if (item.showUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                // If the item has no title but has a URL, then add
                // that to the result
                if (item.url != null && item.url.length() > 0) {
                    // An untitled item falls back to its URL whatever showUrl returns. With
                    // neither a title nor a URL the text stays empty.
                    text = item.url;
                }
            }
        }
        // An empty string is returned as it is, not passed through the listening_to format, so
        // callers can still detect the empty case.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as-sound flow, entered once write-settings access is confirmed. The
     * code and position are stored first so that the dialog listeners, onRequestPermissionsResult
     * and the granted branch all act on the same row. If storage access is already granted, it
     * calls setAsSound directly. Otherwise it shows a rationale dialog when the platform asks for
     * one, or requests the permission outright.
     */
    private void requestSavePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permission = getString(R.string.file_save_permission_request);
                // The positive button requests the permission again using pendingRequestCode. The
                // negative button, any other button, or cancelling the dialog clears the pending
                // pair, so a later result cannot act on a request the user turned down.
                showPermissionDialog(permission,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which)
                            {
                                switch (which) {
                                    // Positive button
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio276439.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Negative button
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                // The resulting code from this call is handled in the
                // onRequestPermissionsResult() override below.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission previously granted.  Proceed with operation.
            switch (requestCode) {
                // An unknown code falls through with no action, but the pending pair below is
                // still cleared.
                case SET_AS_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * the maximum age as extras. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one leads to expandPlaylist. onCreate passes 0 when track info was
     * showing or loading.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.LOAD",
                null,
                this,
                Audio276439_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276439_playlist.json");
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Receives finished track info. It clears the loader and the pending item at once, then posts
     * the dialog work to handler so the views are touched on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than just hiding
                    // it, so it is not restored after a configuration change.
                    removeDialog(DIALOG_PROGRESS);
                    // The != test compares references, so only the object returned by
                    // ShoutcastInfo.empty() counts as empty, which includes the one passed when
                    // the URL matches lastBadHtml. Empty info takes the else branch: title only,
                    // with no statistics block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        // A stream song title is placed under the item title after one blank line,
                        // using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics become one line each, in this order: online status,
                        // current and unique listeners, peak, maximum, bitrate.
                        trackInfoShoutcast =
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        br +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        br +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        br +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        br +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Only the tint distinguishes shuffle. SHUFFLE tints with activeColor and keeps the current
     * drawable, while SEQUENTIAL or any other value resets the shuffle icon and tints it with
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then updates
     * the indicator, stores the name under PLAYLIST_MODE and shows the toast. A null or empty
     * toastMessage, as the options menu passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no activity playlist or
                // hasSameTracks reports a difference, so an activity playlist the service shares
                // is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings =
                getSharedPreferences(
                        "com.cyvinia.telugumoviesongs.AudioActivity",
                        Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit returns after the write, so an immediate loadShuffleMode, such as the one
                // in onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the icon and tint per mode. ALL_TRACKS shows the repeat icon tinted active, ONE_TRACK
     * shows the repeat-one icon tinted active, and OFF or any other value shows the repeat icon
     * tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is handed to the service through setRepeatMode, then stored on the
     * local playlist, shown on the indicator and written under REPEAT_MODE. The toast is skipped
     * for null or empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings =
                getSharedPreferences(
                        "com.cyvinia.telugumoviesongs.AudioActivity",
                        Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same okListener handles both buttons and switches on the button id, so the negative
     * button reaches its clearing branch. Dismissing with back or an outside tap goes to
     * cancelListener.
     */
    private void showPermissionDialog(String requestString,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Show dialog explaining why we need permission
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(requestString)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows one of play or pause. Pause appears only when the service is playing and holds this
     * activity's playlist, so playback of any other playlist leaves the play button showing. Both
     * views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL counts as not new. Any other URL that differs from lastBadHtml counts as new,
     * including when lastBadHtml is null. For example, lastBadHtml "x" and url "x" give false.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;

        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Ignores null and empty messages. The shared Toast is created with empty text the first time
     * and then reused.
     */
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
     * First step of the set-as-sound flow when the app cannot yet modify system settings. The
     * positive button opens the system write-settings screen for this package with
     * WRITE_SETTINGS_REQUEST_CODE, and onActivityResult then continues to requestSavePermission
     * with the stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String permission = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permission,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which)
                    {
                        switch (which) {
                            // Positive button
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            // Negative button
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * A value of -1 takes the primary text color of the toolbar theme. If no toolbar theme
     * resolves, activeColor keeps its previous value. Any other value is used directly. Transport
     * buttons and time labels get activeColor, and the shuffle and repeat indicators get
     * inactiveColor here.
     */
    private void applyThemeColors(int menuItemActiveColor) {
        if (menuItemActiveColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.wrapTheme(this, toolbarTheme);
                activeColor = ThemeUtils.getPrimaryTextColor(context);
            }
        }
        else {
            activeColor = menuItemActiveColor;
        }
        // inactiveColor stays equal to activeColor unless a toolbar theme resolves, in which case
        // getInactiveColor derives it from activeColor.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.wrapTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(context,
                                                 activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates before handing off. External storage must be mounted, a playlist must exist, the
     * index must be valid, the item must not be a live stream, and a ringtone also needs
     * telephony. Only then does it start SetRingtoneService with the item, the playlist folder and
     * the type. Each failed check shows a long toast instead.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!isCellPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Devices without telephony service can't have a
                        // ringtone
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // soundTypeName throws for types other than ringtone, notification and
                        // alarm. The three callers pass only those RingtoneManager constants.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                        soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like setCurrentTime and setTrackTitle, it finds its view on first use, keeps it, and skips
     * the update when the view is missing.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Plays a row by index. It sets the local current index, hands the whole playlist to the
     * service with startIndex 0 and autoplay off, then sends the play action with TRACK_INDEX so
     * the service picks the track. Nothing happens if the adapter has no item at that position or
     * the service reference is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Make sure the player actually starts playing
                // right away.
                Intent intent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                // When the service is not bound, it binds with the same play intent, and
                // playerConnection refreshes the seek bar on connect. Otherwise the seek bar is
                // refreshed right away, which also reloads the title because trackTitleView was
                // just cleared.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Lower-cases the prefix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text in statusText before touching the view, so the value is kept, and saved on
     * rotation, even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds a playlist description with path, expand policy, saved modes and class name, and
     * publishes it through setLoadedPlaylist. It then asks the manager to expand it from the four
     * resource arrays and save the result to the JSON file. The refresh spinner starts here and
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio276439_PlaylistManager.class);
        // This builder gets no resource arrays. The arrays travel to the manager as resource id
        // extras instead.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio276439/playlist_760658_679314_276439";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio276439_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276439_track_files);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276439_track_titles);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276439_track_descriptions);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276439_track_types);

        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276439_playlist.json");

        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist. It
     * restores the scroll position that savePlaylistState stored as listIndex, then consumes a
     * pending load.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio276439));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the shared file that holds
            // the modes. listIndex defaults to 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstCompletelyVisible = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstCompletelyVisible);
                }
            }
            // A pending load plays track 0 only when the service is stopped, or when it is paused
            // on a different playlist. A paused same playlist, or a service that is playing, is
            // left alone, and the flag is cleared either way.
            if (loadPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() &&
                         (!isSamePlaylist))
                {
                    playTrackAt(0);
                }
                loadPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared settings file, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load the repeat mode from any previous state.  This takes
        // precedence over the playlist's repeat mode, which only
        // applies if no state was saved.
        SharedPreferences audioSettings =
                getSharedPreferences(
                        "com.cyvinia.telugumoviesongs.AudioActivity",
                        Context.MODE_PRIVATE);
        if (audioSettings != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    audioSettings.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same shared file, defaulting to SEQUENTIAL. valueOf throws if
     * the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Load the shuffle mode from any previous state.  This takes
        // precedence over the playlist's shuffle mode, which only
        // applies if no state was saved.
        SharedPreferences audioSettings =
                getSharedPreferences(
                    "com.cyvinia.telugumoviesongs.AudioActivity",
                    Context.MODE_PRIVATE);
        if (audioSettings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    audioSettings.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the player state and the current index in this
     * activity's preferences. Nothing is written before layoutManager exists, and the playlist
     * values are written only when a playlist is loaded.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, returned when no row is fully visible. Storing 0 instead keeps
            // the later scrollToPosition call in range.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * True when both exist and the service's playlist isSameAs this one. It does not look at the
     * player state, so a paused or stopped service also counts, and callers combine it with
     * isPlaying where playback matters.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules out setting a
     * ringtone.
     */
    private boolean isCellPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, it records the
     * request in startProgressWhenReady, and onCreateOptionsMenu replays it.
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

    /**
     * Also clears the deferred flag, so creating the menu later does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and disables it unless the service holds this playlist. When the
     * player is prepared, it sets the maximum to the duration and syncs position, both time
     * labels, the title and the polling loop. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A disabled bar also skips the listener and button updates below, so the buttons keep
            // whatever state they had.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only while trackTitleView is null, which
                    // playTrackAt and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // total time
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the old one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls this class makes itself. A
                        // user drag seeks only while this playlist is current, but the label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist and asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.SAVE",
            null,
            this, Audio276439_PlaylistManager.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276439_playlist.json");
        Audio276439_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the player service, keeping the
    // service's current track and state where the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers pass the object they have just stored in playlist, so this check
                // compares the service's playlist with newPlaylist itself. If they match, the code
                // goes straight to the hand-over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor isSameAs the new one holds other
                    // content, so the method returns without changing the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's current index is -1, or points at an item other than the
                    // one playing, the playing item is looked up in newPlaylist, first as an item
                    // and then by its URL. A null current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist that was not
                // rejected above.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the service holds no playlist, when the playlists match, or when the
            // same playlist was re-indexed above. startIndex 0 keeps the hand-over from moving
            // the service to another track.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Supplies the localized activity title to the base class's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.
                activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (helper.canReachParent(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions are ignored. RecyclerView.NO_POSITION is -1.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row position. Track
     * info is added only for a non-null item, the ringtone entry also needs telephony, and an
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The telephony check repeats here so that devices unable to hold a ringtone do not
            // offer it; setAsSound also rejects that case.
            if (showRingtoneOption && isCellPhone()) {
                menu.add(GROUP_SET_AS_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(GROUP_SET_AS_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(GROUP_SET_AS_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, it continues with the storage permission step; otherwise it drops the pending pair.
     * resultCode is not read, because canWriteSettings checks the permission directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestSavePermission(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls. Pause and stop go straight to the service. Prev and
     * next use the service when it holds this playlist, and otherwise only move the local index.
     * Shuffle toggles and repeat cycles based on the saved preferences.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", trackNumber);
                    // PLAYER_TYPE 0 matches the value sent with onStart's bind intent.
                    intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Without the service on this playlist, previous and advance(MANUAL) only move the
                // playlist's index, and notifyDataSetChanged redraws the rows to show the new
                // current row.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist, so it works before a
                // playlist exists and agrees with the indicator.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and -1 goes to the superclass.
     * Unknown groups also return the superclass result directly; the other groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The set-as-sound groups ask for the first missing access in order: write
                // settings first, then storage.
                case GROUP_SET_AS_RINGTONE:
                {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_AS_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }
                case GROUP_SET_AS_NOTIFICATION:
                {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_AS_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case GROUP_SET_AS_ALARM:
                {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestSavePermission(SET_AS_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_ALARM, position);
                        }
                    }
                    break;
                }
                case GROUP_SHARE:
                {
                    // Builds plain-text share content for the row. For example, an item titled
                    // "Song" with no other info and no URL shown gives listening_to("Song"). Text
                    // that comes out empty is replaced by listening_to with the app's default
                    // name.
                    Intent shareIntent = null;
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String shareText = buildNowPlayingText(trackItem);
                                // buildNowPlayingText returns an empty string exactly when the
                                // item has neither a title nor a URL.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getDefaultName(this, defaultNameRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                // Showing DIALOG_PROGRESS makes onPrepareDialog start the matching loader for
                // pendingTrackItem.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Live streams and items that cannot be cached are skipped. This group differs
                // from GROUP_DOWNLOAD only in the last download argument and the AUTOPLAY extra,
                // which are true here.
                case GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null &&
                            trackItem.canCache() &&
                            (!trackItem.source.isLiveStream()))
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same checks as the previous group, with the last argument and AUTOPLAY both
                // false.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null &&
                            trackItem.canCache() &&
                            (!trackItem.source.isLiveStream()))
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Handled the same way as GROUP_PLAY, by replaying the position.
                case GROUP_RESUME:
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the current track of the playlist the service holds.
                // Before sending the action, startIndex 0 and autoplay off are set.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position))
                        {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            // Ensure the player service doesn't
                            // accidentally change tracks on us
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position))
                        {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            // Ensure the player service doesn't
                            // accidentally change tracks on us
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinding the playing row seeks the player to 0 and, with a bound cache service,
                // clears its cached progress. On any other row it only clears cached progress, and
                // only when the cache service is bound. The rows are redrawn if either happened.
                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            // Resets the stored playback progress for this row's URL, so a later
                            // play starts from the beginning.
                            audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.cyvinia.telugumoviesongs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", trackItem.url);

                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state from the bundle, and then
     * chooses where the playlist comes from. The bundle has to be read before that choice, because
     * showingTrackInfo and pendingTrackItem decide the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276439_activity_title);

        // The controls layout replaces the stub. If the inflate call returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once. A recreated activity starts again at -1 and resolves it again.
        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getDefaultLabelRes(this);
        }

        // Marks a restore in the middle of an info load.
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match the ones written in onSaveInstanceState. This one is
            // LastBad7Html in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingTrackItem != null);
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
        // Cleared on every create. Only a later assignment can make playerConnection or
        // refreshList start track 0.
        loadPending = false;

        // Check to see if a playlist is loaded or being loaded.
        if (!Audio276439_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not yet loaded. Determine whether the playlist is
            // eligible for expansion.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio276439_track_types,
                    R.array.Audio276439_track_files);

            // The refresh action is needed only for an expandable playlist, and the load result
            // arrives later through PlaylistManagerReceiver.
            if (playlistExpandable) {
                // Begin loading the playlist.
                needRefreshAction = true;
                long maxAgeMilliseconds;

                // The age is 0 when an info dialog is showing or loading. Otherwise it is 86400
                // seconds times 1000, which is 86,400,000 ms, one day.
                if (showingTrackInfo || isGettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                else {
                    // Accept recently saved playlists
                    maxAgeMilliseconds = (long)(86400) * (long)1000;
                }
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.Builder expander =
                        new Playlist.Builder(this);
                expander.path = "Audio276439/playlist_760658_679314_276439";
                expander = expander.withResourceIdArrays(
                        this,
                        R.array.Audio276439_track_files,
                        R.array.Audio276439_track_titles,
                        R.array.Audio276439_track_descriptions,
                        R.array.Audio276439_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding. A fresh start works out again whether
            // expansion applies, while a restore keeps the values from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio276439_track_types,
                        R.array.Audio276439_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while expansion is running, not during a plain load.
            if (Audio276439_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            retainedDisplayRotation = display.getRotation();
        }

        // -1 takes the toolbar theme colors. onToolbarSwatchReady may apply another color later.
        applyThemeColors(-1);
    }

    /**
     * The managed dialog system builds each id once here, and onPrepareDialog fills in the
     * content. Both listeners clear showingTrackInfo, so the state saved on rotation records the
     * info dialog as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running loader, drops the pending item and discards the
                // dialog. With no loader running, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * Inflates the list menu. The share action is shown on the toolbar or removed according to
     * showShareMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needRefreshAction holds, and a spinner
        // request made before the menu existed is replayed here.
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
     * Cancels any info task. AsyncTask does not deliver onPostExecute for a cancelled task. The
     * service reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
    }

    /**
     * Handles the options menu. Stop goes to the service, the repeat items need a playlist to
     * count as handled, refresh saves the scroll state and re-expands, and share builds text from
     * the best available source.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            result = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (id == R.id.refresh) {
            // Saves the scroll position first, because refreshList restores it once the expanded
            // playlist arrives.
            savePlaylistState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.share) {
            // Share prefers the prepared service's now-playing text, ignoring empty text and the
            // no_track string, and appends the current item's URL when showUrl allows. Without a
            // prepared service it uses the playlist's current item, and with nothing at all it
            // uses the app's default name.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null &&
                    title.length() > 0 &&
                    (!title.equals(getString(R.string.no_track))))
                {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getDefaultName(this, defaultNameRes));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here gives refreshList a recent listIndex after the activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        playlistManagerConnectionRetained = false;
    }

    /**
     * Runs before every show of a managed dialog. For DIALOG_TRACK_INFO it copies the stored
     * fields into the view. For DIALOG_PROGRESS it starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view;
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text view. All three become visible
                // together when the field has text, and are all set to GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView innerScrollView = scrollView;
                            // scrollTo is posted so that it runs after the new text has been laid
                            // out. Before layout the ScrollView has no content to scroll through.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    innerScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // There are three paths. Live streams query stream statistics unless their URL matches
            // lastBadHtml. Assets open from the app's assets. Any other item goes to the remote
            // task by URL.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the query and shows the title with the
                    // empty info object.
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;

                        ShoutcastInfoTask.Listener callback = new PlaylistResultListener(this, item);

                        ShoutcastInfoTask downloader = new ShoutcastInfoTask(callback);
                        trackInfoLoader = downloader;
                        downloader.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Loading information for a non-live item
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new TrackInfoLoadedListener(this, item);

                    // openFd needs the asset path relative to the assets root, so the playlist
                    // folder is prepended.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            // For example, folder "music" and url "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens "a.mp3".
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // Asset resource could not be read
                            e.printStackTrace();
                            // If the asset cannot be opened, the loader and pending item are
                            // cleared and a fallback runnable that receives the item is posted.
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, an error runnable is posted instead of a loader.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown, so
     * changes made with the on-screen indicators appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses pendingPosition rather than a position taken from the result, so it depends on
     * requestSavePermission having stored it. Unknown codes are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The allowed / denied rationale is handled in the method that
        // calls requestPermissions().  If the request was allowed,
        // reinitiate the operation.  If denied, ignore the request.
        switch (requestCode) {
            case SET_AS_RINGTONE:
                // Each request asks for one permission, so only the first result is checked. An
                // empty array counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.  Proceed with operation.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.  Proceed with operation.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.  Proceed with operation.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, so a second result cannot reuse an old position.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again and SAVED reloads with a limit of 86,400,000 ms. Other states
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Restart playlist expansion if needed
        if (playlistExpandable) {
            AdHelper.resumeAds();

            PlaylistStatus playlistStatus =
                    Audio276439_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(
                    (long)86400 * (long)1000);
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
        playlistManagerConnectionRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is captured only while the info
     * dialog is showing and its view exists. Otherwise TrackInfoScrollY is not written, and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view here, because trackInfoScrollY is not updated
        // while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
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

    /**
     * Binds to AudioService, registers the three receivers, and refreshes the seek bar. Because
     * the receivers are registered only between onStart and onStop, broadcasts sent while the
     * activity is stopped are not received, and the resync happens here and in playerConnection
     * instead.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Refreshed on every start, so a setting changed elsewhere is picked up.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // BIND_AUTO_CREATE creates the service if it is not running. serviceBinding blocks a
        // second bind until onStop clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.cyvinia.telugumoviesongs.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Lists the player broadcasts this screen reacts to. The receiver requires the sender
            // to hold AudioService.BROADCAST_PERMISSION.
            IntentFilter audioFilter = new IntentFilter("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter, AudioService.BROADCAST_PERMISSION, null);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds, unregisters the receivers, and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second request for the same JSON
        // file.
        if (playlistExpandable &&
            !(Audio276439_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // unbindService is also called when a bind is still pending, because bindService has
        // already registered playerConnection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing these makes the next updateSeekBar fetch the views again and reload the title,
        // and it ends the progress loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A color of -1 leaves the controls background unchanged. menuItemActiveColor is passed on in
     * every case, and there -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int menuItemActiveColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlView =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(menuItemActiveColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout through the base activity's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache entries of each playlist track with the disk and
     * the player. It reports whether anything changed, so that onPostExecute redraws the rows only
     * in that case.
     */
    final class CacheCheckTask
            extends AsyncTask<Object, AudioItem, Object> {
        Audio276439 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run. Changes take effect on the next run.
                boolean keepCachedFiles = CachePreferences.keepCachedFiles();
                boolean autoDownloadEnabled = CachePreferences.autoDownloadQueued();

                if (activity.audioService != null) {
                    boolean isSamePlaylist =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is the empty item and
                    // isSamePlaylist is false, so every PLAYING or STREAMING entry is reset to
                    // STOPPED below.
                    AudioItem currentItem =
                            (isSamePlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; (!isCancelled()) && i < numTracks; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.downloaded) {
                                    // Only a file still present on disk keeps its downloaded flag
                                    boolean keepTrack = false;
                                    if (keepCachedFiles) {
                                        if (activity.audioCacheService != null &&
                                                url != null && url.length() > 0)
                                        {
                                            File cachedFile =
                                                    new File(activity.audioCacheService.getPath(url));
                                            if (cachedFile.exists()) {
                                                keepTrack = true;
                                            }
                                        }
                                    }
                                    if (!keepTrack) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                // With auto-download on, a QUEUED entry starts downloading unless
                                // it cannot be cached or is a live stream. A PLAYING or STREAMING
                                // entry that is not the current track of the service's playlist
                                // becomes STOPPED.
                                CacheItem.CacheState state = cachedItem.state;
                                if (autoDownloadEnabled &&
                                        state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.canCache() && (!item.source.isLiveStream())) {
                                        activity.audioCacheService.download(item.url, false, false);

                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // For example, track 3 left in PLAYING while the service plays
                                    // track 5 of the same playlist is reset to STOPPED.
                                    if ((!isSamePlaylist) || (!isCurrentItem)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry then follows the player: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped player leaves it alone.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player reference, only the downloaded flags are checked.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < numTracks); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.downloaded) {
                                    // Only a file still present on disk keeps its downloaded flag
                                    boolean keepTrack = false;
                                    if (keepCachedFiles) {
                                        if (activity.audioCacheService != null &&
                                                url != null && url.length() > 0)
                                        {
                                            File cachedFile =
                                                    new File(activity.audioCacheService.getPath(url));
                                            if (cachedFile.exists()) {
                                                keepTrack = true;
                                            }
                                        }
                                    }
                                    if (!keepTrack) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or a result of false, leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if ((!isCancelled()) && result instanceof Boolean) {
                boolean changed = ((Boolean)result).booleanValue();
                if (changed && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another
     * playlist leaves these controls alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before the action is read, so each action type is filtered the same
            // way.
            if (isCurrentPlaylistPlaying()) {
                if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
                    // We only need to handle this if the playlist
                    // associated with the broadcast is currently
                    // playing.
                    String stateExtra = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
                    int playerTypeExtra = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE",
                            0);

                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing.
                    switch (AudioService.PlayerState.valueOf(stateExtra)) {
                        case Preparing:
                            // Reset the track title.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing already shows the pause button, stops any blinking, and
                            // resets both progress and the time label to zero.
                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking time label.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // A stopped track's title is blanked unless it already reads no_track.
                            if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every STATE_CHANGED redraws all rows, whatever the state is.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // update seekbar position
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0, and the same value drives both the bar and
                        // the label.
                        int position =
                            intent.getIntExtra(
                                "com.cyvinia.telugumoviesongs.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. For example, with the player stopped
                    // and statusText "Song", an incoming "Other" results in an empty title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getPlayerState() ==
                             AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            // Don't replace a track title for a stopped
                            // track.
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage =
                        intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Finishes the asynchronous playlist load. LOADED and EXPANDED both adopt the manager's
     * playlist, stamp it with the saved modes, sync the service, and rebuild the list and
     * indicators. LOADED also writes the playlist back and restores the seek bar and blinker,
     * while EXPANDED stops the spinner. NOT_LOADED leads on to expansion.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is also true when the service has no playlist at all.
                boolean audioPlaying =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                    Audio276439_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();
                    // A service that was on the old playlist, or on none, is switched to the new
                    // object with startIndex 0. This comes after syncServicePlaylist has already
                    // carried over its index and state.
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused track blinks its time label, so the blinker stopped elsewhere is
                    // started here.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() ==
                            AudioService.PlayerState.Paused)
                        {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so expand it
                expandPlaylist();
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaying =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                    Audio276439_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped whether or not a playlist arrived.
                hideRefreshAction();
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS is parsed with valueOf, which throws on an unknown name. Of the statuses,
                // only ERROR_EXPANDING hides the spinner.
                String statusMessage =
                        intent.getStringExtra(
                            "com.cyvinia.telugumoviesongs" +
                            ".PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusMessage);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();

                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
