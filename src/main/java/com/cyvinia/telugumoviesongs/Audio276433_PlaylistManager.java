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
 * Runs playlist load, expand and save requests on the IntentService worker thread and
 * reports the results through broadcasts. The current status is also kept in
 * SharedPreferences so that other components can read it.
 */

public class Audio276433_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of this service and read through the static accessors; apart from
	 * setCurrentPlaylist, only a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader; 
	private volatile Playlist.PlaylistExpander playlistExpander; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. On
	 * cancel the status is left unchanged, which is normally LOADING; a failure records
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {				
				// Taken before the load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled()) {
					// Cancelled: no playlist is returned.
				} else if (playlistLoader.isFailed()) {
					// Nothing usable was loaded: no playlist is returned.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistLoader.timestamp;

					// A maxAgeMillis of 0 or less turns the age check off. A negative age, meaning
					// a timestamp in the future, also counts as stale. With the default of
					// 86400000 ms, a file saved 25 hours earlier is STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;

		// Read it from SharedPreferences, since the caller may be another component without
		// access to this service instance.
		SharedPreferences settings = wrapper.getSharedPreferences(
			"com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager", Context.MODE_PRIVATE
		);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				tempStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return tempStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Success ends as SAVED with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast to the UI that we saved successfully
					Intent intent = new Intent();
					intent.setAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is visible to getStatus before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save it to SharedPreferences so that other components can read it.
		SharedPreferences settings = getSharedPreferences(
			"com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager", Context.MODE_PRIVATE
		);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// The method to use when sending a broadcast to the UI listeners that we had an error.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status the caller last set, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, so any component can call them, and they show the
	 * last value written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio276433_PlaylistManager() {
		super("Audio276433_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any command that is running; a running save is left to finish.
		if (!(status == PlaylistStatus.SAVING)) {
			if (playlistLoader != null) {
				if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so it is briefly reported even
				// for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(
					"com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L
				);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancel signal overrides a loaded playlist, which is then dropped. The
					// loader and expander fields outlive a single request, so one cancelled
					// earlier on this instance also counts here.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || 
							((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast to the UI that we have loaded data successfully
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, ERROR_LOADING or STALE.
						broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the playlist loaded earlier. If none is loaded, the request ends as
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean save = false;

				if (playlist != null) {
					playlistId = playlist.id;

					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. Saving can then be requested without a
					// name, and savePlaylist reports ERROR_SAVING.
					if (!("".equals(filename))) {
						save = intent.getBooleanExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filesString = resources.getStringArray(filesResId);
								String[] titlesString = resources.getStringArray(titlesResId);
								String[] descriptionsString = resources.getStringArray(descriptionsResId);
								String[] trackTypesString = resources.getStringArray(trackTypesResId);

								playlistExpander.info = playlist.info;
								playlistExpander.image = playlist.image;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.creator = playlist.creator;

								// Runs the expansion synchronously on this worker thread.
								expandedPlaylist = playlistExpander.addTracks(
									filesString, titlesString, descriptionsString, trackTypesString
								).build();
							}
						}
					}

					// Checked after expansion, so a CANCEL that arrives mid-expand discards even a
					// finished result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Broadcast to the UI that we expanded successfully
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so listeners see EXPANDED first and
						// then SAVED or an ERROR_SAVING error.
						if (save) {
							// Synchronous call; run now serially in the currently running thread.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on a valid request. With no current playlist it
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME"));
			} else if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand.
			}
		}
	}

	// Cancel requests are acted on here, before they reach the worker thread, so that
	// running work can be stopped.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread, so it reaches a loader or expander that onHandleIntent
			// is still running. The CANCEL intent is still queued and does nothing when handled.
			if ("com.cyvinia.telugumoviesongs.Audio276433.PlaylistManager.action.CANCEL".equals(action)) {
				// Mark the service as cancelled and stop any running loader or expander.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service also drops queued requests that have not started.
				stopSelf();
			}
		}

		// We need this in order to actually call onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
