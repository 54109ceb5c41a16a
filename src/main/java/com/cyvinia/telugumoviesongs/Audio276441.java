/*
 * Shows one playlist as a scrolling list with transport, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The list is either built from resource arrays in
 * onCreate or, when expandable, loaded or expanded by Audio276441_PlaylistManager.
 * PlaylistManagerReceiver applies those results and passes the list on to the service. onStart
 * binds the service and registers the receivers, and onStop undoes both, so broadcast-driven UI
 * updates arrive only between the two. Context menu choices set ringtones after permission checks,
 * share text, fetch track info into managed dialogs or control caching. Shuffle and repeat modes
 * persist in shared preferences.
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
import android.support.v4.content.ContextCompat;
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
 * Serves as its own click, item-click and context-menu listener for the controls and the list
 * adapter. Most fields below are cached views, or state copied to and from the saved instance
 * Bundle so it survives recreation.
 */
public class Audio276441 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean isFirstRun = true;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected and set to null only in onDestroy. onServiceDisconnected and
	 * onStop clear serviceBound but keep this reference, so code elsewhere tests this field for
	 * null rather than testing serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Audio276441.PlaylistCacheTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the info dialog. setShoutcastTrackInfo or the track
	 * info callbacks fill them, and onSaveInstanceState writes each one so onCreate can rebuild
	 * the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is running behind progress dialog 3. It is saved under
	 * GettingTrackInfo, so a recreated activity treats track info as being restored and loads its
	 * playlist with a zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared with an item URL in isNewHtml. When a live stream's URL equals it, onPrepareDialog
	 * skips the Shoutcast fetch and shows empty stream info.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingPlayback;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was asked for before onCreateOptionsMenu had found
	 * refreshItem. That method starts the animation once the item exists. The flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists. When it is false, onCreateOptionsMenu removes the refresh
	 * item, so a fixed list offers no refresh.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ProgressTracker cacheResult;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves the app's default label resource. Share text uses it when
	 * no track text is available.
	 */
	int defaultNameRes = -1;
	/**
	 * -1 means no pending permission request; this field and pendingTrackIndex are always
	 * reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackSource playerType = PlaybackSource.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceStarting is set when bindService is called, and serviceBound is set once the
	 * connection arrives. onStart binds only when neither is set. onStop unbinds if either is set
	 * and then clears both, which keeps bind and unbind calls paired.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Each of these flags decides whether onCreateContextMenu adds its entry, and also gates the
	 * matching handler in onContextItemSelected. All of them start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted through it run on
	 * the main thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Connection to AudioService. It takes the service object from the binder's serviceReference,
	 * refreshes the seek bar and blink state, and then reconciles the activity's playlist with
	 * whatever list the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			checkSeekBar();
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				pauseBlink();
			}

			// If the service holds a non-empty list that is the same by isSameAs, the activity
			// adopts the service's instance so both share one object. If the service has no list
			// or an empty one, it receives this activity's list. A different non-empty service
			// list is left as it is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// checkCacheStatus always returns false, so autoplay is switched off here
						// and in the other branch.
						audioService.setAutoPlay(checkCacheStatus());
						checkCacheStatus();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(checkCacheStatus());
				}

				checkCacheStatus();
				// pendingPlayback starts the first track once, as soon as the service is
				// available. It is cleared so that a later rebind does not restart playback.
				if (pendingPlayback) {
					playTrackAt(0);
					pendingPlayback = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it queues the cache data file with the service.
	 * On disconnect it drops cacheResult along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio276441.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio276441.this.cacheBound = true;
			Audio276441.this.cacheService.queueFile("Audio276441_cache.dat");
			checkCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio276441.this.cacheBound = false;
			Audio276441.this.cacheResult = null;
			checkCacheStatus();
		}
	};
	// Toggles the current time text on every tick so it blinks
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio276441.this.currentTimeView != null) {
				if (blinkVisible) {
					Audio276441.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio276441.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag flips after it is applied, so successive ticks alternate between
				// VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the layout
				// does not shift.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service about once a second while it plays. Each run sets the seek bar and the
	 * time text, then reposts itself only if isPlaying is still true, so the loop ends on pause or
	 * stop without being removed. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// A null service means nothing is rescheduled, which ends the polling loop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						Audio276441.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Audio276441.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					checkSeekBar();
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song" with artist "A" and album "B" gives "Song
	 * (A, B)", and with only an album it gives "Song (B)". A link item gets a space and its URL
	 * appended. Without a title the URL alone is used, and with neither the text is empty. Any
	 * other result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasYear;
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}

				// Only the parts that are present are joined with ", ", so no empty slot appears.
				// For example, artist "A" and year "Y" with no album give "Song (A, Y)", and a
				// year alone gives "Song (Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					text = details + ")";
				}

				if (item.showUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		// listening_to is a format string that takes the text as its argument. An empty result
		// stays empty so the share callers can put in the app's default name instead.
		return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
	}

	/**
	 * For requestCode 1, 2 or 3 it sets a ringtone, notification sound or alarm sound right away
	 * when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it stores the code and index and
	 * asks for the permission, so onRequestPermissionsResult can finish the job. The same code 1
	 * to 3 is used as the permission request code, and that callback switches on it.
	 */
	private void ensureStoragePermission(int requestCode, int index) {
		// Stored before the check so that both the rationale dialog and onRequestPermissionsResult
		// can read the request back later.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		// A result other than PERMISSION_GRANTED means storage access must be requested first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Once the user has refused before, the platform reports that a rationale should be
			// shown, and the explanation dialog comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Besides the negative button, any answer other than the positive one
						// drops the pending request, just as a refusal does.
						case DialogInterface.BUTTON_NEGATIVE:
							Audio276441.this.pendingRequestCode = -1;
							Audio276441.this.pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the stored pendingRequestCode. It equals requestCode unless
							// the pending fields changed while the dialog was open.
							ActivityCompat.requestPermissions(Audio276441.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio276441.this.pendingRequestCode);
							break;
						default:
							Audio276441.this.pendingRequestCode = -1;
							Audio276441.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio276441.this.pendingRequestCode = -1;
						Audio276441.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// With no rationale needed, the system prompt appears directly, and its answer
				// goes to onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				this.setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Cleared after the immediate action so onActivityResult and later callbacks find no
			// stale request.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts it listens for, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.LOAD", null, this, Audio276441_PlaylistManager.class);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276441_playlist.json");
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. info is compared by reference with
	 * ShoutcastInfo.empty(). The stream's song title is placed below the title after two line separators.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}

			// Builds five lines, joined by the platform line separator: online or offline status,
			// current and unique listeners, peak listeners, maximum listeners and bitrate. Any
			// nonzero info.online counts as online.
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		// Blanked so that onPrepareDialog hides the artist, album and year sections of the info
		// dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Switches from progress dialog 3 to info dialog 2. The task and pending item are cleared
	 * first to mark the fetch as finished. The dialog work is posted so it runs on the handler's
	 * thread after the current callback returns.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio276441.this.removeDialog(3);
					Audio276441.this.setShoutcastTrackInfo(item, info);
					// A newly shown item starts at the top. onPrepareDialog scrolls to
					// trackInfoScrollY, which onSaveInstanceState updates while the dialog is
					// visible.
					Audio276441.this.trackInfoScrollY = 0;
					Audio276441.this.showingTrackInfo = true;
					Audio276441.this.showDialog(2);
					Audio276441.this.isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with activeColor. SEQUENTIAL and any other value
	 * restore the shuffle drawable and tint it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity list and to the service list, which after
	 * onServiceConnected may be the same object. The service list is shuffled only when it lacks
	 * the same tracks as the activity list, so a list with identical tracks is not shuffled a
	 * second time. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
	 * activeColor, and OFF is tinted with inactiveColor. In ALL_TRACKS the later setColorFilter
	 * call replaces the theme primary filter, so activeColor is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the activity list, repaints the indicator and stores
	 * the mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument.
	 * cancelListener covers the back key and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause stays visible. Pause shows only while playing and while the
	 * service holds this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean prepareProgress() {
		return true;
	}

	/**
	 * False when the cache service is not connected, when url is null or empty, or when no file
	 * exists at the path the cache service maps url to.
	 */
	private boolean isCachedFileAvailable(String url) {
		return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
	}

	/**
	 * False for a null url and for the URL held in lastBadHtml. In both cases onPrepareDialog
	 * skips the Shoutcast fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Explains the need in a dialog, then opens the system write-settings screen for this package
	 * with request code 50. When canWriteSettings holds afterwards, onActivityResult continues
	 * with ensureStoragePermission. Any answer other than OK, or a cancel, clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio276441.this.pendingRequestCode = -1;
					Audio276441.this.pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.cyvinia.telugumoviesongs"));
					Audio276441.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio276441.this.pendingRequestCode = -1;
					Audio276441.this.pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio276441.this.pendingRequestCode = -1;
				Audio276441.this.pendingTrackIndex = -1;
			}
		});
	}

	// Makes the service use the loaded playlist, keeping the track it is on when both lists match
	private void syncServicePlaylist(Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				// When the service list already matches the activity list, its current index is
				// kept. Otherwise the loaded list must be isSameAs the service list, or the method
				// returns and the service keeps its own list.
				Playlist.prepare();
				if (!current.matches(this.playlist)) {
					if (!current.isSameAs(loaded)) {
						return;
					}

					// The service list's index is used only if its item there is the same track as
					// the service's current item. Otherwise the current item is looked up in
					// loaded by indexOf and then by indexOfUrl. For example, an item at 4 in the
					// service list but found at 2 in loaded makes 2 the current index of loaded.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves loaded's current index as it was.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				// Copies the service's player state so that the loaded list reports the same
				// playing, paused or stopped state.
				loaded.playerState = this.audioService.getPlayerState();
			}

			// Also reached when the service held no list; loaded is then handed over without any
			// index matching.
			this.audioService.setPlaylist(loaded);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private static boolean checkSeekBar() {
		return false;
	}

	/**
	 * A color of -1 makes activeColor the primary text color of the toolbar theme. Any other value
	 * is used directly. inactiveColor starts as activeColor and is replaced by
	 * ThemeUtils.getInactiveColor when the theme attribute resolves. Transport buttons, title and
	 * time texts take activeColor, and the shuffle and repeat indicators take inactiveColor until
	 * the indicator update methods recolor them by mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			// If the toolbar theme attribute does not resolve, activeColor keeps whatever value it
			// already had.
			if (themeRes != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeRes));
			}
		} else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), this.activeColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.activeColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.activeColor);
		}
	}

	/**
	 * type is a RingtoneManager TYPE_ value. A long toast refuses the request when external
	 * storage is not mounted, there is no playlist, the position is invalid, the item is a live
	 * stream, or a ringtone is wanted on a device without telephony.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!this.isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work. SetRingtoneReceiver is registered in
						// onStart for that service's RINGTONE_SET and ERROR actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private static boolean checkNowPlayingText() {
		return true;
	}

	/**
	 * Marks index as current in the activity list, hands the list to the service and sends the
	 * play action with TRACK_INDEX. Nothing is sent unless the adapter has an item at index and
	 * the service reference exists, so before the first bind only the index changes. Dropping
	 * trackTitleView makes the next updateSeekBar fetch the now-playing text again.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", index);
			this.startService(intent);
			trackTitleView = null;
			// When not yet bound, binding with BIND_AUTO_CREATE lets onServiceConnected
			// refresh the seek bar. serviceStarting stops onStart from binding a second time.
			if (!serviceBound) {
				serviceStarting = true;
				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean checkCacheStatus() {
		return false;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; anything else throws.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * statusText keeps the last title so onSaveInstanceState can restore it, and so the Stopped
	 * and now-playing handlers can compare it with no_track.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Describes the list afresh from the resource arrays, sets it as the manager's current
	 * playlist before startService, and asks the manager to expand it and save the result to the
	 * same JSON file that loadPlaylist reads. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio276441_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.path = "Audio276441/playlist_760658_679314_276441";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		// Modes come from preferences, so the rebuilt list keeps the user's shuffle and repeat
		// choices.
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		Audio276441_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276441_track_files);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276441_track_titles);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276441_track_descriptions);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276441_track_types);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276441_playlist.json");
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saveListPosition stored under listIndex. If playback was pending and the service exists,
	 * track 0 starts when the service is stopped, or when it is paused on a different list; a
	 * paused same list is left alone. The pending flag is cleared either way.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				// The adapter receives this activity as its context and as both its item-click and
				// context-menu listener.
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio276441));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// getPreferences uses this activity's own preference file, which is separate from the
			// named file that holds shuffle and repeat modes.
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(position);
				}
			}

			if (this.pendingPlayback && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}

				this.pendingPlayback = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. A stored name that matches no constant makes
	 * valueOf throw. The list, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same valueOf
	 * and fallback rules.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyvinia.telugumoviesongs.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the list's
	 * player state and current index. refreshList scrolls back to listIndex. Nothing is saved
	 * before layoutManager exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Most playback UI depends on this check: the service must exist and hold a list that isSameAs
	 * the activity's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so earlier versions count as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stops the pause blink and forces the time visible, because the blinker may have left the
	 * view INVISIBLE.
	 */
	private void showCurrentTime() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as available.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * in startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar on every call, because onStop clears the cached one. The bar is
	 * enabled only while the service plays this activity's list. When the service is prepared,
	 * this sets the maximum to the duration, sets the position and both time texts, and starts
	 * progressUpdater if playing. An unprepared service leaves progress at 0.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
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
						seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Each call installs a new listener that replaces the previous one. User drags
				// seek only while the service still holds this list, but the time text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							Audio276441.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Called only on the enabled path, where audioService is known to be non-null.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the manager's current playlist to this list and asks it to save to the shared JSON
	 * filename. onStop and the PLAYLIST_LOADED handler call it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.action.SAVE", null, this, Audio276441_PlaylistManager.class);
		intent.putExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.FILENAME", "Audio276441_playlist.json");
		Audio276441_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void pauseBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Negative positions, such as the -1 RecyclerView uses for no position, are ignored. The two
	 * trailing calls compute analytics names and discard them.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			this.playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.isCellularAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio276441_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles only request 50, the write-settings screen. If access is now allowed and a request
	 * is pending, the storage step runs with the stored code and index; otherwise the pending
	 * request is dropped. Every result still goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields must be set, since -1 in either means the request was already
				// dropped.
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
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
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cyvinia.telugumoviesongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each step.
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list position. An id of -1 and unknown groups go to the superclass.
	 * Groups 1 to 3 check write-settings access before storage access. Groups 16 to 18 act on the
	 * service only when it holds this list and the row is its current track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					// Shares the selected row's text through a plain-text send chooser. An empty
					// text falls back to listening_to with the app's default name.
					Intent intent;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = buildNowPlayingText(selected);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getDefaultName(this, defaultNameRes))
									: text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						selected.source.isLiveStream();
						this.pendingTrackInfoItem = selected;
						// Dialog 3 is the progress dialog. Its onPrepareDialog step starts the
						// fetch for pendingTrackInfoItem.
						this.showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 both download a selected track that can be cached and is not a live
			// stream. Group 11 passes true as the last download argument, or sends AUTOPLAY true;
			// group 12 passes or sends false. Without a connected cache service the request goes
			// out as an intent.
			case 11:
				if (this.playlist != null) {
					AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null && selected.canCache() && !selected.source.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(selected.url, false, true);
						} else {
							Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", selected.url);
							intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null && selected.canCache() && !selected.source.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(selected.url, false, false);
						} else {
							Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", selected.url);
							intent.putExtra("com.cyvinia.telugumoviesongs.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the connected cache service; otherwise nothing happens.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						this.cacheService.cancelDownload(selected.url);
					}
				}
				break;
			case 14:
				this.playTrackAt(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause (16) and stop (17) act only when the service holds this list and the row
				// is its current track, so these entries cannot affect some other playback.
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Rewinds a row. For the service's current track it seeks to 0 and also resets the
			// cache progress. For any other row it only resets the cache progress, which needs the
			// cache service. Rows are redrawn only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getTrackUrl(itemId), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getTrackUrl(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(selected.url);
						} else {
							Intent intent = new Intent("com.cyvinia.telugumoviesongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyvinia.telugumoviesongs.extra.FROM_URI", selected.url);
							this.startService(intent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result directly and skip the handled = true
			// below.
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the control stub, wires the buttons, sets up the list and restores track-info and
	 * refresh state from the Bundle. It then either starts a playlist load, builds the list from
	 * resource arrays, or, when the manager is already loading or expanding, waits for its
	 * broadcast. Binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio276441_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.defaultNameRes == -1) {
			this.defaultNameRes = AppInfo.getDefaultLabelRes(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState, including
			// LastBad7Html.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when the dialog was showing or a fetch was in
			// flight.
			restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		this.pendingPlayback = false;
		// While the manager is already loading or expanding, no second request starts;
		// PlaylistManagerReceiver takes the list when it arrives.
		if (!Audio276441_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276441_track_types, R.array.Audio276441_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// The max age is 86,400,000 ms (one day) normally, and 0 while track info is
				// showing or being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.path = "Audio276441/playlist_760658_679314_276441";
				Playlist.Builder configured = expander.withResourceIdArrays(this, R.array.Audio276441_track_files,
						R.array.Audio276441_track_titles, R.array.Audio276441_track_descriptions,
						R.array.Audio276441_track_types);
				configured.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				configured.shuffleMode = this.getShuffleMode();
				configured.repeatMode = this.getRepeatMode();
				configured.className = this.getClass().getName();
				// A fixed list is built synchronously, so refreshList can fill the adapter at
				// once.
				this.playlist = configured.build();
				this.refreshList();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are computed from
			// the resource arrays.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276441_track_types, R.array.Audio276441_track_files);
			}

			if (Audio276441_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// The first colors come from the toolbar theme; onToolbarSwatchReady may replace them
		// later.
		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialog ids: 2 builds the track info dialog around a newly inflated view kept in
	 * trackInfoView, and 3 builds an indeterminate progress dialog. Closing dialog 2 by OK or by
	 * cancel clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Audio276441.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio276441.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Only a running fetch is aborted. The dialog is then removed so the next
					// showDialog(3) builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						Audio276441.this.removeDialog(3);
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

	/**
	 * Keeps the share action always shown or removes it. The refresh item is kept only when
	 * refreshNeeded, and its animation starts if one was requested earlier. The superclass
	 * overload receives the inflater and false as its third argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running track info task is cancelled and the blinker stopped, so neither touches this
		// activity after destruction.
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.blinker.stop();
		this.audioService = null;
	}

	/**
	 * Share builds its text from the service when prepared: the now-playing text, unless it is the
	 * no_track placeholder, plus the URL for items that show one. Otherwise it uses the activity
	 * list's current item through buildNowPlayingText. The shuffle items return false after
	 * applying their mode, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// goto_current_track shows the no_current_track toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved first so that refreshList can return to it once the expanded
			// list arrives.
			this.saveListPosition();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		// The repeat items need a playlist; without one they count as not handled.
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}

			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}

			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}

			handled = false;
			break;
		case R.id.share:
			String text = "";
			if (this.audioService != null && this.audioService.isPrepared()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, title);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.showUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}

			String shareText = text.length() == 0
					? this.getString(R.string.listening_to, AppInfo.getDefaultName(this, this.defaultNameRes))
					: text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps listIndex, player state and current index current for
		// refreshList and later launches.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 each time it is shown, from the trackInfo fields. An empty title falls
		// back to track_has_no_title.
		if (id == 2) {
			// Each section (artist, album, year, stream, description) is hidden when its text
			// is empty and shown otherwise.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the dialog view is laid out,
						// which restores the saved offset instead of resetting to the top.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio276441.this.trackInfoScrollY);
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
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.url)) {
						this.pendingTrackInfoItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new BadHtmlDownloadListener(this, item));
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
					} else {
						this.showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					// TrackInfoLoadedCallback receives the asset and remote results for this item.
					TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						this.trackInfoTask = assetTask;
						try {
							String fileName = item.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// For example, folder "songs" and url "a.mp3" open "songs/a.mp3",
							// while a null or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new EmptyTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else if (this.handler != null) {
				// With no item, the next handler message removes the progress dialog and
				// shows the unable_to_get_track_info toast.
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the modes stored in preferences, so the menu
		// reflects changes made with the indicator buttons.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result sets nothing. The pending fields are
		// cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Uses the index ensureStoragePermission stored, because the permission callback
				// carries only the request code.
				this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Applies only to expandable lists. It re-expands when the manager's status is EXPANDED, or
	 * reloads with a one-day max age when it is SAVED; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resumeAds();
			PlaylistStatus status = Audio276441_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are read back by onCreate. The scroll offset is taken from the live
	 * view only while the info dialog shows; otherwise no TrackInfoScrollY is stored, and onCreate
	 * defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the playback source preference, binds the player service, registers each receiver once
	 * and refreshes the seek bar. A non-null receiver field means it is registered; onStop
	 * unregisters it and sets the field to null, which keeps registration paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlaybackSource(this);
		// Binds with BIND_AUTO_CREATE unless a binding exists or is in progress.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent intent = new Intent("com.cyvinia.telugumoviesongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyvinia.telugumoviesongs.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				// Registering with AudioService.BROADCAST_PERMISSION delivers only broadcasts from
				// senders that hold that permission.
				this.registerReceiver(this.audioReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds if a bind was made or started, and unregisters the receivers. It drops
	 * cached views so updateSeekBar and setTrackTitle look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio276441_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		if (this.serviceBound || this.serviceStarting) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls background as it is. A foreground of -1 makes
	 * applyThemeColors fall back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cyvinia.telugumoviesongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyvinia.telugumoviesongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's load and expand results. For both, the saved modes are put back on the
	 * new list before syncServicePlaylist runs. The list is handed to the service only if the
	 * service held no list or one that matched the old activity list. NOT_LOADED starts an
	 * expansion, and an ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attachToService = true;
			String action = intent.getAction();
			if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old activity list, before it is replaced below.
				if (Audio276441.this.audioService == null
						|| Audio276441.this.audioService.getPlaylist() != null && !Audio276441.this.audioService.getPlaylist().isSameAs(Audio276441.this.playlist)) {
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = Audio276441.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio276441.this.getShuffleMode();
				Playlist loaded = Audio276441_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio276441.this.playlist = loaded;
					Audio276441.this.playlist.repeatMode = repeatMode;
					Audio276441.this.playlist.shuffleMode = shuffleMode;
					Audio276441.this.syncServicePlaylist(Audio276441.this.playlist);
					Audio276441.this.refreshList();
					Audio276441.this.updateModeIndicators();
					// Loaded lists are saved straight back. Expanded lists are not saved here,
					// because expandPlaylist already asks the manager to save after expanding.
					Audio276441.this.savePlaylist();
					if (attachToService) {
						// attachToService stays true only when audioService was non-null, which
						// makes this dereference valid.
						Audio276441.this.audioService.setPlaylist(Audio276441.this.playlist);
						Audio276441.this.audioService.startIndex = 0;
					}

					prepareProgress();
					Audio276441.this.updateSeekBar();
					checkSeekBar();
					// A paused service on this list restarts the blink that the new view state
					// would otherwise lose.
					if (Audio276441.this.audioService != null && Audio276441.this.isPlayingCurrentPlaylist()
							&& Audio276441.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Audio276441.this.pauseBlink();
					}

					checkCacheStatus();
				}
			} else if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio276441.this.expandPlaylist();
			} else if ("com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio276441.this.audioService == null
						|| Audio276441.this.audioService.getPlaylist() != null && !Audio276441.this.audioService.getPlaylist().isSameAs(Audio276441.this.playlist)) {
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = Audio276441.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio276441.this.getShuffleMode();
				Playlist expanded = Audio276441_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio276441.this.playlist = expanded;
					Audio276441.this.playlist.repeatMode = repeatMode;
					Audio276441.this.playlist.shuffleMode = shuffleMode;
					Audio276441.this.syncServicePlaylist(Audio276441.this.playlist);
					Audio276441.this.refreshList();
					Audio276441.this.updateModeIndicators();
					if (attachToService) {
						Audio276441.this.audioService.setPlaylist(Audio276441.this.playlist);
						Audio276441.this.audioService.startIndex = 0;
					}

					checkCacheStatus();
				}

				// The animation stops even when no expanded list was returned.
				Audio276441.this.stopRefreshAnimation();
			} else if (!"com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cyvinia.telugumoviesongs.Audio276441.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.cyvinia.telugumoviesongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						Audio276441.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkCacheStatus();
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this activity's list, so playback of
	 * another list never touches this screen. STATE_CHANGED maps the player state onto the
	 * buttons, title, time text and blink, then redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio276441.this.isPlayingCurrentPlaylist()) {
				if ("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.STATE");
					intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (Audio276441.this.audioService != null) {
							Audio276441.this.setTrackTitle(Audio276441.this.audioService.getNowPlayingText());
						}

						Audio276441.this.updatePlayPauseButtons(true);
						Audio276441.this.showCurrentTime();
						if (Audio276441.this.seekBar != null) {
							Audio276441.this.seekBar.setProgress(0);
						}

						Audio276441.this.setCurrentTimeText("0:00");
						break;
					// Clears the title unless it already shows no_track.
					case Stopped:
						Audio276441.this.resetProgress();
						Audio276441.this.updatePlayPauseButtons(false);
						Audio276441.this.showCurrentTime();
						if (Audio276441.this.statusText != null
								&& !Audio276441.this.statusText.equals(Audio276441.this.getString(R.string.no_track))) {
							Audio276441.this.setTrackTitle("");
						}
						break;
					// updateSeekBar reads the prepared duration and position and restarts the
					// one-second polling.
					case Playing:
						prepareProgress();
						Audio276441.this.updateSeekBar();
						Audio276441.this.updatePlayPauseButtons(true);
						Audio276441.this.showCurrentTime();
						break;
					case Paused:
						Audio276441.this.updatePlayPauseButtons(false);
						Audio276441.this.pauseBlink();
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = Audio276441.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cyvinia.telugumoviesongs.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio276441.this.seekBar != null) {
						int position = intent.getIntExtra("com.cyvinia.telugumoviesongs.extra.SEEK_POSITION", 0);
						Audio276441.this.seekBar.setProgress(position);
						Audio276441.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						checkSeekBar();
					}
				} else if ("com.cyvinia.telugumoviesongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					checkNowPlayingText();
					String text = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						// While the player is stopped, incoming text is blanked unless the title
						// shows no_track, which matches the Stopped handling above.
						if (Audio276441.this.audioService != null && Audio276441.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& Audio276441.this.statusText != null
								&& !Audio276441.this.statusText.equals(Audio276441.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						// Null or empty text shows the no_track placeholder.
						text = Audio276441.this.getString(R.string.no_track);
					}

					Audio276441.this.setTrackTitle(text);
				} else if (!"com.cyvinia.telugumoviesongs.broadcast.TRACK_CHANGED".equals(action)
						&& "com.cyvinia.telugumoviesongs.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.cyvinia.telugumoviesongs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio276441.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * A background pass that reconciles cache records with files and playback. Downloaded records
	 * are unmarked unless keeping cached files is on and the file exists. Queued items start
	 * downloading when auto-download is on. PLAYING or STREAMING records for anything but the
	 * current item become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. It
	 * returns whether any record changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio276441 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean checkCachedFiles = CachePreferences.keepCachedFiles();
				boolean autoDownload = CachePreferences.autoDownloadQueued();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so onStop's cancel ends it early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.activity.cacheService.contains(url)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								// For example, a downloaded record with keepCachedFiles off is
								// unmarked even if its file exists. With keepCachedFiles on, it
								// stays marked only while its file is present.
								if (cacheItem.downloaded && !(checkCachedFiles && this.activity.isCachedFileAvailable(url))) {
									this.activity.cacheService.setDownloaded(url, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.canCache() && !item.source.isLiveStream()) {
										this.activity.cacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state is written even when no cache record exists
							// for its URL.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the downloaded flags are checked; playback
					// states are left unchanged.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).downloaded
									&& !(checkCachedFiles && this.activity.isCachedFileAvailable(url))) {
								this.activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}

				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a pass that finished uncancelled and changed something.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
