/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast intent. Each step's PlaylistStatus is written to
 * private shared preferences so other components can query it through the static helpers. LOAD
 * reads a PlaylistFile, rejects it if too old and stores the result in the static currentPlaylist.
 * EXPAND builds a fuller playlist from currentPlaylist plus four string-array resources, then can
 * save it. SAVE writes currentPlaylist. A CANCEL intent is handled on the main thread in
 * onStartCommand by flagging the in-flight job, which the worker checks after loading or
 * expanding.
 */
package com.cyvinia.telugumoviesongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cyvinia.telugumoviesongs.Playlist.PlaylistExpander;
import com.cyvinia.telugumoviesongs.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276429_PlaylistManager extends IntentService {
	/**
	 * Equals 86,400,000 ms and is the max age LOAD uses when the intent carries no MAX_AGE extra.
	 */
	public static final int DURATION_24_HOURS_MILLISECS = (24 * 60 * 60 * 1000);

	/**
	 * Also names the shared preferences file that holds the "STATUS" key read by getStatus and
	 * written by setStatus.
	 */
	private static final String PLAYLIST_MANAGER_NAME = 
		"com.cyvinia.telugumoviesongs.Audio276429.PlaylistManager";
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".action";
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_NAME + ".broadcast";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = 
		"com.cyvinia.telugumoviesongs.PlaylistManager.extra";

	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + ".LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + ".EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + ".SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + ".CANCEL";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = 
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = 
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = 
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = 
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = 
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR";

	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here sets it back to false, so after one CANCEL, later LOAD and EXPAND requests
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean mCancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts take their STATUS
	 * extra from it.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * mStorage and mExpander hold the job in flight so onStartCommand and onDestroy can flag it
	 * from the main thread.
	 */
	private volatile PlaylistFile mStorage;
	private volatile PlaylistExpander mExpander;
	
	/**
	 * Process-wide and not persisted: LOAD and EXPAND replace it, SAVE and EXPAND read it, and
	 * receivers read it through getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. The stored string always comes from setStatus via
	 * name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return current;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio276429_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio276429_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
		
	@Override
	public void onDestroy() {
		// A job still pending or running is flagged cancelled, except while saving, so a file
		// write in progress is not marked cancelled when the service stops.
		if (mStatus != PlaylistStatus.SAVING && mStorage != null) {
			if (mStorage.isPending() || mStorage.isRunning()) {
				mStorage.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning()) {
				mExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with an earlier request.
		if (intent != null
				&& PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			
			if (mStorage != null) {
				mStorage.state = PlaylistFile.FileState.CANCELLED;
			}
			
			if (mExpander != null) {
				mExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed to super and queued; it reaches onHandleIntent later
		// and does nothing there.
		return super.onStartCommand(intent, flags, startid);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			final long maxAgeMillis = 
				intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DURATION_24_HOURS_MILLISECS);
			
			// With a null filename, the error broadcast carries only the ERROR_LOADING status and
			// no FILENAME extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist loadedPlaylist = null;
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked before the result, so a load that finished but was
				// flagged meanwhile reports CANCELLED_LOADING through the error broadcast, not
				// PLAYLIST_LOADED.
				if (mCancelled || (mStorage != null && mStorage.isCancelled())
						|| (mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (loadedPlaylist != null) {
						if ((loadedPlaylist != null)) {
							Intent newIntent = new Intent();
							newIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before sending, so a receiver of PLAYLIST_LOADED already sees
							// the new playlist.
							currentPlaylist = loadedPlaylist;
	
							newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							
							sendBroadcast(newIntent);
						}
					}
					else {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, mStatus.name());
						newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						
						sendBroadcast(newIntent);
					}
				}
			}
		}
		else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expands whatever currentPlaylist holds, usually set by an earlier LOAD; because
			// requests run in order, a LOAD queued before this EXPAND has already finished.
			final Playlist collapsedPlaylist = currentPlaylist;
			
			if (collapsedPlaylist != null) {
				String playlistId = collapsedPlaylist.id;
						
				// All four resource ids must be supplied: with the default 0, the getStringArray
				// calls below throw Resources.NotFoundException, which nothing here catches.
				final int filesResId = 
					intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
	
				final int titlesResId = 
					intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
	
				final int descriptionsResId = 
					intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
	
				final int trackTypesResId = 
					intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = 
					intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
	
				// Only an empty filename blocks saving here. A null filename passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean shouldSaveAfterExpanding =
					(! "".equals(filename)) &&
					intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist expandedPlaylist = null;
				
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylist.id);
				}
				else {
					// Load the track string arrays from the app resources.
					
					if (collapsedPlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The expander takes the collapsed playlist's id and title, and its
							// image, creator, annotation and info are copied below, so the
							// expanded playlist keeps that metadata.
							mExpander = new PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
							
							if (mExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
								mExpander.image = collapsedPlaylist.image;
								mExpander.creator = collapsedPlaylist.creator;
								mExpander.annotation = collapsedPlaylist.annotation;
								mExpander.info = collapsedPlaylist.info;
								
								// adds the tracks from the resource arrays and builds the expanded playlist
								expandedPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation wins even if build() returned a playlist, which is then dropped.
				// The !mCancelled test keeps a request already reported as cancelled above from
				// also sending ERROR_EXPANDING.
				if (mExpander != null && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist == null && !mCancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if ((expandedPlaylist != null)) {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Set before the broadcast so receivers of PLAYLIST_EXPANDED can read the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						
						newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						sendBroadcast(newIntent);
					}

					if (shouldSaveAfterExpanding) {
						// Runs on this same worker thread after the EXPANDED broadcast, so the
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else {
				// There is no current playlist to expand, so the error broadcast carries neither a
				// filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist itself handles a null playlist or a missing filename by reporting
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
		}
		else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand() while the service is still running.
		}
	}

	/**
	 * Returns a playlist only when the file is read and fresh (status FRESH). Otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING unchanged if the load
	 * was cancelled; the caller reads mStatus to tell which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		mStorage = new PlaylistFile();
		
		if (mStorage != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				
				mStorage.load(this, filename);
				
				if (mStorage.isCancelled() || mStorage.isFailed()) {
					// cancelled or stopped, nothing to read
					if (mStorage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long age = now - mStorage.timestamp;
					
					// A maxAgeMillis of 0 or less turns the age check off. For example, with the
					// 86,400,000 ms default and a file saved 25 hours ago, age is 90,000,000,
					// which is over the limit, so the file is STALE. A timestamp later than now
					// gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = mStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
		// tail below.
		if (playlist != null && filename != null && ! "" .equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	
			// Replacing mStorage while status is SAVING means onDestroy leaves this write
			// unflagged.
			mStorage = new PlaylistFile(playlist);
			
			if (mStorage == null) {
				return;
			}
			
			try {
				mStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error tail; an IOException falls through to it.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast sent after
	 * this call, and getStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from mStatus, so each caller sets the status before calling; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, mStatus.name());

		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}
}
