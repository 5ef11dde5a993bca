/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second binding to AudioCacheService for per-track cache state. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Radio258859_PlaylistManager service,
 * whose results come back as local broadcasts. The playlist field, the service reference and the
 * auto-play flags are shared state. Whichever finishes second, the service binding or the playlist
 * load, starts any pending auto-play, and both paths clear the flags so it runs once. onStart
 * binds the services and registers three receivers, and onStop undoes all of it. Context-menu
 * actions and the track-info dialogs run from the list rows, and the ringtone actions pass through
 * a write-settings screen and a storage permission prompt.
 */
package com.mivorio.dev516441.app491265;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context-menu listener for the PlaylistAdapter, so every button and row action lands in a method
 * of this class.
 */
public class Radio258859 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	// Context menu group ids; the first four are also used as permission request codes.
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	/**
	 * Group ids from here down are compared with MenuItem.getGroupId() in onContextItemSelected.
	 * The item id of each menu entry carries the list position instead, so one group value covers
	 * every row.
	 */
	private static final int ITEM_TRACK_INFO = 6;
	private static final int ITEM_ADD_TO_QUEUE = 11;
	private static final int ITEM_STORE = 12;
	private static final int ITEM_CANCEL = 13;
	private static final int ITEM_PLAY_NOW = 14;
	private static final int ITEM_PLAY_NOW2 = 15;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_RESET = 18;
	private static final int ITEM_DELETE_FILE = 19;

	/**
	 * Passed to startActivityForResult when the system write-settings screen opens and matched
	 * again in onActivityResult. It has to differ from 1 to 3, which arrive as permission request
	 * codes in onRequestPermissionsResult.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 50;

	/**
	 * Gates for the context-menu entries. onContextItemSelected checks them again, so an entry
	 * that was never added cannot run its action either.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Asking for
	 * DIALOG_LOADING_TRACK_INFO is what starts a track-info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;
	private static boolean enabled = true;
	/**
	 * Shared by every instance and used by isParentReachable to test whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The one file name given to the manager for load, expand and save, and to the load intent
	 * built for queued playback, so all of them act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio258859_playlist.json";
	private TextView titleView;
	private TextView currentTimeView;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	/**
	 * The last text passed to setTitleText, kept even when no view exists yet. It is saved in
	 * instance state, and the Stopped handling compares it with the no_track string before
	 * clearing the title.
	 */
	private String statusText;

	/**
	 * Created when the activity is constructed, on the thread that builds it. Task callbacks post
	 * their dialog changes here, so those changes run on that thread and not on the thread of the
	 * task.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection to AudioService. On connect it keeps the service reference, brings the controls
	 * up to date, merges this screen's playlist with the service's playlist and may start
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {

			// The binder holds the service through serviceRef, and its get() may return null. That
			// is why every later use in this callback checks audioService first.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

			serviceBound = true;
			updatePlaybackUi();

			// Start the timer right away if we are in paused state.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Merging needs both a playlist and the service. When the playlist arrives later,
			// PlaylistManagerReceiver and refreshList do the same work.
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();

				// Set the playlist only if the service has no playlist.
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Compare playlist in service with the one being used by this instance.
					if (playlist.matches(otherPlaylist)) {
						// Use the one from the service because it has the currently playing track
						// identified.
						playlist = otherPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}

				// Auto-play may start only when the service is stopped, or paused on a different
				// playlist. A track already playing or paused from this list is never restarted by
				// opening the screen. For example, a launch with AutoPlayTrack 4 while the service
				// is stopped calls playTrack(4), then sets autoPlayIndex to -1.
				boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit index wins over the pending flag, which plays from the top. Both
				// branches clear their flags even when playback is refused, so a later refreshList
				// cannot replay them.
				if (autoPlayIndex >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy, so
			// the null checks elsewhere do not detect a disconnect.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once it is bound, a CacheSyncTask is started to bring the
	 * cache flags of the list rows into line with the disk and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			// The service reference and the file setup come before the task starts, because
			// doInBackground reads owner.audioCacheService and owner.playlist on its own thread.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio258859_cache.dat");
			// Each connection starts a new task. onStop cancels the running one and drops it
			// before unbinding.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio258859.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoWorker = null;
		}
	};

	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. It asks for
	 * playback from index 0 once both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Taken from the AutoPlayTrack extra of the launch intent. Values of 0 or more request that
	 * exact row, and -1 means none.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Display rotation read in onCreate from the default display.
	 */
	private int rotationIndex = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track-info dialog. onPrepareDialog restores it after the dialog
	 * is rebuilt, and showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the content of the track-info dialog. fillTrackInfo writes them,
	 * onPrepareDialog reads them, and they go through the saved instance state so a rebuilt dialog
	 * shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched. When non-null the loading dialog is active, and
	 * onSaveInstanceState stores it as "GettingTrackInfo" so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	private PendingTask infoWorker;
	// We use this to avoid posting an error message over and over while the
	// orientation is changing.
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open. Its OK button and its cancel both clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * The running info fetch, whichever of the three task types it is. The loading dialog's cancel
	 * and onDestroy cancel it, and showTrackInfo drops the reference once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * -1 until onCreate fills it from AppInfo.getThemeId. Share text falls back to the app name
	 * looked up with this id.
	 */
	int appLabelResId = -1;
	// Refresh is only needed if the list can be expanded.
	private boolean refreshNeeded;
	/**
	 * Refresh menu item whose action view is expanded as a progress display. It is null before the
	 * menu exists and whenever the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
	 * the action view once the item is there. It is saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Flipped on each blink tick, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * serviceBound is true from connect until onStop unbinds. serviceBindRequested keeps onStart
	 * from binding a second time while the first bind is still pending. onStop resets both so the
	 * next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * True when the resource playlist has entries the manager must expand. It decides whether
	 * onStop saves the playlist and whether onRestart refreshes ads.
	 */
	private boolean isExpandable;

	/**
	 * Each tick toggles the time label, so it blinks while playback is paused. Starting from
	 * false, the first tick hides the label and sets the flag, and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, shows it on the seek bar and the time label, and reposts itself
	 * one second later for as long as the service reports playing. The chain ends on its own after
	 * pause or stop. A position of -1 means the service has none, and the label then shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Repost the same runnable if still playing.
					if (audioService.isPlaying()) {
						// Posted on whichever view exists, since the seek bar can be missing from
						// the control layout and the time label then carries the timer.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					// Repost the same runnable if still playing.
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item, shaped as title, then an optional parenthesised list of
	 * artist, album and year joined by ", ", then the URI when the item is a shareable URL. For
	 * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without
	 * a title only the URI is used, and a null item gives an empty description. The result always
	 * passes through the listening_to format.
	 */
	private String describeItem(AudioItem item) {

		boolean remote = false;
		String describe = "";
		if (item != null) {
			// First we look at title.
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				describe = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					describe += " (";
					if (hasArtist) {
						describe += artist;
						if (hasAlbum) {
							describe += ", " + album;
						}
						if (hasYear) {
							describe += ", " + year;
						}
					} else {
						if (hasAlbum) {
							describe += album;
							if (hasYear) {
								describe += ", " + year;
							}
						} else {
							if (hasYear) {
								describe += year;
							}
						}
					}
					describe += ")";
				}
				remote = item.isShareableUrl();
				if (remote) {
					if (describe.length() > 0) {
						describe += " ";
					}
					describe += item.uri;
				}
			} else {
				// Current track has no metadata.
				if (item.uri != null && item.uri.length() > 0) {
					describe = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, describe);
	}

	/**
	 * Before API 23 this right comes with installation, so only newer systems need the runtime
	 * check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Remembers the ringtone type and row, then asks the user to grant write-settings access. OK
	 * opens the system screen, and the flow resumes in onActivityResult. Cancel, the negative
	 * button or dismissal clears the pending pair so a later result cannot act on it.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the system settings so the user can grant the permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS uses a package: URI to open the page for
						// this app.
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
						startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
						break;
					}
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Request write permission if we don't have it already.
	private void requestStorageThenSet(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		// With storage already granted the sound is set right away and the pending pair is
		// cleared. Otherwise the type value itself is the permission request code, so
		// onRequestPermissionsResult sees 1, 2 or 3 and knows which kind of sound to set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								ActivityCompat.requestPermissions(Radio258859.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the menu constants to RingtoneManager types. Any other value, SHARE included,
			// sets nothing and only clears the pending state.
			switch (type) {
				case RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The shuffle mode saved under PLAYLIST_MODE, SEQUENTIAL when none is saved.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Enum.valueOf throws IllegalArgumentException for a stored string that names no constant,
		// so only names written by setShuffleMode belong under this key.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPreferences2().getString("PLAYLIST_MODE", "SEQUENTIAL"));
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
	 * A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences(MODE_PRIVATE), which holds the scroll position and playback snapshot.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then stores its name. The next playlist build and every loaded playlist take the
	 * mode from there. commit() writes synchronously, and a null or empty toast text shows
	 * nothing, which the options menu relies on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences pref = getPreferences2();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service gets the mode through its own setter. The
	 * stored REPEAT_MODE name is what onClick cycles from and what reloads apply.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getPreferences2();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * With the menu item present its action view is expanded at once. Otherwise the request is
	 * parked in progressStartPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		progressStartPending = pending;
	}

	/**
	 * Clears the pending flag too, so a menu built later does not start a progress display that is
	 * already over.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	/**
	 * Shows the current playlist. The adapter is created on the first call and retargeted with
	 * setPlaylist after that, then the saved scroll position is applied. The auto-play rule then
	 * runs again here, because the playlist may arrive after the service connected.
	 */
	private void refreshList() {
		RecyclerView.Adapter adapter = null;

		if (recyclerView == null) {
			return;
		}

		adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio258859);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		// Every refresh scrolls back to the stored index, which saveScrollPosition writes before a
		// manual refresh and in onPause.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				// Only if playlist has changed.
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && matches == false)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// Only if playlist has changed.
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && matches == false)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * True only for MEDIA_MOUNTED. A read-only mount or removed storage counts as unavailable.
	 */
	private static boolean isStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Checks in order storage, playlist, a valid index, a non-live item and, for the ringtone type
	 * only, a phone radio. The first failed check shows a long toast. When all pass, the item, the
	 * playlist folder and the type go to SetRingtoneService, which does the write and reports
	 * through the SetRingtoneService broadcasts.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starting values that applyToolbarColor replaces in onCreate and again whenever a toolbar
	 * swatch arrives.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * A color of -1 means taking the foreground color of the toolbar theme style, while any other
	 * value is used as given. SRC_IN keeps each icon's alpha shape and replaces its color, so
	 * play, pause and stop and the two text labels all take themeColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int res = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (res != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, res));
			}
		} else {
			themeColor = color;
		}
		// Blend the accent color with the toolbar theme color when one is set.
		accentColor = themeColor;
		int res = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (res != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, res), themeColor);
		}
		// Colorize the player controls.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Supplies the layout the base activity installs. onCreate later inflates the control stub
	 * inside it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * One Toast is reused, so quick repeated taps on the shuffle or repeat indicator replace the
	 * text instead of queueing several toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private int toolbarColor;

	/**
	 * A color of -1 leaves the control bar background unchanged. darkColor goes on to
	 * applyToolbarColor, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int darkColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(darkColor);
	}

	/**
	 * Every caller passes one of the three RingtoneManager types, and anything else throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Pause is shown only when the service reports playing and its playlist matches this one. In
	 * every other case play is shown, so another screen's playback never shows a pause button
	 * here. Buttons are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean b = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (b) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (b) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the playlist's current index, takes the item from the adapter, gives the whole
	 * playlist to the service and starts its play action with TRACK_INDEX. Nothing is sent when
	 * the service is missing or the adapter has no item at that index. recyclerView must already
	 * exist, which onCreate ensures.
	 */
	private void playTrack(int index) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// Set this playlist as playlist in the audio player.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
				startService(intent);

				// updatePlaybackUi writes the title only while titleView is null. Clearing it
				// makes the next update show the new track's now-playing text.
				titleView = null;
				// Binding with the same play intent keeps the service connection. When already
				// bound the controls are updated at once, since no connect callback will follow.
				if (serviceBound == false) {
					// Bind to the service so that we can get updates sent to us via broadcast.
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative indexes are ignored, so only a real row starts playback.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reads listIndex from the activity's default preferences and falls back to 0, the top of the
	 * list, when none has been saved.
	 */
	private void restoreScrollPosition() {
		// Restore scroll position.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index. Nothing is written without a layout
	 * manager.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist matches this screen's playlist. It says nothing about
	 * whether audio is actually playing, so callers pair it with the service state.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean b = false;
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			b = playlist.matches(p);
		}
		return b;
	}

	/**
	 * Forces the label visible after stopping, since the timer may have stopped on a hidden tick.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The cache service turns a stored file name into a full path, and the file must exist there.
	 * A null or empty name, or an unbound service, counts as invalid.
	 */
	private boolean isCachedFileValid(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Each entry carries the action as its group id and the row position as its item id, so
	 * onContextItemSelected recovers both. Track info is offered only for a non-null item, and the
	 * ringtone entry only on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Refresh saves the scroll position before asking the manager to expand, because refreshList
	 * scrolls back to it. The shuffle cases leave handled false, so the base class also sees them,
	 * and the repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveScrollPosition();
				reloadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The share text comes from the service's now-playing text when it has a track,
			// ignoring the no_track placeholder, and the current item's URL is appended when
			// shareable. Without playback the playlist's current item is described, and with
			// nothing at all the text names the app.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackDescription = audioService.getNowPlayingText();
					if (trackDescription != null && trackDescription.length() > 0
							&& !trackDescription.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackDescription);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareableUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Not playing. Share the next song to be played.
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
			break;

			// This entry always shows the no_current_track toast and moves nothing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Carries the current track position over from the service playlist into a newly loaded one.
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		// Carries the player's position into a newly loaded playlist and then hands that playlist
		// to the service. A service list that is neither the same object as the current playlist
		// nor a match for the loaded one stops the method with nothing changed. The service's
		// current index is kept when that row is the service's current item, and otherwise the
		// item is searched for by identity and then by URI. For example, a track at index 2 that
		// expansion moved to index 5 is found again at 5.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.isIdentical((Object) playlist)) {
					if (!serviceList.matches(loadedPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// The index can still be -1 when the current item is absent from the loaded
					// list, and in that case the loaded playlist keeps its own current index.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded playlist copies the service state, so saving it records whether the
				// player was playing or paused.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds a named playlist with the saved shuffle and repeat modes and publishes it through the
	 * manager's static slot. It then sends EXPAND with the ids of the four track resource arrays
	 * and asks the manager to save after expanding. The result comes back as PLAYLIST_EXPANDED or
	 * as an ERROR broadcast, and either one stops the progress display started here.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent(CACTION_EXPAND, null, getApplicationContext(), Radio258859_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio258859/" + "radio_playlist_2";

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
		builder.id = getClass().getName();

		Radio258859_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio258859_track_files);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio258859_track_titles);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio258859_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio258859_track_types);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Pausing is the point where the scroll position and playback snapshot are written, so they
	 * survive even when the activity never reaches onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}

	/**
	 * Defaults to true, so a null TelephonyManager still allows ringtones. Only PHONE_TYPE_NONE
	 * marks a device without a phone radio.
	 */
	private boolean hasPhone() {
		boolean b = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * statusText is updated even when the view cannot be found yet, so the saved state keeps the
	 * latest title.
	 */
	private void setTitleText(String s) {
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	private void setTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Moves the seek bar to 0 when present and always sets the label to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Does nothing unless the service is on this playlist. It sets the title once after titleView
	 * was cleared, shows the position and starts the one-second progress chain when playing. A
	 * service without a current track shows "0:00". The play and pause buttons are synchronised
	 * either way.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				// Update elapsed time label.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// Start updating the elapsed time at one second intervals.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist to save goes through the manager's static current-playlist slot, so it must be
	 * set before startService sends SAVE.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(CACTION_SAVE, null, this, Radio258859_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Radio258859_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Back from the write-settings screen, the permission itself is checked again instead of the
	 * result code. When granted with a pending pair, the flow moves on to the storage-permission
	 * step. Any other outcome clears the pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_RINGTONE_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Permission was granted.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// Permission was rejected.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 are the ringtone types requestStorageThenSet used as request codes. An
	 * interrupted request delivers empty arrays and sets nothing. The pending pair is cleared on
	 * every path, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE:
			case NOTIFICATION:
			case ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case RINGTONE:
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case NOTIFICATION:
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case ALARM:
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The item id is the row position and the group id the action. The ringtone, notification and
	 * alarm actions take the write-settings step first when that right is missing, then the
	 * storage step. Track info only stores the row in pendingItem and shows the loading dialog,
	 * and onPrepareDialog then starts the fetch. An id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int actionId = item.getGroupId();
			if (actionId != ITEM_TRACK_INFO) {
				Intent intent = null;
				switch (actionId) {
					case RINGTONE:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestStorageThenSet(RINGTONE, index);
							} else {
								requestWriteSettings(RINGTONE, index);
							}
						}
						break;
					case NOTIFICATION:
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								requestStorageThenSet(NOTIFICATION, index);
							} else {
								requestWriteSettings(NOTIFICATION, index);
							}
						}
						break;
					case ALARM:
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								requestStorageThenSet(ALARM, index);
							} else {
								requestWriteSettings(ALARM, index);
							}
						}
						break;
					case SHARE:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(index);
								if (selectedItem != null) {
									String s = describeItem(selectedItem);
									if (s.length() == 0) {
										s = getString(R.string.listening_to,
												AppInfo.getAppName(this, appLabelResId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, s);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					// Queues a cached playback of a downloadable, non-live row. A PendingIntent
					// carrying the play action, row index, player type, playlist id, manager
					// prefix, title and a nested load intent for the saved playlist is handed to
					// the cache service to fire once the file is cached. Each PendingIntent gets a
					// fresh code from RequestCodes.next(), so one built earlier with an equal
					// intent is not reused in its place.
					case ITEM_ADD_TO_QUEUE:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist p = playlist;
								String title = selectedItem.title;
								intent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this,
										AudioService.class);
								intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
								intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
								if (p != null) {
									intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", p.id);
								}
								intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX",
										Radio258859_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
								}
								Intent loadIntent = Radio258859_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
								if (pi != null) {
									// A bound cache service takes the request directly. Otherwise
									// a DOWNLOAD intent with AUTOPLAY true and the same
									// PendingIntent starts the service, so queuing works before
									// the binding completes.
									if (audioCacheService != null) {
										// Ask AudioCacheService to perform the play request after caching.
										audioCacheService.download(selectedItem.uri, false, true, pi);
									} else {
										Intent downloadIntent = new Intent(
												"com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI",
												selectedItem.uri);
										downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT",
												pi);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					// Downloads a row without playing it, either through the bound service or
					// through a DOWNLOAD intent with AUTOPLAY false.
					case ITEM_STORE:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.downloadFile(selectedItem.uri);
								}
							}
						}
						break;

					// Cancelling needs the bound cache service, and without it the action does
					// nothing.
					case ITEM_CANCEL:
						if (playlist != null && audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
						break;

					case ITEM_PLAY_NOW:
					case ITEM_PLAY_NOW2:
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					// Pause and stop act only when the service is on this playlist and the
					// selected row is its current item, so a context action on another row cannot
					// pause or stop the playing track.
					case ITEM_PAUSE:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case ITEM_STOP:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					// Sets the row's cached size to 0. When that row is the track now playing,
					// playback is stopped first. The list is redrawn only when something was
					// reset, and without the cache service a row other than the current one is
					// left untouched.
					case ITEM_RESET:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							boolean b = playlist.matches(audioService.getPlaylist());
							if (b && playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(index), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(index), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached file of the row, through the bound service or through a
					// DELETE intent when not bound.
					case ITEM_DELETE_FILE:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								if (audioCacheService == null) {
									intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								} else {
									audioCacheService.deleteFile(selectedItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
	 * SetRingtoneService, and neither action changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * False for null or for a value equal to lastBadHtml, and true otherwise. The loading dialog
	 * passes the stream URI here to decide whether to run a new stream fetch.
	 */
	private boolean isNewHtml(String html) {
		boolean b = html == null ? false : !html.equals(lastBadHtml);
		return b;
	}

	/**
	 * With a resolved stream, the title becomes the item title, two line separators and the song
	 * title when one exists. The description lists, one per line, the online or offline status,
	 * the current and unique listeners, the peak, the maximum and the bitrate. With no stream data
	 * only the item title is used. Missing metadata leaves artist, album and year empty, and the
	 * description text always comes from the item itself.
	 */
	private void fillTrackInfo(AudioItem item, ResolvedTrack resolvedTrack, TrackMetadata metadata) {
		String description;
		if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
			String CRLF = System.getProperty("line.separator");
			if (resolvedTrack.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + CRLF + CRLF + resolvedTrack.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			description = getString(resolvedTrack.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + CRLF
					+ getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners,
					resolvedTrack.uniqueListeners) + CRLF
					+ getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + CRLF
					+ getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + CRLF
					+ getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;

		trackInfoArtist = metadata != null ? metadata.artist : "";
		trackInfoAlbum = metadata != null ? metadata.album : "";
		trackInfoYear = metadata != null ? metadata.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch callbacks, and clears the task and the pending row at once so a later
	 * cancel or save ignores them. Building and showing the dialog is posted to the handler, so it
	 * happens on the handler's thread after the loading dialog is removed.
	 */
	private void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);

					fillTrackInfo(item, resolvedTrack, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same listener serves OK and Cancel, so the listener must switch on the button id. Back
	 * or a tap outside calls only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();

	}

	/**
	 * The track-info view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. The loading dialog's cancel stops a running
	 * fetch and removes the dialog, and with no running task it does nothing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			break;

			case DIALOG_LOADING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * A value of -1 means no ringtone request is waiting. The pair must survive the trip through
	 * the settings screen or the permission prompt, so every decline and every completion resets
	 * both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Runs on each showDialog, including managed dialogs restored after recreation. For track
	 * info, each of five sections shows its heading, divider and text only when the text is
	 * non-empty. For the loading dialog it starts the fetch that fits the row.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// A restored dialog whose flag is false is left unfilled.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View viewLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the scroll position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out,
								// since scrolling earlier would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			} else {
				return;
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			// A live stream uses ShoutcastInfoTask unless its URI equals lastBadHtml, and then the
			// empty stream details are shown at once. Any other row reads local metadata. Assets
			// open through openFd under the playlist folder, so folder "radio" and uri "a.mp3"
			// give "radio/a.mp3". Remote rows use RemoteInfoTask with the URI.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						ShoutcastInfoTask.DownloadListener listener = new ShoutcastInfoTask.DownloadListener() {
							@Override
							public void onTrackResolved(ResolvedTrack details) {
								showTrackInfo(item, details, null);
							}

							@Override
							public void onError(String html, int status) {
								lastBadHtml = html;
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, ResolvedTrack.empty(), null);
					}
				} else {
					pendingItem = item;

					InfoCallback listener = new InfoCallback() {
						@Override
						public void onInfoLoaded(TrackMetadata details) {
							showTrackInfo(item, null, details);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						infoTask = task;

						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_LOADING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				// Without a pending item, as after recreation with no saved item, the loading
				// dialog is dismissed with a toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_LOADING_TRACK_INFO);
							Toast.makeText(Radio258859.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share entry is pinned to the action bar with its icon when shown, or removed. Refresh
	 * stays only when the playlist is expandable, and a progress request parked earlier is applied
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private Toast toast = null;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio258859_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Manager actions. LOAD is sent from onCreate, EXPAND from reloadPlaylist and SAVE from
	 * savePlaylist.
	 */
	private static final String CACTION_EXPAND = "com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.action.EXPAND";
	private static final String CACTION_LOAD = "com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.action.LOAD";
	private static final String CACTION_SAVE = "com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.action.SAVE";

	/**
	 * Handles the manager's results. Both LOADED and EXPANDED adopt the manager's playlist with
	 * the saved repeat and shuffle modes, carry over the player position and redraw the list.
	 * LOADED also saves, while EXPANDED stops the refresh progress. NOT_LOADED falls back to a
	 * fresh expand, and among errors only ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is tested against the old playlist, before it is replaced, and a
				// service with no playlist counts as a match. matches can only be true inside the
				// non-null branch, so the later audioService calls have a service.
				boolean matches = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.matches(playlist)) {
						matches = true;
					}
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist serviceList = Radio258859_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					// The manager's list replaces ours; the repeat and shuffle modes are the
					// saved ones, whatever the file stored.
					playlist = serviceList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshList();
					savePlaylist();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Start the timer right away if we are in paused state.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				reloadPlaylist();
			} else if ("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matches = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.matches(playlist)) {
						matches = true;
					}
				}
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist serviceList = Radio258859_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshList();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Inflates the control stub, wires the buttons, builds the list, restores the saved dialog,
	 * title and menu state, and then gets the playlist. An expandable playlist is loaded from file
	 * by the manager, anything else is built from the resource arrays at once, and when the
	 * manager is already loading the result simply arrives as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio258859_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id given in radio_controls instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up controls.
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getThemeId(this);
		}

		// A fetch counts as running when the dialog was open or a pending row was saved, and
		// onPrepareDialog restarts it for the restored loading dialog.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setTitleText(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			isExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh launch. Recreation and launches from the notification reopen
		// the screen without restarting playback.
		autoPlayPending = savedInstanceState == null && fromNotification == false;
		boolean expandable = false;
		if (Radio258859_PlaylistManager.isLoading(this) == false) {
			expandable = Playlist.isExpandable(this, R.array.Radio258859_track_types,
					R.array.Radio258859_track_files);
			isExpandable = expandable;
			if (expandable) {
				refreshNeeded = true;

				// Don't let a stored playlist expire while track info is being shown.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}

				intent = new Intent(CACTION_LOAD, null, this, Radio258859_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
				intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio258859/" + "radio_playlist_2";
				builder = builder.fromResources(this, R.array.Radio258859_track_files, R.array.Radio258859_track_titles,
						R.array.Radio258859_track_descriptions, R.array.Radio258859_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshList();

			}
		} else {
			// While the manager is busy only a fresh start recomputes expandability. After
			// recreation the saved flags stand, and the progress display resumes when the manager
			// is in the middle of an expand.
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(this, R.array.Radio258859_track_types,
						R.array.Radio258859_track_files);
				isExpandable = expandable;
				refreshNeeded = expandable;

			}
			if (Radio258859_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotationIndex = display.getRotation();
		}

		// Applies theme-derived colors right away, and onToolbarSwatchReady replaces them when a
		// swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Binds AudioService with a START intent of player type 3 unless bound or already binding,
	 * binds the cache service, and registers the player, ringtone and playlist-manager receivers.
	 * Each receiver is registered only while its field is null, and onStop unregisters and nulls
	 * each one, so the two methods always come in pairs.
	 */
	@Override
	public void onStart() {
		super.onStart();

		podcastPreference = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBindRequested == false) {
			// Bind to the service so that we can get updates sent to us via broadcast.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// We want to know what is happening in the player.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// We want to know the status of the set ringtone request.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService can still hold the reference from an earlier binding, so the controls can
		// be refreshed before the new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * Cancels a running info fetch and drops the service reference, so callbacks that arrive late
	 * find no service.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and stops the blink and the progress
	 * display. titleView and seekBar are cleared so they are looked up again, which also makes the
	 * next updatePlaybackUi rewrite the title.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (isExpandable) {
			if (Radio258859_PlaylistManager.isSaving(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlink();
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress, and onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refresh ads.
		if (isExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}

	/**
	 * Replaced in onStart by the stored player type, and STREAM applies until then.
	 */
	private PlayerType podcastPreference = PlayerType.STREAM;

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
	 * Previous and next go to the service when it is on this playlist, and otherwise only move the
	 * local cursor and redraw, so the next play starts from the new row. Shuffle toggles the saved
	 * mode, and repeat cycles the saved mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set this playlist as playlist in the audio player.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					} else {
						if (id == R.id.prev) {
							boolean playing = isPlayingThisPlaylist();
							if (playing) {
								Intent intent = new Intent(audioService.getPreviousAction(), null, this,
										audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();

									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
											.show();
								}
							}
						} else {
							if (id == R.id.next) {
								boolean playing = isPlayingThisPlaylist();
								if (playing) {
									Intent intent = new Intent(audioService.getNextAction(), null, this,
											audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);

										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
												.show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									Playlist.ShuffleMode mode = getPlaylistMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
												getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
												getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										// The saved mode decides which one comes next.
										Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPreferences2().getString("REPEAT_MODE", "OFF"));
										if (mode == Playlist.RepeatMode.OFF) {
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
													getString(R.string.repeating_current_song));
										} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
													getString(R.string.repeating_all_songs));
										} else {
											setRepeatMode(Playlist.RepeatMode.OFF,
													getString(R.string.repeat_is_off));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keys must match those read in onCreate, including "LastBad7Html" exactly as spelled. The
	 * scroll offset comes from the live dialog view only while it is open, and otherwise
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", isExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every use checks for null or sits behind
	 * a check that implies it.
	 */
	private AudioService audioService;

	/**
	 * Ignores every player broadcast unless the service is on this playlist, so another screen's
	 * playback never changes these controls. STATE_CHANGED updates the title, buttons, seek bar
	 * and blink for each state and then redraws the list so row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean b = isPlayingThisPlaylist();
			if (b == false) {
				// We are not playing what this activity displays. We don't care about it.
				return;
			}

			if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name. Enum.valueOf throws for a
				// missing or unknown name.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

				switch (ps) {

					case Preparing:
						// Update main title.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The title is cleared after a stop unless it already shows the no_track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {

					int seekPos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty now-playing text shows the no_track placeholder.
				String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Keep the title cleared while the player is stopped.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
				}
				setTitleText(text);

			} else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and reads the playlist and both services through owner, which must
	 * be set before execute. The loop tests isCancelled on every row, so a cancel from onStop ends
	 * it early, and the Boolean result tells onPostExecute whether any row state changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio258859 owner;

		@Override
		protected final void onCancelled() {
		}

		// Brings the cache state of the playlist items in line with the files on disk
		// and with what the player is doing.
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheDownload = CacheSettings.isCachingEnabled();
				boolean autoDownloadCache = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// Determine if we should mark a track as playing.
					boolean b = owner.playlist.matches(owner.audioService.getPlaylist());
					// Outside this playlist an empty item stands in for the current one. b also
					// guards the per-row player updates, so no row is marked as playing then.
					AudioItem currentItem = b ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;

							boolean matches = item.isSameItem(currentItem);

							// For a downloaded row, a pinned entry loses its pin when caching is
							// off or its file is gone. An unpinned DOWNLOADED entry is pinned when
							// its file is valid and otherwise reset to NONE.
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem ci = owner.audioCacheService.getItem(uri);
								if (ci.cached) {
									// A pinned file requires a valid file.
									if (!(cacheDownload && owner.isCachedFileValid(ci.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheDownload && owner.isCachedFileValid(ci.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// A QUEUED row starts downloading when auto-download is on and the
								// row is downloadable and not live. PLAYING or STREAMING on a row
								// that is not the player's current item becomes STOPPED, which
								// clears marks left from earlier playback.
								if (autoDownloadCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!b || !matches)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row then takes STREAMING or PLAYING from the player, or
							// PAUSED, and a stopped player changes nothing.
							if (b && matches) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = owner.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem ci = owner.audioCacheService.getItem(uri);
								if (ci.cached) {
									// A pinned file requires a valid file.
									if (cacheDownload && owner.isCachedFileValid(ci.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheDownload && owner.isCachedFileValid(ci.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * The list is redrawn only when the task ran to the end, changed something and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if (isCancelled() == false && b && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list of parent class names comes from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
