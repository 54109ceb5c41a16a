package com.cyvinia.telugumoviesongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * To monitor what this service is doing, respond to the broadcasts it sends.
 * Task statuses are persisted. Here is the complete list:
 * <p><ul>
 * <li>Status names used for persisting task statuses.
 * These are also sent in broadcasts for failed tasks.</li>
 * <li>LOADING - task is running or task was stopped while running</li>
 * <li>EXPANDING - task is running or task was stopped while running</li>
 * <li>FRESH - task completed successfully</li>
 * <li>STALE - task failed - Playlist on storage is stale</li>
 * <li>NOT_FOUND - task failed - Playlist not found on storage</li>
 * <li>ERROR_LOADING - task failed - an exception occurred or the loader failed while loading</li>
 * <li>EXPANDED - task completed successfully</li>
 * <li>ERROR_EXPANDING - task failed</li>
 * <li>SAVING - operation is running or operation was stopped while running</li>
 * <li>SAVED - operation completed successfully</li>
 * <li>ERROR_SAVING - operation failed</li>
 * <li>CANCELLED_LOADING - task was stopped while loading</li>
 * <li>CANCELLED_EXPANDING - task was stopped while expanding</li>
 * <li>UNKNOWN - no status has been saved</li>
 * <li>Methods you'll use
 *    <ul>
 *       <li>readStatus()</li>
 *       <li>isExpanding()</li>
 *       <li>isLoadingOrExpanding()</li>
 *       <li>isSavingOrExpanding()</li>
 *       <li>getCurrentPlaylist()</li>
 *    </ul>
 * </li>
 **/
public class Audio276441_PlaylistManager extends IntentService {

    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, so they are volatile to make those writes visible.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // The currently loaded or expanded Playlist
    private static Playlist currentPlaylist;
    /**
     * currentPlaylist is static, so it is shared by all instances and outlives the service between
     * intents.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Constructor
     */
    public Audio276441_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio276441_PlaylistManager");
    }

    /**
     * Load a playlist from storage.
     * <p><p>This method checks timestamps and returns null if a playlist on storage exists
     * but is stale, i.e., it's timestamp is older than maxAgeMillis.
     *
     * @param filename name of the file to load the playlist from
     * @param maxAgeMillis maximum age in milliseconds from current time for successfully
     *                     loaded playlist. Pass value less than or equal to zero to
     *                     disable timestamp checking and make stale playlists valid.
     * @return  Loaded Playlist or null
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Take a snapshot of current time
                long now = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, filename);

                // Skip the playlist if loading was cancelled or failed
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled load returns null without setting a status, so the status stays
                    // whatever the caller set (LOADING from onHandleIntent); a failed one records
                    // ERROR_LOADING.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                long timeStamp = loader.timestamp;
                // Example: with maxAgeMillis = AlarmManager.INTERVAL_DAY (86,400,000) and a file
                // stamped 25 hours ago, the delta is 90,000,000, which is too old, so the result
                // is STALE and null. A negative delta means a timestamp in the future, which is
                // also treated as stale.
                long deltaTimeMillis = now - timeStamp;

                // If the time delta is invalid or too large, don't return the playlist
                if (maxAgeMillis > 0 &&
                    (deltaTimeMillis < 0 || deltaTimeMillis > maxAgeMillis )) {
                    setStatus(PlaylistStatus.STALE);
                }

                // ...else it's fresh (good) or timestamp checking is disabled
                else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Read the persisted task status.
     *
     * @param context whose shared preferences hold the status
     * @return saved status or UNKNOWN if no status was saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match the ones setStatus() writes.
        SharedPreferences preferences = context.getSharedPreferences("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager", MODE_PRIVATE);

        // If status was saved then ...
        if (preferences != null && preferences.contains("STATUS")) {
            // ...retrieve it
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Save a playlist to storage.
     *
     * @param playlist to save
     * @param filename name of file to save playlist into
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save to storage using the file name

            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    //Broadcasts PLAYLIST_SAVED with filename extra
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // Returning here keeps a successful save from reaching the error path below.
                    // An IOException from save() falls through to it.
                    return;
                } catch (IOException e) { e.printStackTrace(); }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case the broadcast has no FILENAME extra.
        broadcastError(filename, null);
    }

    /**
     * Set task status and save it
     *
     * @param status status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError() reads it. Every error path therefore
        // calls setStatus() before broadcastError().
        this.status = status;
        // Save the status in case the service gets killed
        SharedPreferences preferences = getSharedPreferences("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is on storage before the next step,
                // even if the process is killed later.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status.
     *
     * @param filename file name to add as extra, or null
     * @param playlistId playlist id to add as extra, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    //
    // Status checking
    //

    /**
     * Is the task currently in the process of expanding a Playlist?
     *
     * @param context about which we are inquiring
     * @return true if in the process of expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the task currently in the process of loading or expanding a Playlist?
     *
     * @param context about which we are inquiring
     * @return true if in the process of loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the task currently in the process of saving or expanding a Playlist?
     *
     * @param context about which we are inquiring
     * @return true if in the process of saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            // If we're not in the middle of saving then ...
            if (status != PlaylistStatus.SAVING) {
                // ... we can stop doing whatever we're doing
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //
            // Load
            //

            if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Retrieve file path name from extra
                final String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                // If no maximum age is given, the default is one day. Passing zero or less
                // disables the staleness check.
                final long maxAgeMillis = intent.getLongExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                // Load the playlist
                if (filename == null || "".equals(filename)) {
                    // ...broadcast failure
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If we were not cancelled...
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // ...then process the successfully loaded playlist
                        if (playlist != null) {
                            // Broadcast PLAYLIST_LOADED with file path name as extra
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set current playlist and broadcast file name
                            currentPlaylist = playlist;

                            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Otherwise this is an error case--the playlist will be null
                        // Broadcast PLAYLIST_NOT_LOADED with filename and status as extras
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why loading failed: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                // ...else we were cancelled while loading
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }

            //
            // Expand
            //

            else if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the current playlist
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                // Expand if playlist isn't null and if fails, broadcast error
                if (playlist != null) {
                    // The id is captured before expansion, so error broadcasts still carry it
                    // after playlist has been set to null.
                    playlistId = playlist.id;
                    // Retrieve array resource ids and fileName for saving from extras
                    int filesResourceId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");

                    // Only an empty filename is excluded here. A null filename still sets save,
                    // and savePlaylist() then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Load the string array resources and expand the playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {

                        Resources resources = getResources();
                        String[] filePaths = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                filePaths = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.info = playlist.info;
                                expander.creator = playlist.creator;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;

                                playlist = expander.
                                        addTracks(filePaths, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // If we were cancelled while expanding, broadcast error
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Otherwise handle failure or success
                    else if (playlist != null) {
                        // If expand succeeded, broadcast PLAYLIST_EXPANDED with playlist id extra
                        // If flag is set, save the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Set current playlist and broadcast playlist id
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Otherwise broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            //
            // Save
            //

            else if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist() sets SAVING again itself. Setting it here also marks the status
                // when the arguments are rejected before any save begins.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();

                final String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }

            //
            // Cancel (handled in onStartCommand)
            //

            else if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel outside the intent service request queue
        if (intent != null) {
            // IntentService runs queued intents one at a time on a worker thread, so a CANCEL sent
            // to onHandleIntent would only run after the task it is meant to stop. It is handled
            // here on the main thread instead, and the cancel flags are set before stopSelf().
            final String action = intent.getAction();

            if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued. onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
