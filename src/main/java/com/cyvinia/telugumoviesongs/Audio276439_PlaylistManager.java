package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cyvinia.telugumoviesongs.Playlist.PlaylistExpander;
import com.cyvinia.telugumoviesongs.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * in a background thread and reports the results by broadcasts.
 */

public class Audio276439_PlaylistManager extends IntentService {

	/**
	 * Both getStatus and setStatus use this preferences file; PREF_STATUS holds a PlaylistStatus
	 * constant's name.
	 */
	private static final String SHARED_PREFS_PLAYLIST = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cyvinia.telugumoviesongs.Audio276439.PlaylistManager.broadcast.ERROR";

	/**
	 * Unlike the actions and broadcasts, these extra keys have no Audio276439 segment, so senders
	 * and receivers must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long PLAYLIST_EXPIRATION_MILLIS = 86400000L;

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/*
	 * Keeps the most recently loaded or expanded playlist, so it can still be
	 * retrieved after this service has stopped.
	 */
	private static Playlist loadedPlaylist;

	public Audio276439_PlaylistManager() {
		super("Audio276439_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(SHARED_PREFS_PLAYLIST, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				ps = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}

	/**
	 * Checks if the PlaylistManager is currently expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests if the PlaylistManager is currently in a state where the caller is
	 * advised to not modify the Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests if the PlaylistManager is currently in a state where the caller is
	 * advised to not update the Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Outside SAVING, a running read or write is flagged
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 h × 3600 s × 1000 ms.
				final long expireTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRATION_MILLIS);
				Playlist pl = null;

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					pl = loadPlaylist(filename, expireTime);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); // Allows a receiver to filter
						sendBroadcast(broadcastIntent);
					} else {
						// Broadcast new playlist loaded intent
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							// The status stays FRESH from loadPlaylist. The playlist is stored
							// before sendBroadcast, so a receiver calling getLoadedPlaylist gets
							// this one.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist in a static variable so it can be retrieved,
							// even if the service is stopped
							loadedPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works only on a playlist that was loaded or expanded earlier.
				// Otherwise ERROR_EXPANDING is broadcast with neither a filename nor an id.
				Playlist currentPlaylist = getLoadedPlaylist();
				if (currentPlaylist != null) {
					Playlist pl = null;
					final String playlistId = currentPlaylist.id;
					// Missing ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id it cannot find, and that exception is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean writePlaylistToStorage = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {

						Resources res = getResources();
						if (res != null) {

							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copying over the settings from the currently loaded playlist.
								expander.annotation = currentPlaylist.annotation;
								expander.info = currentPlaylist.info;
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;

								pl = expander.addTracks(files, titles, descrs, trackTypes).build();
							}
						}
					}

					// Cancellation takes priority over a null result when the status is chosen.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl == null && !cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {

						// EXPANDED is set before the optional save, which then moves the status to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast new playlist loaded intent
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist in a static variable so it can be retrieved, even if
							// the service is stopped
							loadedPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(broadcastIntent);
						}

						if (writePlaylistToStorage) {
							savePlaylist(pl, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist currently holds. A null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, while queued intents run one at a time on
			// the worker. Cancelling here is therefore what reaches the job already running. The
			// intent is still queued by super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long expireTime) {

		Playlist pl = null;
		storage = new PlaylistFile();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					// The file's age. For example, a timestamp written 2 h ago gives
					// 7200000 ms, which is within the 86400000 ms default, so the playlist is
					// FRESH.
					long age = now - storage.timestamp;
					// An expireTime of zero or less disables expiry. A negative age, where the
					// header timestamp is later than now, counts as STALE.
					if (expireTime <= 0 || (age >= 0 && age <= expireTime)) {
						pl = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {

		if (pl != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistFile(pl);
			if (storage == null) {
				return;
			}
			try {

				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename); // Allows the caller to filter on its own saved ones
				sendBroadcast(broadcast);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException. Only a
		// successful write returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {

		// Instance variable to allow state checks in a thread instance without making another call into the SharedPrefs
		this.status = newStatus;

		// Store playlist status in the shared preferences so other components can read it
		SharedPreferences prefs = null;
		prefs = getSharedPreferences(SHARED_PREFS_PLAYLIST, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so once this returns, getStatus called from other
				// components sees the new value.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Note this will broadcast the current status. So, if it was already reset, another value/state will be broadcasted other than what is expected.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when non-null, so receivers must allow for
		// their absence.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename); // Allows a receiver to filter on its own files
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
