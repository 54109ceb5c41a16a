/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, with
 * caching, system sound and share actions handed to other services. onStart binds the service and
 * registers three broadcast receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them, and the service connection fills audioService and reconciles its playlist with
 * the local one. An expandable playlist is requested from Audio276436_PlaylistManager by intent
 * and comes back through PlaylistManagerReceiver, which passes it to applyPlaylist and the list
 * adapter; otherwise onCreate builds it at once from resource arrays. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the local and the service playlist. Track
 * details use two managed dialogs: a progress dialog whose preparation starts an async fetch, and
 * a details dialog filled from the trackInfo fields, with showTrackInfo switching from the first
 * to the second.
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

public class Audio276436 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Resource id of the app's default label, -1 until onCreate resolves it through AppInfo; the
	 * share actions pass it to AppInfo.getDefaultName when no track text can be built.
	 */
	int defaultNameRes = -1;

	// Thread to delete unused files and update file state:
	private CacheStatusTask cacheStatusTask;

	/**
	 * True when the playlist comes from the playlist manager; onCreateOptionsMenu keeps the
	 * refresh item only while this is set, and the value survives recreation through the saved
	 * state.
	 */
	private boolean needRefreshAction;

	/**
	 * Refresh menu item whose action view is expanded while an expansion runs; null before the
	 * menu is created or after the menu removed the item, so showRefreshItem and hideRefreshItem
	 * test it first.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when progress should show but refreshItem does not exist yet; onCreateOptionsMenu then
	 * expands the item as soon as it finds it, and hideRefreshItem clears the request.
	 */
	private boolean startProgressWhenActionReady;

	// Audio player variables:

	private static boolean sFirstRun = true;

	/**
	 * Last toolbar swatch colour other than -1, painted behind the control bar by
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
	 * doubles as the request code of the storage permission request, so onRequestPermissionsResult
	 * can tell the types apart.
	 */
	private int pendingRequestCode = -1;

	/**
	 * List position of the track waiting on a permission, or -1; it is set and cleared together
	 * with pendingRequestCode, and onActivityResult resumes only when both are not -1.
	 */
	private int pendingTrackIndex = -1;

	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/**
	 * Whether the track arrays need expanding by Audio276436_PlaylistManager. When false, onCreate
	 * builds the playlist at once; when true, the list arrives later through
	 * PlaylistManagerReceiver, onStop saves it to a file and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks for track 0 to start as soon as both a playlist and the service are available; the
	 * service connection and refreshList each check it and clear it, and onCreate resets it to
	 * false.
	 */
	private boolean pendingPlayback;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset by onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart does not bind a
	 * second time while the connection is still pending.
	 */
	private boolean bindRequested = false;

	private boolean cacheBound;

	/**
	 * Set by the audio connection callbacks; onStop unbinds when either this or bindRequested is
	 * true.
	 */
	private boolean serviceBound = false;

	/**
	 * Last text given to setTitleText; it is saved across recreation and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	/**
	 * Tint for play, pause, skip, time and title views and for an indicator whose mode is on;
	 * applyToolbarColors replaces the default from the toolbar theme or the swatch.
	 */
	private int iconColor = 0xdfffffff;

	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
	 * from iconColor with ThemeUtils.getInactiveColor when the toolbar theme attribute resolves.
	 */
	private int activeIconColor = 0xdfffffff;

	/**
	 * True while the details dialog (id 2) is meant to be visible; its OK button and cancel clear
	 * it. Saved across recreation, where it also makes onCreate request the saved playlist with a
	 * zero age.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list. After the service connects it may be replaced by the service's
	 * own instance, so changes made to it can reach the service directly.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private ProgressTracker progressTracker;

	/**
	 * Like the three flags below, starts true; each gates both its context menu entry in
	 * onCreateContextMenu and the matching branch in onContextItemSelected.
	 */
	private boolean canSetRingtone = true;

	private boolean canSetNotification = true;

	private boolean canSetAlarm = true;

	private boolean canShare = true;

	/**
	 * Keeps the share item as a toolbar action; when false onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Bound playback service, set on connect and cleared in onDestroy; it is not cleared on
	 * disconnect, so most callers check it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;

	/**
	 * Bound cache service; when null, cache actions fall back to starting AudioCacheService with
	 * an intent.
	 */
	private AudioCacheService cacheService;

	private ServiceConnection audioConnection;

	private ServiceConnection cacheConnection;

	/**
	 * Registered in onStart and unregistered in onStop; null means not registered, which keeps
	 * onStart from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private boolean blinkOn = false;

	/**
	 * Calls blinkCallback on each tick to flash the current time while playback is paused.
	 */
	private BlinkController blinkController;

	/**
	 * Created with the activity, so posted work runs on the main thread after the current callback
	 * returns; used to sequence the track info dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and time; updateControls and updateProgress post it again after 1000
	 * ms while the service is playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Nulled in onStop and by playTrack; a null value also tells updateControls to set the title
	 * from the service again.
	 */
	private TextView titleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Nulled in onStop; updateControls looks it up again on every call.
	 */
	private SeekBar seekBar;

	/**
	 * Expected in the layout; onCreate uses it without a null check.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation captured in onCreate, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Running track info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoLoader trackInfoLoader;

	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable so a recreated activity knows a fetch was running.
	 */
	AudioItem trackInfoItem;

	/**
	 * Text for the sections of the details dialog; kept in fields and in saved state so the dialog
	 * can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;

	/**
	 * Scroll offset of the details dialog, read from the view in onSaveInstanceState and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * URL compared by isDifferentFromLastBad: a live stream whose URL equals it skips the network
	 * fetch. Volatile so a write from a worker thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Root of the details dialog, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * children.
	 */
	private View trackInfoView;

	/**
	 * Builds the service connections and runnables in the constructor so they exist before onStart
	 * binds and before any blink or progress tick runs.
	 */
	public Audio276436() {
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder exposes the service through serviceReference, which is cast here to
				// AudioService.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;

				// Update UI and other values based on audio service status:
				updateControls();

				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					startBlink();
				}

				// Reconciles the two playlists: an empty service list receives this template
				// without autoplay; a service list judged the same by isSameAs replaces the local
				// one and is fed to the adapter; a different list leaves the service playing it
				// untouched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist =
							audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Playlist is empty. Load current template:
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						// Same playlist as playlist template. Update playlist:
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Playback queued before the service existed starts from track 0 only after
					// the playlists are reconciled above.
					if (pendingPlayback) {
						playTrack(0);
						pendingPlayback = false;
					}
				}

				updateModes();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;

				// The cache file name is queued as soon as the cache service connects.
				cacheService.queueFile("Audio276436_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				progressTracker = null;
			}
		};

		blinkController = new BlinkController(new Runnable() {
			@Override
			public void run() {
				blinkCallback();
			}
		});

		progressUpdater = new Runnable() {
			@Override
			public void run() {
				updateProgress();
			}
		};
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276436_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write settings screen launched by requestWriteSettings.
		// resultCode is not used; canWriteSettings re-checks the grant. If granted,
		// setSoundWithPermission continues, which may still ask for storage permission; otherwise
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue with saving sound file:
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handlers dispatch on view id. Play, pause and stop send the service an intent built from
		// its own action strings and do nothing while it is unbound.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Play hands this playlist to the service and resumes from the playlist's current
				// index, or 0 without a playlist; PLAYER_TYPE 0 is the same type onStart binds
				// with.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous goes to the service; otherwise only
			// the local cursor moves and the list is redrawn so the current track marker follows.
			if (isPlayingThisPlaylist()) {
				Intent intent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Allow user to turn shuffle on or off:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// The shuffle indicator toggles between the two modes; any mode other than
				// SEQUENTIAL counts as on and switches back to SEQUENTIAL.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes:
			Playlist.RepeatMode prevMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is persisted and
			// announced in a toast.
			switch (prevMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The menu item id carries the list position and the group id the action code.
	 * onCreateContextMenu here adds codes 6 (info) and 1 to 4 (ringtone, notification, alarm,
	 * share); codes 11 to 19 handle playback, download and progress actions for the same position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		// -1 is not a list position, so such items go to the superclass; an unknown group code
		// does too.
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 6:
					// Track info:
					if (playlist != null) {
						// Track info only records the item and shows progress dialog 3;
						// onPrepareDialog for id 3 starts the fetch.
						AudioItem audioItemAt = playlist.getItem(position);
						if (audioItemAt != null) {
							audioItemAt.source.isLiveStream();
							trackInfoItem = audioItemAt;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Ringtone:
					if (canSetRingtone) {
						// On API 23 and later, setting a system sound needs write settings access;
						// without it requestWriteSettings asks the user and remembers the type and
						// position.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					// Notification sound:
					if (canSetNotification) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					// Alarm sound:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					// Share:
					if (canShare) {
						// shareIntent stays null when the item or playlist is missing, and a toast
						// explains why instead.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItemAt = playlist.getItem(position);
							if (audioItemAt != null) {
								String text = getListeningText(audioItemAt);

								if (text.length() == 0) {
									// Use station name as last resort:
									text = getString(R.string.listening_to,
											AppInfo.getDefaultName(this, defaultNameRes));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Codes 14 and 15 both play the track at the position.
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause applies only when the service plays this playlist and the position is its
				// current track; other positions are ignored.
				case 16:
					// Pause:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentTrack(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentTrack(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent =
									new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Download and play needs a cacheable item that is not a live stream. It uses the
				// bound cache service when there is one, otherwise starts AudioCacheService with
				// the URL and AUTOPLAY true; code 12 differs only by passing false in both places.
				case 11:
					// Download and play:
					if (playlist != null) {
						AudioItem audioItemAt = playlist.getItem(position);
						if (audioItemAt != null && audioItemAt.canCache() &&
								!audioItemAt.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItemAt.url, false, true);
							} else {
								Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItemAt.url);
								intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download:
					if (playlist != null) {
						AudioItem audioItemAt = playlist.getItem(position);
						if (audioItemAt != null && audioItemAt.canCache() &&
								!audioItemAt.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItemAt.url, false, false);
							} else {
								Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItemAt.url);
								intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel download:
					if (playlist != null && cacheService != null) {
						// Cancel needs the bound cache service; while it is unbound nothing
						// happens.
						AudioItem audioItemAt = playlist.getItem(position);
						if (audioItemAt != null) {
							cacheService.cancelDownload(audioItemAt.url);
						}
					}
					break;
				// Delete removes the cached copy through the bound service, or by a DELETE intent
				// when unbound.
				case 19:
					// Delete:
					if (playlist != null) {
						AudioItem audioItemAt = playlist.getItem(position);
						if (audioItemAt != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItemAt.url);
							} else {
								Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", audioItemAt.url);
								startService(intent);
							}
						}
					}
					break;
				// Reset progress: for the service's current track of this playlist the service
				// also seeks to 0; for any other track only the cache service's stored progress is
				// zeroed. With no cache service and a non-current track, reset stays false and
				// nothing redraws.
				case 18:
					// Reset progress:
					if (audioService != null && playlist != null) {
						boolean reset;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentTrack(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUrl(position), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUrl(position), 0);
							reset = true;
						} else {
							reset = false;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order matters: views and listeners first, then saved state, then the playlist, which may
	 * call refreshList and needs recyclerView, then ads, rotation and colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio276436_activity_title);

		// Set up audio control bar:
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar comes from a stub; if inflation returns no view the stub is hidden.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id declared in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached; every control is optional, so a
		// missing id just leaves that control inert.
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
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets item changes skip relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameRes == -1) {
			defaultNameRes = AppInfo.getDefaultLabelRes(this);
		}

		boolean gettingTrackInfo = false;
		// Restores track info, title and menu flags. A saved trackInfoItem means a fetch was
		// running, which below makes the playlist request ignore age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			// Track info is kept outside the dialog view, whether or not the dialog is visible:
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlayback = false;

		// When the manager is not busy, expandability is recomputed from the type and file arrays;
		// an expandable list is requested from the manager, otherwise built here from the resource
		// arrays.
		if (!Audio276436_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio276436_track_types, R.array.Audio276436_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Request playlist load:
				long minAgeInMillisecs = 86400000L;
				// 86400000 ms is 24 hours; the value travels to the manager as MAX_AGE_MILLISECS.
				if (showingTrackInfo || gettingTrackInfo) {
					// Track info was requested, so load the saved playlist regardless of its age:
					minAgeInMillisecs = 0L;
				}
				// The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
				// PLAYLIST_NOT_LOADED, which starts a full expansion.
				requestPlaylistLoad(minAgeInMillisecs);
			} else {
				// Create playlist from template:
				Playlist.Builder expander = new Playlist.Builder(this);
				// expandPlaylist builds its template with the same path, modes and class name.
				expander.path = "Audio276436/playlist_760658_679314_276436";
				Playlist.Builder tracksExpander = expander.withResourceIdArrays(this,
						R.array.Audio276436_track_files,
						R.array.Audio276436_track_titles,
						R.array.Audio276436_track_descriptions,
						R.array.Audio276436_track_types);
				// Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
				// the user's modes.
				tracksExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();

				playlist = tracksExpander.build();
				// Creates the adapter for the new playlist and restores the saved scroll position.
				refreshList();
			}
		} else {
			// Playlist is being loaded:
			if (savedInstanceState == null) {
				// While the manager is already loading, a fresh start recomputes expandability,
				// and a recreated activity keeps the values restored above. The refresh progress
				// shows only if the manager is expanding.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio276436_track_types, R.array.Audio276436_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio276436_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply theme colors to the controls:
		applyToolbarColors(-1);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. The manager passes the playlist itself through the
	 * static getCurrentPlaylist; the broadcast only says which outcome happened.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = null;
			PlaylistStatus playlistStatus = null;

			if ("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before the field is replaced, because it compares the service's list
				// with the old local playlist.
				boolean startPlayback =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap and copied onto the new list so the user's
				// shuffle and repeat survive an expansion.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Audio276436_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// The field is already the new playlist here, which applyPlaylist() relies on
					// when it calls matches(playlist).
					applyPlaylist(playlist);

					refreshList();
					updateModes();
					// Only when the service had no list or the same one does it receive the new
					// list; a service playing something else is left alone.
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress is hidden even when no playlist came back.
				hideRefreshItem();
			} else if ("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean startPlayback =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Audio276436_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					applyPlaylist(playlist);

					refreshList();
					updateModes();
					// A loaded list is written back at once, so the file reflects the modes just
					// applied.
					savePlaylistFile();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Afterwards the controls reflect the service, and a paused service resumes
					// the blinking time.
					updateControls();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list: expand from the resource arrays instead.
				expandPlaylist();
			} else if ("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything here: it
					// hides the refresh progress.
					playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Managed dialogs: each id is created once and reused until removeDialog, while
	 * onPrepareDialog runs before every show. Id 2 is the details dialog, id 3 the indeterminate
	 * progress shown while a fetch runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// Track info:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Both dismissal paths clear showingTrackInfo so a later recreation does not
				// reopen the dialog.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Getting track info:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes dialog 3 so the
				// next showDialog(3) builds it afresh; with no loader the cancel does nothing
				// more.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is set to show as an action with its icon; when showShareAction is false
		// it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for an expandable playlist; a progress request made before
		// the menu existed is honoured here.
		if (needRefreshAction) {
			// Make playlist refresh available:
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			// The shuffle cases leave handled false, so the item is still passed to
			// super.onOptionsItemSelected after the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items change the mode only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// This action only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Share text prefers the service: with a prepared service it is listening_to around
			// the now playing text, skipped when that equals no_track, plus the item URL when
			// showUrl allows. Otherwise the local current item goes through getListeningText.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}

				// The app's default name is used whenever both routes gave an empty string.
				if (text.length() == 0) {
					// Use station name as last resort:
					text = getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			// Refresh saves the scroll position, then rebuilds the playlist from the arrays
			// through the manager.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores scroll position, player state and current track in the activity's private
		// preferences.
		savePreferences();

		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Id 2 fills the details dialog from the trackInfo fields; artist, album, year, shoutcast
		// and description each show heading, divider and text only when non-empty, and hide all
		// three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posting defers the scroll until the new text has been laid out, so the
						// offset is applied against the new content height.
						if (scrollView != null) {
							// Restore saved scroll position, if any:
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Id 3 starts the fetch for trackInfoItem: a live stream uses ShoutcastInfoTask, an
			// asset reads its file descriptor, and anything else goes to RemoteTrackInfoTask by
			// URL.
			final AudioItem pendingMenuItem = trackInfoItem;
			if (pendingMenuItem != null) {
				if (pendingMenuItem.source.isLiveStream()) {
					// A stream whose URL equals lastBadHtml, or whose URL is null, skips the fetch
					// and goes straight to the details dialog with empty metadata.
					if (isDifferentFromLastBad(pendingMenuItem.url)) {
						// Load stream info asynchronously:
						trackInfoItem = pendingMenuItem;
						ShoutcastInfoTask loader =
								new ShoutcastInfoTask(
										new AudioItemResultCallback(this, pendingMenuItem));
						trackInfoLoader = loader;
						loader.execute(pendingMenuItem.url);
					} else {
						// Show only the fields known without stream info:
						showTrackInfo(pendingMenuItem, ShoutcastInfo.empty());
					}
				} else {
					// Load track info from the file, asynchronously:
					trackInfoItem = pendingMenuItem;
					AudioTrackInfoCallback callback =
							new AudioTrackInfoCallback(this, pendingMenuItem);
					if (pendingMenuItem.isAsset()) {
						AssetTrackInfoTask loader =
								new AssetTrackInfoTask(callback);
						trackInfoLoader = loader;
						try {
							String assetPath = pendingMenuItem.url;
							String folderPath = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when it has one:
							// folder music and URL a.mp3 give music/a.mp3.
							if (folderPath != null && !"".equals(folderPath)) {
								assetPath = folderPath + "/" + assetPath;
							}
							// openFd throws an IOException for a missing asset, and also for a
							// compressed one, since only uncompressed assets have a file
							// descriptor.
							loader.execute(getAssets().openFd(assetPath));
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							// Posted so that it runs after showDialog() returns: it removes the
							// progress dialog and shows the title and description dialog.
							if (handler != null) {
								handler.post(new AudioItemRunnable(this, pendingMenuItem));
							}
						}
					} else {
						RemoteTrackInfoTask loader =
								new RemoteTrackInfoTask(callback);
						trackInfoLoader = loader;
						loader.execute(pendingMenuItem.url);
					}
				}
			} else if (handler != null) {
				// With no pending item nothing is fetched; TrackInfoErrorRunnable is posted
				// instead.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entry matching the current shuffle and repeat modes, read from
	 * preferences, each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle mode:
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleChoice = shuffleMenu.findItem(shuffleId);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
		}

		// Set repeat mode:
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatChoice = repeatMenu.findItem(repeatId);
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant
		// continues with pendingTrackIndex, a denial drops it.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Whatever the outcome, the pending request ends here.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist reacts: a manager status of EXPANDED starts a new expansion
		// and SAVED requests the file with the 24 hour limit; other statuses leave the list as it
		// is.
		if (playlistExpandable) {
			AdHelper.resumeAds();
			PlaylistStatus status = Audio276436_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		// Only records that the instance is being retained; the superclass decides what is
		// returned.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A pending item is saved so onCreate can tell that a fetch was interrupted.
		if (trackInfoItem != null) {
			// Track info is being loaded:
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position of track info:
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playback source preference is re-read on every start.
		playbackSource = PodcastPreferences.getPlaybackSource(this);

		// Binding uses the START action and player type 0; the connection callback fills
		// audioService later, so updateControls below may still see it unbound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent i =
					new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Only broadcasters holding AudioService.BROADCAST_PERMISSION can reach this
				// receiver.
				registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// All five manager outcomes are delivered to PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track
	 * if the service is playing the same playlist.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		// When the service already has a playlist: one that matches the local field is replaced
		// outright; one that is not the same as the new list means the service plays other
		// content, so the method returns without touching it; the same list is replaced after the
		// new list's index is aligned with the track the service holds.
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.prepare();
				if (previousPlaylist.matches(playlist)) {
					// Ignore previous playlist and save new one:
				} else if (!previousPlaylist.isSameAs(newPlaylist)) {
					// Service is playing another playlist:
					return;
				} else {
					// If previous playlist indexed track and current track (if any)
					// do not match, set current index to match current track:
					int index = previousPlaylist.getCurrentIndex();
					// The old index counts only if its item is the service's current item.
					// Example: old index 4 holds track A but the service plays B, so B is looked
					// up in the new list, first as an item and then by URL.
					boolean previousMatched =
							index != -1 && AudioItem.isSameTrack(
									previousPlaylist.getItem(index), audioService.getCurrentItem());
					if (!previousMatched) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							index = newPlaylist.indexOf(newItem);
							if (index == -1) {
								// Fall back to indexing by URI:
								index = newPlaylist.indexOfUrl(newItem.url);
							}
						} else {
							index = -1;
						}
					}
					// If no valid index results, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached also when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Remembers type and position, then asks for confirmation. OK opens the system write settings
	 * screen for this package with request code 50, whose return is handled in onActivityResult;
	 * Cancel, back or any other button forget the request.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Launch settings, allowing user to make a selection
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks in order: external storage mounted, playlist present, position valid, not a live
	 * stream, and for ringtones a device with telephony. Each failure shows its own toast; success
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSoundForTrack(int position, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Type 1, 2 or 3 maps to ringtone, notification or alarm. Without storage permission the type
	 * doubles as the permission request code, with a rationale dialog first when Android asks for
	 * one, and the answer lands in onRequestPermissionsResult. With permission the sound is set at
	 * once and the pending pair is cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio276436.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setSoundForTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundForTrack(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Records the text in statusText even when the title view is missing, so it can be saved and
	 * compared later.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Leaves the time visible after stopping, so a blink that ends mid-cycle does not leave it
	 * hidden; does nothing until the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Each tick flips visibility: blinkOn true shows the time and becomes false, so the next tick
	 * hides it.
	 */
	private void blinkCallback() {
		if (currentTimeView != null) {
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkOn = !blinkOn;
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The pause button shows, and play hides, only when isPlaying is true and the service plays
	 * this playlist; playback of another list shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				// Hide play button while playing:
				playButton.setVisibility(View.GONE);
			} else {
				// Show play button while not playing:
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				// Show pause button while playing:
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Hide pause button while not playing:
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModes() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The stored name under PLAYLIST_MODE wins, defaulting to SEQUENTIAL; the playlist and service
	 * fallbacks apply only if no preferences object is returned. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * The local list is shuffled when shuffle turns on. The service's list gets the same mode and
	 * is shuffled only when its tracks differ from the local list, so a list shared with the
	 * service is not shuffled twice. The mode is committed synchronously to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// Only reshuffle if the service playlist differs from this one:
				boolean reshuffle = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameTracks(playlist)) {
						reshuffle = false;
					}
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);

		SharedPreferences prefs = getSharedPreferences(
				"com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable with the off tint; SHUFFLE keeps the drawable and
	 * uses the full icon colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon with the off tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in the full icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeat) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(accentColor);
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Mirrors getShuffleMode with the REPEAT_MODE key and OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Unlike shuffle, repeat is set on the service itself as well as on the local list; it is then
	 * shown, committed to preferences and announced if a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences prefs = getSharedPreferences(
				"com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written to file on every stop unless the manager is already
		// saving.
		if (playlistExpandable) {
			if (!Audio276436_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		// cancel(true) interrupts the background pass; the task checks isCancelled in its loops
		// and in onPostExecute.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding also covers a bind still pending, so no connection is left behind; the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Receivers are nulled after unregistering so onStart registers fresh ones.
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

		// Cached views are dropped; a null titleView makes updateControls set the title from the
		// service again.
		titleView = null;
		seekBar = null;

		// Collapses the refresh progress and drops any pending request to show it.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel pending track info task:
		if (trackInfoLoader != null) {
			// Cancels a fetch still running; audioService is cleared last.
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		blinkController.stop();

		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyColor) {
		// -1 means no swatch colour: the background is left as is and the body colour still goes
		// to applyToolbarColors.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(bodyColor);
	}

	/**
	 * bodyColor -1 takes the icon colour from the primary text colour of the toolbar theme,
	 * keeping the previous colour if the theme attribute does not resolve; any other value is used
	 * directly. The shuffle and repeat indicators get the off tint here; updateShuffleIcon and
	 * updateRepeatIcon set tints per mode when they run.
	 */
	private void applyToolbarColors(int bodyColor) {
		// Set control colors, depending on theme:
		if (bodyColor == -1) {
			int themeAttribute = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeAttribute != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeAttribute));
			}
		} else {
			iconColor = bodyColor;
		}

		activeIconColor = iconColor;

		int themeAttribute = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeAttribute != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeAttribute), iconColor);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(iconColor);
		}

		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(iconColor);
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so it must switch on the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isPlayingThisPlaylist() {
		// False while unbound or without a playlist; otherwise isSameAs decides.
		boolean isThisPlaylist = false;

		if (audioService != null) {
			if (playlist != null) {
				isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			}
		}

		return isThisPlaylist;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhone() {
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules it out.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshItem() {
		// With the item present, its action view is expanded to show progress; otherwise the
		// request is stored for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			// Show progress once the menu item exists:
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, so 0 is stored instead; refreshList reads listIndex back.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state and current track are stored only with a playlist.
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
	 * Runs on bind, start, state changes and track selection. The seek bar is enabled only while
	 * the service plays this playlist; then a prepared service sets max, position, times and
	 * title, and a playing one schedules the next progress tick.
	 */
	private void updateControls() {
		// Update UI and other values based on audio service status:
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A -1 from getPosition or getDuration shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only for this playlist; the time label follows the
				// drag either way while the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Drops every broadcast while the service is not playing this playlist. STATE_CHANGED carries
	 * the PlayerState name, and valueOf throws if it is not one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts for other playlists:
			if (isPlayingThisPlaylist()) {
				if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
					intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState) {
						// Preparing changes title, play state and progress at once, before
						// playback starts.
						case Preparing:
							// Change title text and play symbol immediately:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlink();
							break;
						// Stopped clears the title unless it already shows no_track, which stays
						// visible.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlink();
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						default:
							break;
					}
					// Update current track button indicator:
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows no_track. A non-empty text is blanked if the service is
					// stopped and the title is not no_track: stopped with title Song and new text
					// Song2 gives an empty title.
					String text = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						// No current track:
						text = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTitleText(text);
				} else if ("com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
					if (text != null) {
						setTitleText(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	private boolean isCachedFile(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the service maps it to.
		return cacheService != null &&
				uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private boolean isDifferentFromLastBad(String uri) {
		// A null URI returns false, so no fetch starts for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reconciles cache records with the playlist and playback off the main thread; owner must be
	 * set before execute, and its fields are read from the worker thread. The result says whether
	 * any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio276436 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean keepCachedFiles = CachePreferences.keepCachedFiles();
				boolean downloadQueued = CachePreferences.autoDownloadQueued();
				if (owner.audioService != null) {
					// With the service bound, each item is checked for a stale download, a queued
					// download to resume and a stale play state, and the current item gets its
					// live state.
					boolean isPlayingThisPlaylist =
							owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead, so
					// no item here counts as current.
					AudioItem currentItem =
							isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem =
									audioItem.isSameAs(currentItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem =
										owner.cacheService.getItem(uri);
								// A record marked downloaded is unmarked when cached files are not
								// kept or its file no longer exists.
								if (cacheItem.downloaded &&
										(!keepCachedFiles || !owner.isCachedFile(uri))) {
									// Remove references to deleted files:
									owner.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued downloads resume only when the preference allows it and
								// the item is cacheable and not a live stream.
								if (downloadQueued && currentState == CacheItem.CacheState.QUEUED) {
									// Resume queued download:
									if (audioItem.canCache() && !audioItem.source.isLiveStream()) {
										owner.cacheService.download(audioItem.url, false, false);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING ||
										currentState == CacheItem.CacheState.STREAMING) {
									// Mark stale playing or streaming items as stopped:
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										// PLAYING or STREAMING left on any item other than the
										// current one becomes STOPPED.
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Update the state of the current track:
							if (isPlayingThisPlaylist && isCurrentItem) {
								// The current item becomes PLAYING for a local file, STREAMING
								// when streamed, or PAUSED; a stopped service leaves it untouched.
								if (owner.audioService.isPlaying()) {
									if (!owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the downloaded flags are checked.
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem =
										owner.cacheService.getItem(uri);
								if (cacheItem.downloaded &&
										(!keepCachedFiles || !owner.isCachedFile(uri))) {
									// Remove references to deleted files:
									owner.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean value = (Boolean) result;

			// A cancelled task skips the redraw even if records changed.
			if (!isCancelled() && value) {
				// Update stream indicators:
				RecyclerView recyclerView = owner.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The list's index is set first, so next and previous still work without a service. The item
	 * is taken from the adapter; with a null item or no service nothing is sent. After starting
	 * playback titleView is dropped so updateControls reloads the title, and if the connection
	 * dropped the service is bound again with the same intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// Set playlist's current track so next/previous buttons work:
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private static String getEventName() {
		// Gives audio_event.
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Without a title, the URI is used on its own. Otherwise the details are appended: title
	 * "Song", artist "A" and album "B" give "Song (A, B)". A non-empty result is wrapped in the
	 * listening_to format.
	 */
	private String getListeningText(AudioItem audioItem) {
		// A title of length 0 counts as missing. With neither title nor URL the result is empty,
		// without the listening_to wrapper, so callers can fall back to the app name. Example:
		// title Song, year 1999, showUrl true and URL u give listening_to around Song (1999) u.
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			if (text == null || text.length() <= 0) {
				String uri = audioItem.url;
				if (uri == null || uri.length() <= 0) {
					text = "";
				} else {
					text = audioItem.url;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.showUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			}
		}
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	private void updateProgress() {
		// Reschedules itself every 1000 ms while playing; it stops once playback stops, the
		// service is cleared or onStop nulls seekBar.
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Update progress every second:
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	}

	private void savePlaylistFile() {
		// The manager takes the playlist from its static slot, so setCurrentPlaylist fills it
		// before the SAVE intent is started.
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.SAVE", null,
				this, Audio276436_PlaylistManager.class);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276436_playlist.json");
		Audio276436_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a fresh expansion: a template without track arrays but with path, modes and class
	 * name goes into the manager's static slot, the intent names the four resource arrays and asks
	 * for a save afterwards, and progress shows until PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio276436_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Audio276436/playlist_760658_679314_276436";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio276436_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276436_track_files);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276436_track_titles);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276436_track_descriptions);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276436_track_types);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276436_playlist.json");
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	private void requestPlaylistLoad(long maxAgeInMillisecs) {
		// The manager loads the named file; the age limit is sent as MAX_AGE_MILLISECS.
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276436.PlaylistManager.action.LOAD", null,
				this, Audio276436_PlaylistManager.class);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276436_playlist.json");
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * The first call creates the adapter with this activity as click and context menu listener;
	 * later calls only swap its playlist. The scroll position saved by savePreferences is
	 * restored, then queued playback starts track 0 if the service is stopped, or paused on
	 * another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio276436);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int saveListIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(saveListIndex);
			}
		}
		if (pendingPlayback && playlist != null && audioService != null) {
			boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() ||
					(audioService.isPaused() && !isThisPlaylist)) {
				// Start playback of first track:
				playTrack(0);
			}
			pendingPlayback = false;
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		// Clears the fetch state at once so a cancel or a state save no longer sees a pending
		// fetch; the dialog swap is posted to the handler so it runs on the main thread after the
		// current call.
		trackInfoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed, not dismissed, so the next fetch rebuilds it; the
					// scroll offset is reset to 0 for the new content.
					removeDialog(3);

					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * empty() is compared by reference, so only that exact instance counts as no metadata. The
	 * stream's song title, if any, goes below the title after a blank line.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		// Example: title Radio and stream song Tune give Radio, a blank line, then Tune. The
		// shoutcast section lists online state, current and unique listeners, peak, maximum and
		// bitrate, one per line.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder shoutcast = new StringBuilder();
			if (metadata.online != 0) {
				shoutcast.append(getString(R.string.metadata_status_online));
			} else {
				shoutcast.append(getString(R.string.metadata_status_offline));
			}
			shoutcast.append(newline);

			shoutcast.append(getString(
					R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners));
			shoutcast.append(newline);

			shoutcast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			shoutcast.append(newline);

			shoutcast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			shoutcast.append(newline);

			shoutcast.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = shoutcast.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared, so onPrepareDialog hides those three sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
}
