/*
 * Runs one screen of an audio player: it lists a playlist in a RecyclerView, drives playback
 * through a bound AudioService, and offers per-track actions such as ringtone setting, sharing,
 * track info and cache downloads. The playlist is either built from the four Audio276438 resource
 * arrays in onCreate, or comes from Audio276438_PlaylistManager. The activity starts that manager
 * with LOAD, EXPAND and SAVE intents, hands the list over through its static
 * setPlaylist/getPlaylist, and hears back by broadcast. The playlist object is shared with the
 * service: on binding or when a new list arrives, the activity either adopts the service's
 * matching instance or hands its own over. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters, so service-driven UI updates only happen between
 * those calls.
 */
package com.cyvinia.telugumoviesongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so list rows route back into playTrack and onContextItemSelected.
 */
public class Audio276438 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper();

	/**
	 * Stays -1 until onCreate resolves it through AppInfo.getDefaultLabelRes; the share actions
	 * then use it to build a fallback text when a track gives nothing to share.
	 */
	int defaultNameRes = -1;
	private int toolbarColor;
	/**
	 * Pending "set as" request: the request code (1 ringtone, 2 notification, 3 alarm) and track
	 * index survive the permission dialog and the write-settings screen. A value of -1 in either
	 * field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playerMode = PlaybackSource.STREAM;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found, and saved and
	 * restored with the instance state.
	 */
	private String statusText;
	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Set when audioConnection connects and cleared only in onDestroy; most methods check it for
	 * null because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Track whose info is being fetched for dialog 3; it is saved as a parcelable so a restarted
	 * activity knows a lookup was in progress.
	 */
	AudioItem trackInfoItem;
	private boolean serviceBound;

	private AudioCacheService cacheService;
	private ProgressTracker cacheStore;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Both start as the same value and are recomputed by applyColors from the toolbar theme or the
	 * swatch text color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset into trackInfoScrollY.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoLoader trackInfoTask;
	/**
	 * Volatile, so a value written on another thread is seen here. isNewHtml compares a uri
	 * against it, and a live stream whose uri equals it opens dialog 2 without a metadata fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports the resource arrays need expanding; only then does
	 * onStop save the list and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts track 0; onCreate clears it.
	 */
	private boolean refreshPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action exists only after onCreateOptionsMenu. startProgressWhenReady records a
	 * refresh animation asked for earlier, and needRefreshAction decides whether the refresh item
	 * stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound = false;
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true the share item is forced to show as an action with its own icon; otherwise it is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * True while dialog 2 is open; OK or cancel clears it, and it is saved so a recreated activity
	 * shows the dialog contents again.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's list; onServiceConnected can swap in the service's own instance when the two
	 * match, after which changes to one are changes to the other.
	 */
	private Playlist playlist;

	/**
	 * Views are looked up lazily and cached; onStop nulls trackTitle and seekBar so they are
	 * fetched again, and playTrack nulls trackTitle so the next updateSeekBar rewrites the title.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;

	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as those in
	 * showTrackInfo and onPrepareDialog, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Receives the AudioService instance; also re-syncs the UI and the shared playlist each time
	 * the bind completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Runs before the playlist sync, so the seek bar reflects whatever the service was
			// already doing.
			updateSeekBar();
			// A paused player makes the current time blink, the same as a Paused broadcast does.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				// Ensure playlist is in sync.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this list, starts from index 0 and does not
				// autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance and points the adapter at it, so the rows show the
					// service's current track and state.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending refresh could not start playback before the service existed, so it
				// starts track 0 here and clears the flag.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Icons come from the stored preferences, not from the service's list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Gives access to AudioCacheService; on connection it queues the Audio276438_cache.dat file
	 * with the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio276438_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping cacheStore here means no stale store outlives the service connection.
			cacheStore = null;
		}
	};

	/**
	 * Each tick flips timeCurrent's visibility: starting from blinkVisible false, the first tick
	 * hides the text and the next shows it again. It is started while paused and stopped on
	 * Preparing, Stopped, Playing and in onDestroy.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time once, then reposts itself every 1000 ms only while the
	 * service is playing, so pausing or stopping ends the chain. A position of -1 from the service
	 * means no valid position and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					boolean validPosition = false;
					int millis = audioService.getPosition();

					if (millis != -1) {
						validPosition = true;
					}
					if (validPosition) {
						seekBar.setProgress(millis);
						setTimeCurrent(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(millis);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. Title "T" with author "A" and album "B" gives "T (A, B)";
	 * with only a date "D" it gives "T (D)". A shareable uri is appended after a space. With no
	 * title the uri is used, or an empty string, returned as it is. Any other result goes through
	 * the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String title;

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				final String author = item.artist;
				final String album = item.album;
				final String date = item.year;
				final boolean hasAuthor = (author != null && author.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasDate = (date != null && date.length() > 0);

				// Only the parts present are joined: album "B" and date "D" with no author give "T
				// (B, D)", and author "A" with date "D" gives "T (A, D)".
				if (hasAuthor || hasAlbum || hasDate) {
					title += " (";
					if (hasAuthor) {
						title += author;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							title += ", " + date;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							title += ", " + date;
						}
					} else if (hasDate) {
						title += date;
					}
					title += ")";
				}

				if (item.showUrl()) {
					if (title.length() > 0) title += " ";
					title += item.url;
				}
			} else {
				if (item.url != null && item.url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}

		return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}

	/**
	 * Entry point for setting a track as a sound once system settings may be written. It records
	 * the pending request, asks for storage permission if missing (with an explanation dialog when
	 * Android says one is due), and otherwise sets the sound at once. Request codes other than 1,
	 * 2 and 3 do nothing but clear the pending state.
	 */
	private void requestSetAs(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dlg, int btn) {
						switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored request code, which was set from requestCode above,
							// so onRequestPermissionsResult sees the same code and maps it to the
							// sound type.
							ActivityCompat.requestPermissions(Audio276438.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads
				// permissionTrackIndex; the pending fields must therefore stay set until then.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after a direct success so a later activity result or permission callback
			// finds nothing pending.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list if it is no older than maxAgeMillis.
	 * onCreate passes 0 when track info was showing or being fetched, otherwise 86400000 ms (24
	 * hours). The reply is PLAYLIST_LOADED, handled by adopting the list, or PLAYLIST_NOT_LOADED,
	 * which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.LOAD", null, this, Audio276438_PlaylistManager.class);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276438_playlist.json");
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields that onPrepareDialog shows in dialog 2. Artist, album and year are always
	 * blanked, so those sections are hidden, while title, metadata and description come from the
	 * item and info.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		final String newline = System.getProperty("line.separator");

		// The ShoutcastInfo.empty() instance counts as no metadata, the same as null.
		if (info != null && info != ShoutcastInfo.empty()) {
			// Metadata available.
			if (info.getSongTitle().length() > 0) {
				// A stream title "S" on an item titled "T" gives "T", two line separators, then
				// "S".
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines in order: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			trackInfoShoutcast = ((info.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(
					R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a track-info lookup finishes. Clearing trackInfoTask and trackInfoItem first
	 * means a later onSaveInstanceState does not save the item, so a recreated activity does not
	 * start the lookup again. The dialog work is posted to the UI-thread handler, where the
	 * progress dialog 3 is removed and dialog 2 opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity list and the service list, saves it under PLAYLIST_MODE and
	 * shows msg if one is given. The service list is shuffled only when there is no activity list
	 * or hasSameTracks reports a difference, so a list sharing its tracks with the one just
	 * shuffled is not shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum constant name and read back with valueOf in getShuffleMode.
				// Renaming a Playlist.ShuffleMode constant therefore makes an already stored value throw
				// IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * For SHUFFLE only the tint changes and the current drawable stays; every other mode resets
	 * the plain shuffle drawable and tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS ends with the same activeColor tint,
	 * because the later setColorFilter call replaces the theme-color filter set just before it.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity list, updates the icon, and saves it under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant. Dismissing
	 * with back or outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
		AlertDialog dialog = alert_dialog.setMessage(msg).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Shows the pause button only when state is true and the service is playing this activity's
	 * list. For example, a playing service on another list still leaves the play button visible.
	 * The button fields are filled lazily, since the controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean isActive = state;
		if (isActive && !isPlayingCurrentPlaylist()) {
			isActive = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the service maps the uri to.
	 */
	private boolean isCachedFile(String uri) {
		boolean isCached = false;

		if (cacheService != null && uri != null && uri.length() > 0) {
			String path = cacheService.getPath(uri);
			File file = new File(path);

			if (file.exists()) {
				isCached = true;
			}
		}
		return isCached;
	}

	/**
	 * A null uri gives false; any other uri gives true unless it equals lastBadHtml. While
	 * lastBadHtml is null, every non-null uri counts as new.
	 */
	private boolean isNewHtml(String uri) {
		if (uri != null && !uri.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Records the pending request and, on confirmation, opens the system screen that grants this
	 * package write-settings access, with request code 50. onActivityResult checks the grant again
	 * and retries requestSetAs; cancelling either dialog clears the pending state.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dlg, int btn) {
				switch (btn) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a new list to the service while keeping the service's place in it. Callers assign the
	 * field before calling, so this.playlist and the parameter refer to the same new list. If the
	 * service list neither matches it nor isSameAs it, the method returns and the service keeps
	 * its own list. Otherwise the service's current track and player state are carried over.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int newCurrentTrack = servicePlaylist.getCurrentIndex();
					final AudioItem item;

					// The service's own index is trusted only if its item is the service's current
					// item; otherwise the current item is searched in the new list by item, then
					// by url.
					if (newCurrentTrack == -1 || AudioItem.isSameTrack(servicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem()) == false) {
						item = audioService.getCurrentItem();
						if (item != null) {
							newCurrentTrack = playlist.indexOf(item);
							if (newCurrentTrack == -1) {
								newCurrentTrack = playlist.indexOfUrl(item.url);
							}
						} else {
							newCurrentTrack = -1;
						}
					}
					// An index that is not found, -1, is not applied, so the new list keeps its
					// own current index.
					if (playlist.isValidIndex(newCurrentTrack)) {
						playlist.setCurrentIndex(newCurrentTrack);
					}
				}
				playlist.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service list matched or there was none, so the service always
			// ends up holding the new list from index 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Computes the control colors and tints every control. initialColor -1 means no color was
	 * supplied, so activeColor comes from the toolbar theme's primary text color; -1 is also
	 * opaque white 0xFFFFFFFF, so a white text color takes that path too. Shuffle and repeat start
	 * inactive until updateShuffleIcon and updateRepeatIcon recolor them.
	 */
	private void applyColors(int initialColor) {
		if (initialColor == -1) {
			int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeRes));
			}
		} else {
			activeColor = initialColor;
		}

		// Falls back to the active color when the toolbar theme attribute does not resolve.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony available when a ringtone is asked for. Only when all pass does
	 * SetRingtoneService receive the item, the playlist folder and the type. Each failure shows a
	 * long toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeTotal(String s) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(s);
		}
	}

	/**
	 * Marks index as current, gives the service this list from index 0 without autoplay, and sends
	 * the play action with the track index. The item comes from the adapter, so recyclerView must
	 * already be set by onCreate. Without a bound service it binds with the same intent; otherwise
	 * it refreshes the seek bar at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Forces updateSeekBar to fetch the title view again and fill it from the service's
			// now-playing text.
			trackTitle = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTimeCurrent(String s) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(s);
		}
	}

	/**
	 * Returns "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the display label for one of the three RingtoneManager types and throws
	 * IllegalArgumentException for any other value, including a type passed through from an
	 * unknown request code.
	 */
	private String getTypeLabel(int type) {
		String label = "";

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a full list. The builder's list
	 * passes through the manager's static slot, while the four resource array ids and the JSON
	 * file name travel in the intent, and the result is saved afterwards. The refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276438_PlaylistManager.class);

		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Audio276438/playlist_760658_679314_276438";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expanderPlaylist = expander.build();
		Audio276438_PlaylistManager.setPlaylist(expanderPlaylist);

		serviceIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276438_track_files);
		serviceIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276438_track_titles);
		serviceIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276438_track_descriptions);
		serviceIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276438_track_types);
		serviceIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276438_playlist.json");
		serviceIntent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the index saveListIndex stored. With a refresh pending it starts track 0 only when the
	 * service is stopped, or paused on a different list, so an ongoing session on this list is not
	 * restarted.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276438));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameLists = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !sameLists)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Stored preference first, OFF when nothing is stored. valueOf never returns null and throws
	 * on an unknown name, so the fallbacks below run only if settings is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name throws
	 * from valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first completely visible row, or 0 when there is none (an empty list, or no row
	 * fully visible), along with the playlist's player state and current track. These go to the
	 * activity's own preferences, not the shared AudioActivity file.
	 */
	private void saveListIndex() {
		boolean listReady = false;

		if (layoutManager != null) {
			listReady = true;
		}
		if (listReady) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the activity list is missing; otherwise whether the service
	 * holds an equivalent list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		final boolean returnValue;

		if (audioService != null && playlist != null) {
			returnValue = playlist.isSameAs(audioService.getPlaylist());
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Before Android M writing settings needs no grant, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean can_write = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				can_write = true;
			} else {
				can_write = false;
			}
		}
		return can_write;
	}

	/**
	 * Counts as telephony when the service is missing; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean has_telephony = true;

		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyService != null) {
			if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				has_telephony = false;
			}
		}
		return has_telephony;
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is remembered and
	 * onCreateOptionsMenu starts the animation when the item appears.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a menu created later does not restart a finished
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Always looks up the seek bar again. It is enabled only while the service plays this list:
	 * then max becomes the track duration, position and total time are shown (-1 shows 0:00), the
	 * updater chain starts if playing, and the play/pause buttons follow. For any other list it is
	 * disabled and left as it is.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int millis = audioService.getPosition();

					if (millis != -1) {
						seekBar.setProgress(millis);
						setTimeCurrent(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					millis = audioService.getDuration();
					if (millis != -1) {
						setTimeTotal(TimeFormatter.format(millis));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Set on every call. A user drag seeks the service only while this list is
				// playing, but always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Puts the current list into the manager's static slot before starting the SAVE intent, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.action.SAVE", null, this, Audio276438_PlaylistManager.class);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276438_playlist.json");
		Audio276438_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id the track index;
	 * onContextItemSelected reads both back. The ringtone entry appears only on devices with
	 * telephony, matching the check in setAsRingtone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276438_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. When the grant is now present, the pending
	 * set-as request resumes with the storage-permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestSetAs(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Player controls. Play sends the list's current index, or 0 without a list. Prev and next go
	 * to the service only while it plays this list; otherwise they move the list's own current
	 * index and redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int current = 0;

					if (playlist != null) {
						current = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", current);
					serviceIntent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu, with the item id as the track index.
	 * Every known group counts as handled even when its feature flag is off, so only unknown
	 * groups reach super. Groups 1 to 3 go through the write-settings grant first, then the
	 * storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		final int index = menuItem.getItemId();

		if (index != -1) {
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				handled = true;
				break;
			// Shares the item described by describeItem; an empty description falls back to the
			// app's default name inside the listening_to text.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String title = describeItem(item);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			// Only records the item; showing dialog 3 triggers onPrepareDialog, which starts the
			// actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						final boolean isStream = item.source.isLiveStream();

						trackInfoItem = item;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause, stop and reset act on the player only when the service holds this list and
			// index is its current track; for any other track, pause and stop do nothing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isPaused = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						isPaused = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					if (isPaused) {
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isStopped = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						isStopped = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					if (isStopped) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean isReset = false;

					// Resetting the current track also seeks to 0; another track only has its
					// stored cache progress zeroed, which needs a bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						isReset = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUrl(index), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUrl(index), 0);
							isReset = true;
						}
					}
					if (isReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Groups 11 and 12 download the same way and differ only in the autoplay flag, true
			// for 11 and false for 12. A bound cache service is called directly; otherwise an
			// intent starts it. Live streams and items that cannot be cached are skipped.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null && item.canCache() && !item.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.url, false, true);
						} else {
							Intent cacheIntent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", item.url);
							cacheIntent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null && item.canCache() && !item.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.url, false, false);
						} else {
							Intent cacheIntent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", item.url);
							cacheIntent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.url);
						} else {
							Intent cacheIntent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", item.url);
							startService(cacheIntent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; unlike download and delete, there is no
			// intent fallback.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Builds the controls and list, restores saved state, and then gets the playlist. If the
	 * manager is idle, an expandable list is loaded (fresh when track info must be refreshed,
	 * otherwise up to 24 hours old) and a plain list is built directly from the resource arrays.
	 * If the manager is busy, its result broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio276438_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout declares instead of overriding it.
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();

			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameRes == -1) {
			defaultNameRes = AppInfo.getDefaultLabelRes(this);
		}
		boolean needOnlineCheck = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// Track info that was showing or being fetched needs fresh data, so the load below
			// uses a maximum age of 0.
			needOnlineCheck = showingTrackInfo;
			if (trackInfoItem != null) {
				needOnlineCheck = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared after restore so a recreated activity never starts playback on its own.
		refreshPending = false;

		if (!Audio276438_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio276438_track_types, R.array.Audio276438_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || needOnlineCheck ? 0 : 86400000);
			} else {
				Playlist.Builder expander = new Playlist.Builder(this);

				expander.path = "Audio276438/playlist_760658_679314_276438";
				Playlist.Builder tracks = expander.withResourceIdArrays(this, R.array.Audio276438_track_files, R.array.Audio276438_track_titles,
						R.array.Audio276438_track_descriptions, R.array.Audio276438_track_types);
				tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// While the manager is busy the flags can only be computed on a fresh start; after
			// recreation they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio276438_track_types, R.array.Audio276438_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio276438_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}
		applyColors(-1);
	}

	/**
	 * Managed dialogs: each id is created once until removeDialog drops it, and onPrepareDialog
	 * runs before every show. Id 2 is the track-info view and id 3 the progress dialog shown while
	 * a lookup runs. Cancelling 3 cancels the running task and removes the dialog so it is rebuilt
	 * next time.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
			alert_dialog.setView(trackInfoView);
			alert_dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int btn) {
					showingTrackInfo = false;
				}
			});
			alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = alert_dialog.create();
			break;
		case 3:
			ProgressDialog progress_dialog = new ProgressDialog(this);
			dialog = progress_dialog;
			progress_dialog.setMessage(getString(R.string.getting_track_info));
			progress_dialog.setIndeterminate(true);
			progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is forced to show as an action, and the refresh item is kept only when
	 * needRefreshAction is set. A refresh animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rc = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		rc = super.onCreateOptionsMenu(inflater, menu, false);
		return rc;
	}

	/**
	 * Cancels a running lookup and stops the blinking so neither touches views after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinkController.stop();
		audioService = null;
	}

	/**
	 * Shuffle entries leave handled false, so super also sees them; repeat entries count as
	 * handled only with a list present. Refresh stores the scroll position before expanding, so
	 * refreshList can return to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.refresh:
			saveListIndex();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Prefers the service's now-playing text unless it is the no_track placeholder, then
		// appends the url when the item allows it. Without a prepared service it describes the
		// list's current item, and with nothing at all it falls back to the app's default name.
		case R.id.share: {
			String text = "";

			if (audioService != null && audioService.isPrepared()) {
				final String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showUrl()) {
					if (text.length() > 0) text += " ";
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();

		retainingInstance = false;
	}

	/**
	 * Runs before each show of dialog 2 or 3. For 2 it fills the view and hides each section whose
	 * text is empty (heading, divider and text together). For 3 it starts the lookup suited to the
	 * item's source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				final ScrollView scrollView;

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean hasArtist = false;
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					hasArtist = true;
				}
				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean hasAlbum = false;
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					hasAlbum = true;
				}
				if (hasAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean hasYear = false;
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					hasYear = true;
				}
				if (hasYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = false;
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					hasShoutcast = true;
				}
				if (hasShoutcast) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = false;
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					hasDescription = true;
				}
				if (hasDescription) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out; before
						// that the scroll view has no height to scroll within.
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isStream = item.source.isLiveStream();

				// For live streams, metadata is fetched with ShoutcastInfoTask unless the uri equals
				// lastBadHtml. In that case the dialog opens at once with empty metadata.
				if (isStream) {
					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio276438TrackInfoDownloadListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new Audio276438TrackInfoCallback(this, item);
					// Assets open relative to the playlist folder: folder "f" and url "a.mp3" open
					// "f/a.mp3", and an empty folder uses the url alone.
					boolean isLocal = item.isAsset();
					if (isLocal) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String file = item.url;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir)) {
								file = dir + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio276438TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else {
				// No item to look up: an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio276438TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkItemId;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkItemId = R.id.shuffle_mode_off;
				} else {
					checkItemId = R.id.shuffle_mode_on;
				}
				MenuItem checkItem = subMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkItemId;

				switch (mode) {
				case OFF:
					checkItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkItemId = R.id.repeat_mode_all;
					break;
				default:
					checkItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkItem = subMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
				// This mapping must stay the same as the one in requestSetAs.
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the result, even for request codes passed on to
		// super.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Returning from the background with an expandable list: a list still marked EXPANDED is
	 * expanded again, one marked SAVED is reloaded if no older than 24 hours, and any other status
	 * is left to the manager.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resumeAds();

			PlaylistStatus status = Audio276438_PlaylistManager.getStatus(Audio276438.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while dialog 2 is open; otherwise
	 * it is not written and onCreate restores the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (trackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	/**
	 * Binds once, with bindRequested blocking a second bind until onStop. The player broadcasts
	 * are accepted only from senders holding AudioService.BROADCAST_PERMISSION, while the ringtone
	 * and playlist receivers have no permission check. The seek bar is refreshed last, for the
	 * case where the service is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlaybackSource(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent serviceIntent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, then releases
	 * everything onStart set up. The cached seek bar and title views are dropped so onStart looks
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio276438_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Also unbinds a bind that was requested but not yet connected.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitle = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means no swatch color, so the control bar keeps its background; the text
	 * color is still passed to applyColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		final LinearLayout controls;

		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts only while the service plays this activity's list; broadcasts for any other list are
	 * ignored. A STATE_CHANGED state string must name a PlayerState constant, or valueOf throws.
	 * The row list is redrawn after each state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

			if (isCurrentPlaylist) {
				if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
					final String stateString = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
					intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
					final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrent != null) {
							blinkController.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrent != null) {
							blinkController.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						// A title showing the no_track placeholder is kept; any other title is
						// cleared when playback stops.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrent != null) {
							blinkController.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
					// Positions are applied only while the seek bar is cached, that is between
					// updateSeekBar and onStop.
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track placeholder. While stopped, a non-empty
					// text is blanked unless the placeholder is currently showing.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null) {
							if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										nowPlayingText = "";
									}
								}
							}
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)) {
				} else {
					if ("com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
						String displayMsg = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
						if (displayMsg != null) {
							setTrackTitle(displayMsg);
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with the player.
	 * Downloaded flags are dropped for missing files, queued items are started, and stale playing
	 * marks are stopped. The service's current item is then marked STREAMING, PLAYING or PAUSED.
	 * The loop checks isCancelled before each item, so cancel(true) from onStop stops it between
	 * items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio276438 activity;

		protected final Boolean doInBackground(Void param[]) {
			boolean result = false;

			if (activity.playlist != null && activity.cacheService != null) {
				final boolean keepCachedFiles = CachePreferences.keepCachedFiles();
				final boolean startQueued = CachePreferences.autoDownloadQueued();

				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem serviceItem;

					if (isCurrentPlaylist) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						// With another list playing, isServiceItem is only used together with
						// isCurrentPlaylist, which is false, so this value never changes an
						// outcome.
						serviceItem = AudioItem.empty();
					}
					final int listSize = activity.playlist.size();

					for (int i = 0; i < listSize; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String itemUri = item.url;
							final boolean isServiceItem = item.isSameAs(serviceItem);

							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);

								// A downloaded entry stays marked only while caching is allowed and its file exists.
								if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFile(itemUri))) {
									activity.cacheService.setDownloaded(itemUri, false);
									result = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading without autoplay only when the
								// auto-download preference is on and the item is cacheable and not
								// a live stream.
								if (startQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.canCache() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track of this list is set to STOPPED.
									if (!isCurrentPlaylist || !isServiceItem) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isCurrentPlaylist && isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else {
									// A stopped player leaves the current item's status as it is.
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are reconciled.
					final int listSize = activity.playlist.size();

					for (int i = 0; i < listSize; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String itemUri = item.url;

							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);

								if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFile(itemUri))) {
									activity.cacheService.setDownloaded(itemUri, false);
									result = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return new Boolean(result);
		}

		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. updateService is decided before the list is
	 * replaced, from whether the service list was empty or equivalent to the old list. The new
	 * list then takes the stored shuffle and repeat modes, is synced with the service, and
	 * refreshes the rows and icons. A loaded list is saved again; an expanded one was already
	 * saved by the manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean updateService;
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					} else {
						updateService = false;
					}
				} else {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist mergePlaylist = Audio276438_PlaylistManager.getPlaylist();

				if (mergePlaylist != null) {
					playlist = mergePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restores the paused blink for a list that arrived after the service was
					// already paused on it.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService;
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					} else {
						updateService = false;
					}
				} else {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio276438_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped even when the manager held no list, so the spinner never stays on.
				stopRefreshAnimation();
			} else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cyvinia.telugumoviesongs.Audio276438.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string must name a PlaylistStatus constant, or valueOf throws;
					// only ERROR_EXPANDING changes anything, stopping the refresh animation.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
