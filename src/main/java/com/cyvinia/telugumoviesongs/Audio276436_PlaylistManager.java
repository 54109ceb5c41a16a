/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. It reports every step in
 * two ways: a status name committed to shared preferences, and broadcast intents. A load accepts a
 * playlist file only if its timestamp is within a maximum age. An expand builds a new playlist
 * from the current one plus four resource string arrays and can then save it. A save writes the
 * current playlist. The static currentPlaylist links the steps: load and expand replace it, while
 * expand and save read it, so a load or setCurrentPlaylist must come first.
 */
package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276436_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.ERROR";
	private static final String PREFERENCES_PLAYLIST_MANAGER = "com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS";
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written by cancel handling on the main thread while the worker
	 * thread reads them.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns a playlist only when the status becomes FRESH. Otherwise it returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the file was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis(); 
				playlistFile.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one with
				// no exception records ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// With the default one-day maximum of 86,400,000 ms, a file stamped 90,000,000
					// ms earlier is STALE. A timestamp in the future gives a negative age and is
					// STALE too, unless the maximum is non-positive.
					long ageMillisecs = currentTimeMillisecs - playlistFile.timestamp; 
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						p = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException takes the same path after its stack trace is printed.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps the error status and error broadcast below for failures
				// only.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Lets other components read the last status through any context without binding to the
	 * service. It returns UNKNOWN when nothing has been stored yet. A stored name must match a
	 * PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	public Audio276436_PlaylistManager() {
		super("Audio276436_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is already running. It flags the file and the expander, then stops the service. The
	 * cancel intent is still queued by super and matches no branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets this flag, so later intents handled by the same
				// instance also see the cancellation.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day. The product fits
				// in an int.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before broadcasting, so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = p;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status explains the failure: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p != null) {
					String playlistId = p.id;
					// All four ids must name string-array resources. The arrays go to addTracks in
					// files, titles, descriptions, track types order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts is reported here.
					// expandedPlaylist stays null, so the checks below send no second broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] tracktypes = res.getStringArray(trackTypesResId);
								// Metadata from the current playlist is copied onto the expander,
								// so the built playlist keeps it.
								playlistExpander.creator = p.creator;
								playlistExpander.info = p.info;
								playlistExpander.annotation = p.annotation;
								playlistExpander.image = p.image; 
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					// Decides the result: a cancelled expander gives CANCELLED_EXPANDING, a
					// missing result without cancellation gives ERROR_EXPANDING, and a built
					// playlist becomes current and is announced by id.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist == null && !cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(i);
							}
							// Saving comes after the EXPANDED broadcast. Its own SAVING, SAVED or
							// ERROR_SAVING status then overwrites EXPANDED.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid. This call
				// marks the request as started even when they are not.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	/**
	 * Updates the in-memory status and commits it synchronously, so getStatus callers see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, s.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status extra is read from the field, so setStatus must be called before this for the
	 * broadcast to carry the current outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	/**
	 * A save in progress is left to finish. A pending or running file load is marked cancelled and
	 * a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
}
