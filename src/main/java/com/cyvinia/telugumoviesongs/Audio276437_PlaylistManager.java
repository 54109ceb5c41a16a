/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a broadcast. A playlist that loads or
 * expands successfully goes into a static field, and later EXPAND and SAVE requests read that
 * field, so they depend on an earlier LOAD, EXPAND or setCurrentPlaylist in the same process.
 * Status changes are written by updateStatus to a private preferences file under "STATUS", so the
 * static helpers can check progress from any context without binding to the service. A CANCEL
 * intent is caught in onStartCommand on the main thread, which sets a flag, cancels the active
 * file or expander while it runs, and stops the service.
 */
package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276437_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for the life of the process; replaced only by a
     * successful uncancelled LOAD, a successful EXPAND, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Holds the last value passed to updateStatus; broadcastError reports it and onDestroy reads
     * it on the main thread to spare a running save, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, and never cleared, so the main thread can mark the active
     * one cancelled from onDestroy or onStartCommand.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Set by each EXPAND and never cleared, so a later LOAD still checks whether this expander was
     * cancelled.
     */
    private volatile Playlist.PlaylistExpander builder;
    
    /**
     * Set only by a CANCEL intent and never reset within this instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // This name equals PACKAGE_ROOT + ".PlaylistManager" in updateStatus, so reads and writes
        // use the same preferences file.
        SharedPreferences sp = context.getSharedPreferences("com.cyvinia.telugumoviesongs.Audio276437.PlaylistManager", MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the committed value again, so it shows whatever updateStatus last wrote,
     * even from another instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio276437_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio276437_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns null unless the file loads and is young enough. A maxLoadAge of zero
     * or less turns off the age check. A negative age (modified time in the future) counts as
     * STALE. With the default 86,400,000 ms, a file modified 25 hours ago is STALE. A cancelled
     * load leaves the status unchanged; a failed one records ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAge) {
        Playlist playlist = null;
        // Assigned before load starts so a CANCEL or onDestroy on the main thread can mark this
        // file cancelled while it loads.
        store = new Playlist.PlaylistFile();
        
        if (store != null) {
            try {
                // Read before the load, so the age is measured from when the request began and
                // load time is not counted against it.
                long now = System.currentTimeMillis();
                
                store.load(this, filename);
                // A cancelled load records no status here; the caller sees store.isCancelled() and
                // records CANCELLED_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    if ((maxLoadAge <= 0) || ((age >= 0) && (age <= maxLoadAge))) {
                        playlist = store.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // With a null result the caller sends PLAYLIST_NOT_LOADED carrying this NOT_FOUND
                // status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an ERROR broadcast
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is recorded before the new store replaces the old one, so onDestroy sees SAVING
        // and leaves this save running.
        updateStatus(PlaylistStatus.SAVING);
        
        store = new Playlist.PlaylistFile(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                // commit writes synchronously, so a receiver of PLAYLIST_SAVED that calls
                // readStatus already sees SAVED.
                updateStatus(PlaylistStatus.SAVED);
                final String PACKAGE_ROOT = "com.cyvinia.telugumoviesongs.Audio276437";
                Intent broadcast = new Intent();
                // Action names use PACKAGE_ROOT, but extra keys lack the "Audio276437" part;
                // receivers must match each string exactly as written.
                broadcast.setAction(PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set before the preference write, so a following broadcastError reports this
        // new status.
        status = newStatus;
        final String PACKAGE_ROOT = "com.cyvinia.telugumoviesongs.Audio276437";
        SharedPreferences sp = getSharedPreferences(PACKAGE_ROOT + ".PlaylistManager", MODE_PRIVATE);
        if (sp != null){
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit blocks until the value is written, so readStatus sees it as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final String PACKAGE_ROOT = "com.cyvinia.telugumoviesongs.Audio276437";
        Intent broadcast = new Intent();
        broadcast.setAction(PACKAGE_ROOT + ".PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the store.
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String PACKAGE_ROOT = "com.cyvinia.telugumoviesongs.Audio276437";
            // Actions are matched exactly; an intent with any other action, or no action, does
            // nothing.
            if ((PACKAGE_ROOT + ".PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is recorded before the filename is checked, so a missing filename goes
                // LOADING then ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is
                // computed as int and fits below 2^31.
                final long maxLoadAge = intent.getLongExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxLoadAge);
                    // A cancel, a cancelled load, or a cancelled expander from an earlier EXPAND
                    // sends this to the CANCELLED_LOADING branch, and any loaded result is
                    // dropped.
                    if (!cancelled && ((store == null) || !store.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only this path replaces the current playlist on LOAD; a
                                // not-loaded result keeps the previous one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is null or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((PACKAGE_ROOT + ".PlaylistManager.action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND needs a current playlist from an earlier LOAD or EXPAND. Its id, title,
                // annotation, info, creator and image are copied to the expander.
                Playlist pattern = getCurrentPlaylist();
                if (pattern != null) {
                    Playlist playlist = null;
                    final String patternId = pattern.id;
                    // Each resource id defaults to 0 when its extra is absent; 0 names no
                    // resource, so getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test because "".equals(null) is
                    // false; with SAVE_AFTER_EXPANDING true, savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel seen before building skips the expander entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pattern.id);
                    }
                    else if (pattern != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before addTracks runs, so a CANCEL arriving
                            // mid-build can cancel this expander.
                            builder = new Playlist.PlaylistExpander(pattern.id, pattern.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.annotation = pattern.annotation;
                                builder.info = pattern.info;
                                builder.creator = pattern.creator;
                                builder.image = pattern.image;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so an expander cancelled mid-build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((builder != null) && builder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, patternId);
                    }
                    else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes it; the broadcast carries its id, not a filename.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, patternId);
                    }
                }
                else {
                    // No current playlist exists, so the error carries neither filename nor
                    // playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PACKAGE_ROOT + ".PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist records SAVING again, or ERROR_SAVING when the current playlist is
                // null or the filename is empty.
                updateStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds, set by LOAD, EXPAND or
                // setCurrentPlaylist.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ((PACKAGE_ROOT + ".PlaylistManager.action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Cancel is seen here, before the intent queue, so running work can be stopped
        if (startIntent != null) {
            final String PACKAGE_ROOT = "com.cyvinia.telugumoviesongs.Audio276437";
            final String action = startIntent.getAction();
            if ((PACKAGE_ROOT + ".PlaylistManager.action.CANCEL").equals(action)) {
                // These writes run on the main thread while the worker may be inside load or
                // build, which is why the fields are volatile.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, then ignored by
                // onHandleIntent.
                stopSelf();
            }
        }
        
        // super queues every intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
