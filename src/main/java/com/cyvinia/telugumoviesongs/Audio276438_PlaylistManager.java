/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. LOAD, EXPAND and SAVE requests are handled one at a time in
 * onHandleIntent. A CANCEL request is caught first in onStartCommand, which runs on the main
 * thread, so it can flag cancellation while a job is still running. The status is written both to
 * a volatile field and to private shared preferences, so the static status getters work without a
 * service instance. The loaded or expanded playlist lives in a static field that getPlaylist
 * returns.
 */
package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276438_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, SAVE
     * and EXPAND read it, and setPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status of the current playlist.
     */
    private volatile PlaylistStatus status;

    /**
     * Current playlist loader task.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Current playlist expander task.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Cancelling of any loading or expanding in progress
     * has been requested.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread. The status stays UNKNOWN
     * until the first setStatus call.
     */
    public Audio276438_PlaylistManager() {
        super("Audio276438_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the value that setStatus persisted rather than the instance field, so it works from
     * any component. It returns UNKNOWN when the key is absent, and Enum.valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = appContext.getSharedPreferences(
              "com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager",
              Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = Enum.valueOf(PlaylistStatus.class, sp.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Checks to see if the manager is currently loading or expanding
     * a playlist.
     * @return Whether the manager is currently loading or expanding a
     * playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an EXPAND request with SAVE_AFTER_EXPANDING set ends by
     * calling savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return (getStatus(appContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only if the read was neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null. A cancelled read leaves the status as the caller set it
     * (LOADING); a failed one records ERROR_LOADING. A maxAgeMillis of zero or less accepts a
     * file of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return p;
        try {
            // The time is taken before the read, so the age is measured from when the request
            // started, not from when the file finished loading.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // With the default one-day limit of 86400000 ms, a file stamped 3600000 ms before
                // now gives an offset within range and is FRESH. One stamped 90000000 ms before
                // now is STALE. A timestamp later than now gives a negative offset and is STALE
                // unless maxAgeMillis is zero or less.
                long offset = now - loader.timestamp;
                if (maxAgeMillis <= 0L || (offset >= 0L && offset <= maxAgeMillis)) {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first or
            // a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early so it never reaches that tail, while an
     * IOException falls through to it.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the save. onDestroy leaves the loader alone while the
            // status is SAVING, so a write in progress is not marked cancelled there.
            loader = new Playlist.PlaylistFile(p);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                // Sent only after SAVED is committed, so a receiver that calls getStatus sees
                // SAVED.
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException io) {
                io.printStackTrace();
            }
        }
        // If we get here, an error occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError reads it. commit writes the preference
     * synchronously, so the stored status is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // Save status in our field.
        this.status = status;
        // Save status in our preferences so getStatus() can read it.
        SharedPreferences sp = this.getSharedPreferences(
                "com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status before calling
     * this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader holds a save rather than a load, so only a running
        // or pending load gets marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist p;
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is recorded before the extras are read, so observers see it even when the
            // filename turns out to be missing. The maximum age defaults to 86400000 ms, one day.
            if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the read and overrides whatever status
                    // loadPlaylist recorded. A read cancelled through the loader leaves the status
                    // at LOADING, and this branch turns it into CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers that call getPlaylist get the newly loaded one.
                                currentPlaylist = p;
                                broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base playlist is captured once, so the later steps and baseId refer to the
                // same playlist even if setPlaylist changes the static field during the work.
                Playlist base =currentPlaylist;
                if (base != null) {
                    String baseId = base.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException when an extra is missing.
                    int filesResId = intent.getIntExtra(
                            "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    filename = intent.getStringExtra(
                            "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                    // If an empty filename was supplied, don't save the
                    // expanded playlist.
                    boolean save = ("".equals(filename))
                            ? false
                            : intent.getBooleanExtra(
                                    "com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    }
                    else if (base != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the base playlist's id and title and copies
                            // its creator, info, annotation and image. The four arrays go to
                            // addTracks in the order files, titles, descriptions and track types,
                            // and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = base.creator;
                                expander.info = base.info;
                                expander.annotation = base.annotation;
                                expander.image = base.image;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives while the tracks are being built reaches the expander
                    // through expander.cancel in onStartCommand and is reported here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, and the
                            // broadcast carries the expanded playlist's id.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING, and then to SAVED or ERROR_SAVING.
                        if (save) {
                            // Saving after expanding was requested.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
                else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.SAVE".equals(action)) {
                // Whatever is in currentPlaylist is saved. When it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                p = currentPlaylist;
                filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            }
            else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
        return;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can stop a load or
        // expand already running on the worker thread. The cancelled flag stays set for the rest
        // of this instance's life. The intent is still passed to super, so it is queued and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
