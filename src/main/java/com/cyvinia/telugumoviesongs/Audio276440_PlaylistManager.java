/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast carrying the filename or
 * playlist id. The current playlist lives in a static field, so a load or expand result stays
 * readable by other code, and a later expand or save works on it. Progress is kept both in the
 * volatile status field and in private shared preferences under STATUS, which the static
 * isLoading, isSaving and isExpanding queries read from any context. A CANCEL action is handled in
 * onStartCommand on the main thread: it sets the cancelled flag and stops the running file or
 * expander task, and the worker checks for that after each step.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio276440_PlaylistManager extends IntentService {

    public Audio276440_PlaylistManager(){
        super("Audio276440_PlaylistManager");
    }

    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so each
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The task of the current request, kept so that onStartCommand and onDestroy can cancel it
     * from the main thread; once set to true, cancelled is not reset in this service instance.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled; // TODO: change to enum

    /**
     * Static, so it outlives a service instance: an EXPAND or SAVE handled by a later run of the
     * service still sees the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;


    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored name goes through valueOf,
     * which throws IllegalArgumentException for a string that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")){
            playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        // EXPANDING counts as loading here and as saving in isSaving, so both queries are true
        // during an expand.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null){
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null){
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status name goes into the broadcast so receivers can tell which failure
     * happened, for example ERROR_LOADING, CANCELLED_LOADING or ERROR_SAVING; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null){
            broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null){
            broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while a worker request
     * is still running rather than waiting behind it; the intent is still passed on and later
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.CANCEL".equals(intent.getAction())){
                cancelled = true;

                if (fileTask != null){
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expandTask != null){
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        // A save in progress is allowed to finish; only a load that is pending or running is
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())){
            fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())){
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same PlaylistManager, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent){
        if (intent != null){
            final String action = intent.getAction();
            if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.LOAD".equals(action)){
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                final long maxAge = intent.getLongExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING, and no file task is
                // created.
                if (filename != null && !"".equals(filename)){
                    playlist = loadPlaylist(filename, maxAge);
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load returns, because onStartCommand may have set the flag or
                // cancelled a task while loadPlaylist was running.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null){
                    if (playlist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on success and before the broadcast
                        // goes out, so a receiver calling getCurrentPlaylist gets the new
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }else{
                    // A null playlist means the file was missing, stale or unreadable; this
                    // broadcast carries the status loadPlaylist set (NOT_FOUND, STALE or
                    // ERROR_LOADING) so receivers can tell which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }else if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist id is captured early so that every later error broadcast for this
                // expand can name the playlist.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                // Each resource id stays 0 when its extra is absent; getStringArray throws
                // Resources.NotFoundException for an id that names no resource.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null){
                    playlistId = playlist.id;

                    filesResId =
                            intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId =
                            intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId =
                            intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId =
                            intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test; if the save flag is set, savePlaylist
                    // then reports ERROR_SAVING for it.
                    if (!"".equals(filename)){
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                }

                if (playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // a cancelled request is reported and not expanded
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                }else{
                    Resources res = getResources();
                    if (res != null){
                        // expandTask is assigned before the slow work starts, so a CANCEL arriving
                        // during addTracks can call cancel on it; metadata is copied from the
                        // current playlist before the tracks are added, and build returns the
                        // playlist that replaces it.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expandTask != null){
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expandTask.annotation = playlist.annotation;
                            expandTask.info = playlist.info;
                            expandTask.creator = playlist.creator;
                            expandTask.image = playlist.image;

                            playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }else{
                            playlist = null;
                        }
                    }else{
                        playlist = null;
                    }
                }

                // A cancelled expander takes priority over any result; a null playlist with
                // cancelled set has already been reported above, so the !cancelled test prevents a
                // second error broadcast.
                if ((expandTask != null && expandTask.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }else if (playlist == null && !cancelled){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }else if (playlist != null){
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers hear about the
                    // expanded playlist first and then get PLAYLIST_SAVED or an ERROR broadcast.
                    if (saveAfterExpanding){
                        savePlaylist(playlist, filename);
                    }
                }
            }else if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.SAVE".equals(action)){
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this request is processed, which
                // includes the result of a LOAD or EXPAND queued ahead of it.
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }else if ("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.action.CANCEL".equals(action)){
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; every other path returns null and
     * leaves the reason in status. The clock is read before loading, so the time the load takes is
     * not added to the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null){
            try{
                final long currentTime = System.currentTimeMillis();
                fileTask.load(this, filename);

                // A cancelled load returns null without changing the status; a failed one
                // records ERROR_LOADING.
                if (fileTask.isCancelled() || fileTask.isFailed()){
                    if (fileTask.isFailed()){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = currentTime - fileTask.timestamp;

                // set status to STALE
                if (maxAge > 0 && (age < 0 || age > maxAge)){
                    setStatus(PlaylistStatus.STALE);
                }else{
                    playlist = fileTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }

            }catch (FileNotFoundException fnfe){
                // FileNotFoundException is a subclass of IOException, so this handler has to come
                // first for NOT_FOUND to be reported apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or
     * empty filename, or an IOException all fall through to the ERROR_SAVING status and error
     * broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)){
            // nothing to save; reported as an error below
        }else{
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileTask with the save task; onDestroy leaves this task running while
            // status is SAVING.
            fileTask = new Playlist.PlaylistFile(playlist);

            if (fileTask != null){
                try{
                    fileTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276440.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                    // Returning here skips the shared error path below.
                    return;

                }catch (IOException ioe){
                    ioe.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
