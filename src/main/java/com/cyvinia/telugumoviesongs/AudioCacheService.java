/*
 * Runs as an Android service that keeps an in-memory map of audio cache entries keyed by source
 * URI, and hands work to other services: FileDownloader for downloads, AudioCacheSaver and
 * AudioCacheLoader for writing and reading the map. onCreate attaches a status listener to the map
 * and registers three receivers. onStartCommand turns incoming actions into calls on download,
 * saveCache, loadCache or deleteCachedFile. The receivers update the map or replace it, then
 * rebroadcast the results under AudioCache action names. savingFile, loadingFile, loadedFile and
 * pendingFile carry state between these calls: queueFile saves the loaded map first and loads the
 * queued file only when the save reply arrives.
 */
package com.cyvinia.telugumoviesongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cyvinia.telugumoviesongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements ProgressTracker {
    /**
     * Name of the file whose save is in flight, or "" when none; saver replies for any other name
     * are ignored. It is null until onCreate sets it.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, or "" when none; loader replies are matched
     * against it, and loadCache uses it to drop repeat requests.
     */
    private String loadingFile;
    /**
     * Name of the file the current map came from; "" means no map has been loaded, so queueFile
     * loads at once instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File to load once the current save reply arrives, or "" when nothing is waiting.
     */
    private String pendingFile = "";
    private boolean saving;
    private boolean loading;
    /**
     * In-process callback told of each status change after it has been broadcast; set through
     * setListener.
     */
    private StatusListener listener;
    /**
     * Typed as the interface but cast to AudioCacheMap when saved, so any value stored here has to
     * be an AudioCacheMap. The loader receiver swaps it for a freshly loaded map, and onDestroy
     * sets it to null.
     */
    private ProgressTracker cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();

    /**
     * Relays FileDownloader broadcasts. It acts only on URIs already present in the map, so
     * downloads this service does not track leave the map untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;

            if ("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI");
                // A null or empty URI, or one the map does not contain, is ignored and nothing is
                // rebroadcast.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
            // This starts a separate if rather than continuing with else; an action string can
            // match only one constant, so at most one branch runs either way.
            if ("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything that reacts to the
                    // status change already sees the entry as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // AUTOPLAY is passed through from the downloader so receivers of the
                    // DOWNLOADED broadcast know whether to start playback.
                    boolean autoplay = intent.getBooleanExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
                    // With a message, the error is forwarded with that message and the URI.
                    // Without one, the generic error broadcast goes out, and its FILE extra is
                    // empty, so receivers cannot tell which download failed.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FILE", fromUri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. All three outcomes, saved, cancelled and error, clear
     * the saving state and then start any pending load, so a queued file is loaded even when the
     * save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
                // Only a reply for the file this instance is saving counts; replies for other
                // names are dropped.
                if (fileName != null && fileName.equals(savingFile)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Example: loadedFile "a.dat" and queueFile("b.dat") set pendingFile to
                        // "b.dat" and save "a.dat"; the reply for "a.dat" arrives here and starts
                        // loading "b.dat". loadCache already clears pendingFile when it matches,
                        // so the next line only makes sure it is cleared.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A LOADED reply replaces the whole map with the one
     * carried in the intent and records where it came from.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The whole map is replaced, so entries changed since the last save are lost
                    // unless that save completed first. queueFile sees to this by saving before it
                    // loads.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.cyvinia.telugumoviesongs.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The replacement map gets the same relay as in onCreate, so status changes
                    // keep being broadcast and passed to the in-process listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String file, CacheState status) {
                            broadcastStatus(file, status);
                            if (listener != null) {
                                listener.onStatusChanged(file, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    // Loading state is cleared only after LOADED has been sent, so receivers of
                    // that broadcast can already read from the new map.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
                // Cancelled and failed loads leave the current map and loadedFile as they were.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the service's public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // EMPTY is compared by identity, so only that shared instance or a null value leads to a
        // fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change on the map is broadcast as STATUS_CHANGE first, then passed to the
        // in-process listener if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheState status) {
                broadcastStatus(file, status);
                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });
        // The null checks keep each receiver from being registered twice; onDestroy clears them
        // after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvinia.telugumoviesongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps do not reach it. Older versions have no such flag, so the two-argument form
     * is used there.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // All three receivers are unregistered before the final save. As a result, the saver's
        // reply to that save is not handled by this instance, and the pending-load chain does not
        // continue.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was reset just above, so saveCache's duplicate check does not block this
        // save. If no map was ever loaded, loadedFile is "" and nothing is saved.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every forwarding method sees a null map and returns its neutral default or
        // does nothing.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;

        // START only needs the service running; onCreate has already done the setup.
        if (action.equals("com.cyvinia.telugumoviesongs.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.cyvinia.telugumoviesongs.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to the default cache file name;
                // LOAD_CACHE does the same below.
                fileName = "com.cyvinia.telugumoviesongs_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.cyvinia.telugumoviesongs.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cyvinia.telugumoviesongs_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.cyvinia.telugumoviesongs.AudioCache.action.SET_ITEM")) {
            // No work for this action here
        } else if (action.equals("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvinia.telugumoviesongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
            // The result of download is discarded here; outcomes reach callers only through
            // broadcasts and status changes.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * The ProgressTracker methods from here to createPath forward to the current map. With no map
     * they return neutral values: an empty item, "", false or NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String file) {
        return cache != null ? cache.getItem(file) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Only one listener is kept; setting a new one replaces the old, and null turns it off.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    @Override
    public final void setItem(String file, int progress, CacheState status) {
        if (cache != null) {
            cache.setItem(file, progress, status);
        }
    }

    @Override
    public final void setStatus(String file, CacheState status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    @Override
    public final void setPath(String file, String path) {
        if (cache != null) {
            cache.setPath(file, path);
        }
    }

    @Override
    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(file, downloaded);
        }
    }

    /**
     * Returns true when a download was started or the file is already cached. It returns false
     * with no map, with a null or empty URI, or when CachePreferences reports the cache
     * unavailable; the status is left unchanged in that last case.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // The shortcut needs both a cached entry and its file on disk. For example, with overwrite
        // false and the file present, the status becomes READY, ALREADY_IN_CACHE is broadcast with
        // AUTOPLAY, and no download starts. If the entry is cached but the file is gone, a new
        // download starts.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            File cachedFile = new File(toPath);
            if (cachedFile.exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", fromUri);
                cachedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH", toPath);
                cachedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", autoplay);
                sendBroadcast(cachedIntent);
                return true;
            }
        }

        if (!CachePreferences.isCacheAvailable()) {
            return false;
        }

        // The status is set to QUEUED before the downloader is started, so listeners see it before
        // any DOWNLOADING broadcast. The result of mkdirs is not checked.
        cache.setStatus(fromUri, CacheState.QUEUED);
        File destinationDir = new File(cache.getCacheFolder());
        destinationDir.mkdirs();
        // A new path is created and stored on every download, replacing any earlier path for this
        // URI.
        String toPath = cache.createPath(fromUri);
        cache.setPath(fromUri, toPath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite; this method's own overwrite flag only
        // decides whether the cached-file shortcut is skipped.
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        // The downloader is told to accept audio and is given text/html as a type it should not
        // accept.
        intent.putStringArrayListExtra("com.cyvinia.telugumoviesongs.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        return true;
    }

    @Override
    public final boolean contains(String file) {
        return cache != null ? cache.contains(file) : false;
    }

    @Override
    public final boolean isCached(String file) {
        return cache != null ? cache.isCached(file) : false;
    }

    @Override
    public final CacheState getStatus(String file) {
        return cache != null ? cache.getStatus(file) : CacheState.NONE;
    }

    @Override
    public final String getPath(String file) {
        return cache != null ? cache.getPath(file) : "";
    }

    @Override
    public final String getName(String file) {
        return cache != null ? cache.getName(file) : "";
    }

    @Override
    public final String createPath(String file) {
        return cache != null ? cache.createPath(file) : "";
    }

    /**
     * Sends the current map to AudioCacheSaver under the given name. A request for the name
     * already being saved is dropped, so repeated saves of one file do not overlap. The reply
     * comes back through AudioCacheSaverReceiver.
     */
    private void saveCache(String file) {
        if (file == null || file.length() <= 0 || cache == null) {
            return;
        }
        // Only one save is tracked at a time: a request for a different name replaces savingFile,
        // so replies for the earlier name are then ignored.
        if (file != null && file.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", file);
        saving = true;
        savingFile = file;
        startService(intent);
    }

    /**
     * Asks AudioCacheLoader to read the named file. The map is replaced only when LOADED arrives,
     * so until then every call keeps using the old map. A request for the name already loading is
     * dropped.
     */
    final void loadCache(String file) {
        if (file == null || file.length() <= 0 || cache == null) {
            return;
        }
        if (file != null && file.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", file);
        loading = true;
        loadingFile = file;
        startService(intent);
        // If this load was the pending one, it is cleared so the save reply does not start it a
        // second time.
        if (file.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Makes the named file the next map to use. With nothing loaded, it loads at once. With a
     * different file loaded, it saves that file first and records this one as pending; saving the
     * file that is already loaded is not needed.
     */
    public final void queueFile(String file) {
        if (file.length() <= 0) {
            return;
        }
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(file);
        } else {
            // Queuing the loaded file again clears any pending file, so a load queued earlier is
            // dropped.
            if (!file.equals(loadedFile)) {
                pendingFile = file;
                saveCache(loadedFile);
            } else {
				/* No need for pending file since this is already loaded */
                pendingFile = "";
            }
        }
    }

    /**
     * Cancels only while the status is DOWNLOADING; a QUEUED entry is not cancelled here. The
     * status changes later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheState dlStatus = cache.getStatus(fromUri);
        if (dlStatus == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.cyvinia.telugumoviesongs.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the cache is available and the URI has a cached entry, even when the
     * path is empty or deletion is still running. The deletion result arrives later as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePreferences.isCacheAvailable() && cache.isCached(fromUri)) {
                final String filePath = cache.getPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File cachedFile = new File(filePath);

                    if (cachedFile.exists()) {
                        // On success the entry is marked not downloaded and READY, so a later
                        // download fetches the file again. On failure an ERROR broadcast carries a
                        // message built from the file path.
                        FileDeleter fDel = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheState.READY);
                                    Intent deletedIntent = new Intent();
                                    deletedIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.DELETED");
                                    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    deletedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", fromUri);
                                    deletedIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TO_PATH", filePath);
                                    sendBroadcast(deletedIntent);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE", errorMessage);
                                    errorIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FILE", fromUri);
                                    sendBroadcast(errorIntent);
                                }
                            }
                        });

                        fDel.execute(filePath);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The status is sent as its enum name, so receivers must compare against CacheState names.
     */
    final void broadcastStatus(String file, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.STATUS", status.name());
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Sent for both save and load cancellations with the same action, so receivers tell them apart
     * only by the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, unlike the download error broadcast, which
     * includes both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.telugumoviesongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.telugumoviesongs.extra.FILE", "");
        sendBroadcast(intent);
    }
}
