/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread,
 * while CANCEL is acted on earlier, in onStartCommand on the main thread. Every status change goes
 * both into a volatile field and into SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. Outcomes are reported as broadcasts, but the playlist itself is
 * passed through the static currentPlaylist. EXPAND and SAVE work on whatever that holds, so a
 * LOAD or setCurrentPlaylist must come first.
 */
package com.cyvinia.telugumoviesongs;

import static com.cyvinia.telugumoviesongs.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276421_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file and key that hold the last status name, readable from any context
     * through readStatus.
     */
    private static final String PREFS_KEY = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions and broadcasts; senders and receivers
     * must use these exact strings.
     */
    private static final String STATUS_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS";
    private static final String FILENAME_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Shared by both loading and saving. onDestroy tells the two apart only through status.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio276421_PlaylistManager() {
        super(Audio276421_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancelled
     * load leaves the status at the caller's LOADING; a failed one records ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        boolean isStale = false;
        // Stored in the field before loading starts so a CANCEL arriving mid-load can mark it
        // cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadTime = loader.timestamp;
                    long age = now - loadTime;
                    // a negative age means the stored timestamp lies in the future
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        isStale = true;
                    }
                    if (isStale) {
                        setStatus(STALE);
                    } else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        return playlist;
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        SharedPreferences prefs;
        PlaylistStatus status = UNKNOWN;
        if ((prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)) != null
                && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so it outlives each service instance within the process and is shared by every LOAD,
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast.
     * Otherwise the status moves SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // Replaces any loader left from a load; while status is SAVING, onDestroy will not
            // cancel it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                Intent intent;
                intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first and the preference is written with the synchronous commit, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        if ((prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor edit;
            if ((edit = prefs.edit()) != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra reads the current field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i;
        i = new Intent();
        i.setAction(ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // An in-flight load is cancelled on destroy, but a loader running a save, with status
        // SAVING, is left alone.
        if (this.status != SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, a saved playlist older than one day counts as stale.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist returns null both for cancellation and for failure, so the
                    // cancel flags are checked first to report CANCELLED_LOADING instead.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast so receivers calling
                            // getCurrentPlaylist see the new one.
                            Audio276421_PlaylistManager.setCurrentPlaylist(playlist);

                            loadIntent.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(loadIntent);
                        }
                    } else {
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent finishIntent = new Intent();
                        finishIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        finishIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        finishIntent.putExtra(STATUS_EXTRA, this.status.name());
                        finishIntent.putExtra(FILENAME_EXTRA, filename);

                        sendBroadcast(finishIntent);
                    }
                } else {
                    // A missing or empty filename fails at once without touching the loader.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion builds on the playlist that a prior LOAD or setCurrentPlaylist stored.
                playlist = Audio276421_PlaylistManager.getCurrentPlaylist();
                String filename = null;
                if (playlist != null) {
                    String id = playlist.id;
                    // The four array resource ids come from the intent and default to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test and then fails in savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before expansion starts skips the build and reports
                    // CANCELLED_EXPANDING at once.
                    if (this.cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources;
                        if ((resources = getResources()) != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the id, title and metadata of the current
                                // playlist, then appends tracks from four parallel resource arrays
                                // before building.
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.annotation = playlist.annotation;
                                expander.info = playlist.info;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived during the build; the flag on the expander
                    // wins over any playlist it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio276421_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before receivers are
                            // told.
                            Audio276421_PlaylistManager.setCurrentPlaylist(newPlaylist);

                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the static current playlist; savePlaylist sets SAVING again
                // or reports ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(Audio276421_PlaylistManager.getCurrentPlaylist(), filename);
            } else ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a loader or
        // expander that the worker is busy with. The intent is still passed to super and queued.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * LOAD, EXPAND and SAVE are matched in onHandleIntent; CANCEL is matched in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvinia.telugumoviesongs.Audio276421.PlaylistManager.action.CANCEL";
}
