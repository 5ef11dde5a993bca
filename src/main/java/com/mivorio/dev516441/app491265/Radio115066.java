/*
 * Runs a radio playlist screen: the tracks show in a RecyclerView, playback goes through a bound
 * AudioService, and download state comes from a bound AudioCacheService. The playlist is built
 * straight from resource arrays in onCreate, or it is requested from the
 * Radio115066_PlaylistManager service. That service's PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the playlist, hand it to the audio service and redraw the list. onStart binds
 * both services and registers the local receivers, and onStop saves the playlist, unbinds and
 * unregisters. A fresh launch auto-plays once, either from refreshList or from the service
 * connection, whichever first finds both playlist and service present.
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
import android.graphics.Color;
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

import com.mivorio.dev516441.app491265.AudioService.PlaybackState;
import com.mivorio.dev516441.app491265.CacheItem.CacheState;
import com.mivorio.dev516441.app491265.Playlist.AdvanceReason;
import com.mivorio.dev516441.app491265.Playlist.ExpandMode;
import com.mivorio.dev516441.app491265.Playlist.RepeatMode;
import com.mivorio.dev516441.app491265.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio115066 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Set when the AudioCacheService connection reports in, and cleared in onStop or on
	 * disconnect. onStart binds only while it is false, and onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These three codes serve both as the pending request type and as the runtime-permission
	 * request code. That lets onRequestPermissionsResult map the code back to a RingtoneManager
	 * sound type.
	 */
	private static final int RC_RINGTONE = 1;
	private static final int RC_NOTIFICATION_SOUND = 2;
	private static final int RC_ALARM_SOUND = 3;
	/**
	 * Track whose details the fetching dialog loads. It is set before
	 * showDialog(DIALOG_FETCHING_INFO), read by onPrepareDialog, cleared when the fetch ends or is
	 * cancelled, and saved across recreation under "GettingTrackInfo".
	 */
	AudioItem pendingTrack;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The list on screen. It can be swapped for the audio service's own instance on connect, or
	 * for the playlist manager's loaded or expanded one.
	 */
	private Playlist playlist;
	/**
	 * True only on a first creation that was not opened from a notification. Whichever of
	 * refreshList or the service connection can act on it first plays track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_INFO = 3;
	/**
	 * Contents of the track info dialog. They outlive the dialog and go through the saved instance
	 * state, so a recreated activity can show the dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog should be open; both of its close paths set it false.
	 */
	boolean showingTrackInfo;
	/**
	 * Background task fetching track details; the progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog re-applies it after filling the description.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getThemeId, and it is later passed to
	 * AppInfo.getAppName for share text.
	 */
	int accentColor = -1;
	/**
	 * Type code (RC_*) and track index of a set-as-sound request that waits on a permission
	 * dialog, the system settings screen or a permission result. -1 in both means nothing is
	 * waiting.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermResult = -1;
	private PendingTask pendingAction;
	/**
	 * Stream URI whose last info fetch failed, so hasNewUrl skips fetching it again. The
	 * ShoutcastInfoTask listener writes it, and volatile makes the write visible to other threads.
	 */
	volatile String lastFailedUrl;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources.
	 * onStop saves and onRestart refreshes ads only in that case.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	private int toolbarColor;
	/**
	 * Foreground colour for the control icons and texts, and the accent derived from it;
	 * applyTheme replaces both.
	 */
	private int colorValue = -536870913;
	private int colorValueAlt = -536870913;

	/**
	 * serviceBound is set by playerConnection. serviceBindRequested stops onStart from issuing a
	 * second bindService while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches read by both the context menu builder and its item handler.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state and
	 * compared with the no_track string by the broadcast receiver.
	 */
	private String statusText;
	/**
	 * Visibility the blink timer applies next to the time text; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Posts dialog work to the thread that created the activity, so callbacks from background
	 * tasks do not touch views directly.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioService audioService;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 when absent. refreshList or the
	 * service connection plays it once and resets it, and it takes precedence over
	 * autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The shuffle mode saved under PLAYLIST_MODE, SEQUENTIAL when none is saved.
	 */
	private ShuffleMode getShuffleMode() {
		// Reads the same preference file that setShuffleMode writes, so the toggled mode survives
		// restarts.
		ShuffleMode mode = ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Shows progress by expanding the refresh item's action view. Before onCreateOptionsMenu has
	 * run there is no item, so the request is recorded and replayed from there.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}
	
	/**
	 * Collapses the spinner and drops any recorded request, so a menu created later does not
	 * restart it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * Scrolls to the index that saveListState stored under "listIndex" in the activity's own
	 * preferences, or to 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible
	 * (RecyclerView.NO_POSITION). It also stores the playlist's playback state name and current
	 * index; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. When the
	 * service lookup returns null it still answers true.
	 */
	private boolean hasTelephony() {
		TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = true;
		if (tman != null) {
			int phoneType = tman.getPhoneType();
			hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so the answer there is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			result = Settings.System.canWrite(this);
		return result;
	}
	
	/**
	 * Records the request, then asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes the request through
	 * setAsSoundWithPermission. Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermRequest = type;
		pendingPermResult = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingPermResult = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermResult = -1;
			}
		});
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * Keeps the running info fetch, the failed stream URI, the dialog contents and scroll, the
     * menu spinner flags and the status text. onCreate reads the same keys back.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        		outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view here, because trackInfoScrollY is
        // otherwise only reset to 0 when new info is shown.
        if (showingTrackInfo && trackInfoView != null) {
        		View v = trackInfoView.findViewById(R.id.scrollview);
        		if (v != null) {
        			trackInfoScrollY = v.getScrollY();
        			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
	
	/**
	 * Seeds the manager with an empty playlist that carries this screen's name, id and saved
	 * shuffle and repeat modes. It then asks the manager to build tracks from the four resource
	 * arrays and save the result to the JSON file. The answer comes back as a PLAYLIST_EXPANDED
	 * broadcast, or as an ERROR broadcast with ERROR_EXPANDING status; both hide the spinner shown
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio115066_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio115066/radio_playlist_7";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
		builder.id = getClass().getName();
		Radio115066_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115066_track_files);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115066_track_titles);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115066_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115066_track_types);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115066_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Shuffle and repeat modes live in this named file, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the screen's playlist and to the playlist the audio service currently
	 * holds, then persists it. The options menu passes null, so only the indicator button shows a
	 * toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist radioList = null;
		if (audioService != null)
			radioList = audioService.getPlaylist();
		if (radioList != null)
			radioList.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The service gets the mode through its own setter, while the local playlist field is written
	 * directly. The indicator button picks the next mode from the preference, so the preference
	 * must be kept in step too.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Shows pause instead of play only when the service is playing and its playlist matches this
	 * one; otherwise play is shown. The views are looked up lazily because the controls come from
	 * an inflated stub.
	 */
	private void updateControls(boolean radioIsPlaying) {
		boolean playing = radioIsPlaying && isPlaybackActiveForPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the share text. It starts with the title, adds artist, album and year in parentheses
	 * as available, then adds the URI when the item reports it as shareable; with no title only
	 * the URI is used. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)", which is then wrapped by the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}
				if (item.isShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				description = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}
		String action = getString(R.string.listening_to, description);
		return action;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio115066_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by the button constant.
	 * Dismissing without pressing a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request, then checks storage permission. When it is missing, the code either
	 * explains first (OK re-requests, using the stored type as request code) or requests at once;
	 * the answer arrives in onRequestPermissionsResult. When it is already granted, the sound is
	 * applied now and the record is cleared.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingPermRequest = type;
		pendingPermResult = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio115066.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermRequest = -1;
										pendingPermResult = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermRequest = -1;
								pendingPermResult = -1;
							}
						});
			} else 
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else {
			switch (type) {
				case RC_RINGTONE: 
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_NOTIFICATION_SOUND:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_ALARM_SOUND:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingPermResult= -1;
		}
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * grant is re-checked here rather than read from resultCode, and a waiting request goes on to
	 * the storage-permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean ok = canWriteSettings();
			if (ok) {
				if (pendingPermRequest != -1 && pendingPermResult != -1)
					setAsSoundWithPermission(pendingPermRequest, pendingPermResult);
			} else {
				pendingPermRequest = -1;
				pendingPermResult = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or at
	 * 0 without a playlist. Previous and next go to the service only while it is on this playlist.
	 * Otherwise they just move this playlist's selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaybackActiveForPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActiveForPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The saved repeat mode decides which one comes next.
				RepeatMode mode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
				// new mode.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	
	/**
	 * Inflates the controls into the stub, wires the buttons and restores the saved dialog and
	 * menu state. It then gets a playlist: built straight from resources when it is not
	 * expandable, or requested from the playlist manager with a LOAD intent when it is. If the
	 * manager is already loading, nothing new starts and only the refresh state is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio115066_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
			accentColor = AppInfo.getThemeId(this);
		}
		// Marks that an info fetch was running before recreation; it only changes the maximum age
		// passed with the LOAD request.
		boolean pausedPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				pausedPlaylist = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a first creation that did not come from a notification;
		// rotations and notification taps leave playback alone.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		if (!Radio115066_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio115066_track_types, 
					R.array.Radio115066_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is one day (86,400,000 ms), or 0 while a track info dialog or
				// info fetch is being restored.
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !pausedPlaylist) {
					maxAgeMillis = 86400000L;
				}
				intent = new Intent("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.action.LOAD", null, this, Radio115066_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115066_playlist.json");
				intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio115066/radio_playlist_7";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this,
							R.array.Radio115066_track_files,
							R.array.Radio115066_track_titles,
							R.array.Radio115066_track_descriptions,
							R.array.Radio115066_track_types);
				loaded.expandMode = ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// During a load already in progress, the flags are recomputed only on first creation;
			// otherwise the values restored from the bundle stand.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(
						this, 
						R.array.Radio115066_track_types, 
						R.array.Radio115066_track_files);
				playlistExpandable = needRefresh;
			}
			if (Radio115066_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, 
    			(LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        		displayRotation = display.getRotation();
        // WHITE tells applyTheme to use the toolbar theme's colours; onToolbarSwatchReady applies
        // the real swatch later.
        applyTheme(Color.WHITE);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * A WHITE argument means resolving the toolbar theme and using its foreground colour, keeping
	 * the previous value when the attribute is missing; any other value is used as given. The
	 * accent comes from the same theme and falls back to the foreground colour. The foreground
	 * then tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyTheme(int theme) {
		if (theme == Color.WHITE) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				theme = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, resId));
				this.colorValue = theme;
			}
		} else
			colorValue = theme;
		colorValueAlt = colorValue;
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			colorValueAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), colorValue);
		}
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null)
			txt.setTextColor(colorValue);
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null)
			txt.setTextColor(colorValue);
		img = (ImageView)findViewById(R.id.stop);
		if (img != null)
			img.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and
	 * with the service's playback state. It tells onPostExecute whether anything changed, so the
	 * list is redrawn. It starts each time the cache service connects, onStop cancels it, and its
	 * loops stop early once it is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio115066 activity;
		/**
		 * For each downloaded entry, a set cached flag is cleared if caching is off or the file is
		 * gone. An unflagged DOWNLOADED entry is flagged when caching is on and the file exists,
		 * and reset to NONE otherwise. Queued entries are downloaded when auto-download is on. A
		 * PLAYING or STREAMING mark on a track that is no longer current becomes STOPPED.
		 */
		@Override
		protected final Object doInBackground(Object[] p) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deletedExpired = CacheSettings.isCachingEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrackInfo = playlistIsPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int trackIndex = 0 ; trackIndex < size && !isCancelled() ; ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameItem(currentTrackInfo);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isFileDownloader = cacheItem.cached;
								if (isFileDownloader) {
									if (!(deletedExpired && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										if (deletedExpired && activity.cachedFileExists(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
										}
										result = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								if (downloadQueued && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheState.PLAYING 
										|| cacheState == CacheState.STREAMING) {
									if(!playlistIsPlaying || !isCurrentTrack){
										activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track of this playlist is then marked from the live
							// service: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped service leaves the mark as it is.
							if (playlistIsPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and playback marks
					// are left untouched.
					int size = activity.playlist.size();
					for (int trackIndex = 0 ; trackIndex < size && !isCancelled() ; ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								boolean isFileDownloader = cacheItem.cached;
								if (isFileDownloader) {
									if (!(deletedExpired && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										if (deletedExpired && activity.cachedFileExists(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return result;
		}
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean)result;
			if (!isCancelled() && b) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Track info inflates a view kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
	 * can reach it; closing it either way clears showingTrackInfo. The fetching dialog is
	 * indeterminate. Cancelling it cancels the task and removes the dialog, so the next showDialog
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_FETCHING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_FETCHING_INFO);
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
	 * Runs on every showDialog. For track info, each section (artist, album, year, server stats,
	 * description) appears with its heading and divider only when its text is non-empty, and an
	 * empty title becomes track_has_no_title. For the fetching dialog, this is where the fetch for
	 * pendingTrack starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String value = trackInfoTitle;
						if (value == null || value.length() == 0)
							value = getString(R.string.track_has_no_title);
						title.setText(value);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						// Show description heading and line
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = 
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out and the full height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_FETCHING_INFO) {
			// Live streams use ShoutcastInfoTask, unless their URI failed last time; then empty
			// info is shown at once. Asset tracks are read through AssetTrackInfoTask, and any
			// other track goes to RemoteInfoTask. Without a pending track, the dialog is removed
			// and a toast shown on the next handler turn.
			if (pendingTrack != null) {
				AudioItem item = pendingTrack;
				// The callbacks use this copy because pendingTrack may be cleared or replaced
				// before they run.
				final AudioItem pendingItem = item;
				if (item.type.isLiveStream()) {
					if (hasNewUrl(item.uri)) {
						pendingTrack = item;
						final ShoutcastInfoTask task = new ShoutcastInfoTask(
								new ShoutcastInfoTask.DownloadListener() {
							@Override
							public void onError(final String html, int status) {
								// The empty ResolvedTrack follows in onTrackResolved.
								lastFailedUrl = pendingItem.uri;
							}
							// Any result other than ResolvedTrack.empty() clears the failure mark,
							// so a stream that answers again is fetched normally next time.
							@Override
							public void onTrackResolved(final ResolvedTrack info) {
								if (info != ResolvedTrack.empty())
									lastFailedUrl = null;
								showTrackInfo(pendingItem, info);
							}
						});
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else 
						showTrackInfo(item, ResolvedTrack.empty());
				} else {
					pendingTrack = item;
					// Shared by the asset and remote tasks. On metadata it closes the progress
					// dialog and opens track info. The title comes from the tags when present and
					// from the item otherwise, the description comes from the item, and there are
					// no server stats.
					final InfoCallback assetFinishedListener = 
							new InfoCallback() {
						@Override
						public final void onInfoLoaded(TrackMetadata metadata) {
							// No metadata means the file could not be read.
							if (metadata == null) {
								showTrackInfo(pendingItem, ResolvedTrack.empty());
								return;
							}
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_FETCHING_INFO);
							trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : pendingItem.title;
							trackInfoArtist = metadata.artist;
							trackInfoAlbum = metadata.album;
							trackInfoYear = metadata.year;
							trackInfoShoutcast = "";
							trackInfoDescription = pendingItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(assetFinishedListener);
						infoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "radio" and
							// URI "a.mp3" give "radio/a.mp3". A null or empty folder leaves the
							// URI as it is.
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(pendingItem, ResolvedTrack.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(assetFinishedListener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_FETCHING_INFO);
						Toast.makeText(Radio115066.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * False for a null URI or for the URI that last failed; any other URI counts as new. Example:
	 * after "s1" failed, "s1" gives false and "s2" gives true.
	 */
	private boolean hasNewUrl(String url) {
		boolean result = false;
		if (url != null) {
			result = !url.equals(lastFailedUrl);
		}
		return result;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the handler, so it runs on
	 * the activity's thread even when a task listener calls in. The scroll resets to the top for
	 * the new content.
	 */
	private void showTrackInfo(final AudioItem trackItem, final ResolvedTrack info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_FETCHING_INFO);
					fillTrackInfo(trackItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewUrl(trackItem.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and, for live streams, the server statistics
	private void fillTrackInfo(AudioItem trackItem, ResolvedTrack info) {
		// With server statistics, the current song follows the title after a blank line: "Radio
		// One" and "Song" become "Radio One", two line separators, then "Song". The stats block
		// lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
		// Artist, album and year are always emptied, so their sections stay hidden.
		String shoutcast;
		if (info != null && info != ResolvedTrack.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? trackItem.title + separator + separator + info.getSongTitle() : trackItem.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = trackItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			result = true;
			int groupId = item.getGroupId();
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(trackIndex);
					if (pendingItem != null) {
						pendingTrack = pendingItem;
						showDialog(DIALOG_FETCHING_INFO);
					}
				}
			} else {
				Intent intent = null;
				switch (groupId) {
					case 1: // Set as ringtone
						if (ringtoneEnabled) {
							// Without write-settings access, the track index waits in
							// pendingPermResult while the user visits the system settings screen.
							if (canWriteSettings()) 
								setAsSoundWithPermission(RC_RINGTONE, trackIndex);
							else 
								requestWriteSettingsPermission(RC_RINGTONE, trackIndex);
						}
						break;
					case 2: // Set as notification sound
						if (notificationEnabled) {
							if (canWriteSettings()) 
								setAsSoundWithPermission(RC_NOTIFICATION_SOUND, trackIndex);
							else
								requestWriteSettingsPermission(RC_NOTIFICATION_SOUND, trackIndex);
						}
						break;
					case 3: // Set as alarm sound
						if (alarmEnabled) {
							if (canWriteSettings()) 
								setAsSoundWithPermission(RC_ALARM_SOUND, trackIndex);
							else 
								requestWriteSettingsPermission(RC_ALARM_SOUND, trackIndex);
						}
						break;
					case 4: // Share
						if (shareEnabled) {
							String action = null;
							if (playlist != null) {
								AudioItem trackItem = playlist.getItem(trackIndex);
								if (trackItem != null) {
									action = describeItem(trackItem);
									if (action.length() == 0)
										action = getString(
												R.string.listening_to, AppInfo.getAppName(this, accentColor));
								} else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, 
											Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(this, R.string.error_no_playlist, 
										Toast.LENGTH_LONG).show();
							if (action != null) {
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, action);
								startActivity(shareIntent);
							}
						}
						break;
					case 11: // Download and play
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable()) {
								if (!trackItem.type.isLiveStream()) {
									// The play intent and a playlist LOAD intent are wrapped as
									// PendingIntents, each with its own code from
									// RequestCodes.next(). They go to the cache download with the
									// autoplay flag set. With no bound cache service, the same
									// request goes out as a DOWNLOAD intent.
									int requestCode = RequestCodes.next();
									Playlist currentPlaylist = playlist;
									String trackTitle = trackItem.title;
									Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", 
											null, this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
									if (currentPlaylist != null)
										playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
									playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Radio115066_PlaylistManager.getNamePrefix());
									if (trackTitle != null && !trackTitle.isEmpty())
										playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", trackTitle);
									Intent playlistIntent = 
											Radio115066_PlaylistManager.createLoadIntent(this, "Radio115066_playlist.json");
									playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", 
											PendingIntent.getService(this, RequestCodes.next(), 
													playlistIntent, 0));
									PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, 
											playIntent, 0);
									if (playIntentPending != null) {
										if (audioCacheService != null) {
											audioCacheService.download(trackItem.uri, 
													false, true, playIntentPending);
										} else {
											Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, 
													getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", trackItem.uri);
											downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", playIntentPending);
											startService(downloadIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
													.show();
									}
								}
							}
						}
						break;
					case 12: // Download
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable()) {
								if (!trackItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(trackItem.uri);
									} else {
										// With no bound cache service, the download goes as an
										// intent, which the startService after the switch sends.
										intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, 
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", trackItem.uri);
										intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
									}
								}
							}
						}
						break;
					case 13: // Clear from cache
						if (playlist != null) {
							if (audioCacheService != null) {
								AudioItem trackItem = playlist.getItem(trackIndex);
								if (trackItem != null)
									audioCacheService.cancelDownload(trackItem.uri);
							}
						}
						break;
					case 14: // Play
					case 15:
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16: // Pause
						if (audioService != null && playlist != null) {
							boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
							boolean pausePlaying = playlistIsPlaying && playlist.isCurrentIndex(trackIndex);
							if (pausePlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							}
						}
						break;
					case 17: // Stop
						if (audioService != null && playlist != null) {
							boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
							boolean stopPlaying = playlistIsPlaying && playlist.isCurrentIndex(trackIndex);
							if (stopPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							}
						}
						break;
					// Stops playback first when the item is the service's current track on this
					// playlist. It then sets the cached size for the item's URI to 0 through the
					// cache service, and redraws the list when something changed.
					case 18:
						if (audioService != null && playlist != null) {
							boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
							boolean stopPlaying = playlistIsPlaying && playlist.isCurrentIndex(trackIndex);
							boolean refresh = false;
							if (stopPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
								}
								refresh = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					case 19: // Delete file
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								if (audioCacheService == null) {
									intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", 
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", trackItem.uri);
								} else
									audioCacheService.deleteFile(trackItem.uri);
							}
						}
						break;
					default:
						result = super.onContextItemSelected(item);
						break;
				}
				// Sends the intent left by cases 12, 16, 17 or 19, if any.
				if (intent != null) {
					startService(intent);
				}
			}
		} else
			result = super.onContextItemSelected(item);
		return result;
	}
	
	/**
	 * Reads the player type preference and binds the audio service unless it is bound or a bind is
	 * already requested. It also binds the cache service and registers the audio, ringtone and
	 * playlist-manager receivers on the local broadcast manager. Each step is skipped when its
	 * piece is already in place, so repeated starts do not double up. updatePlaybackView acts only
	 * when audioService is already set.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		updatePlaybackView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}
	
	/**
	 * Publishes the playlist to the manager before asking it to write "Radio115066_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.action.SAVE", null, this, Radio115066_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115066_playlist.json");
		Radio115066_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Request codes equal the RC_* type codes, and the track index comes from pendingPermResult,
	 * recorded before the request. A denial does nothing, and the record is cleared for every
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		switch (requestCode) {
			case RC_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case RC_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case RC_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermResult = -1;
	}

	

	/**
	 * Forces the share item into the action bar when sharing is on, and keeps refresh only when
	 * needRefresh is set. If showRefreshAction ran before the menu existed, the spinner starts now
	 * that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		boolean handled = false;
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, handled);
	}
	
	// Handles item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the scroll position and re-expands the playlist. Share prefers the
		// service's now-playing text and shareable URI, falls back to the current playlist item,
		// and lastly to the app name. Shuffle items are applied but reported as unhandled, and
		// repeat items count as handled only with a playlist; unhandled items go on to the
		// superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				String action = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track)))
						action = getString(R.string.listening_to, trackName);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUrl()) {
						if (action.length() > 0)
							action += " ";
						action += currentItem.uri;
					}
				} else if (playlist != null) {
					int pos = playlist.getCurrentIndex();
					if (pos != -1)
						action = describeItem(playlist.getCurrentItem());
				}
				if (action.length() == 0)
					action = getString(
							R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, action);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for playlists built by the manager.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves a manager-built playlist unless a save is already running. It cancels the cache sync,
	 * unbinds both services and unregisters all three receivers. It stops the blink with the time
	 * left visible, drops the stored title and seek bar views so they are looked up again, and
	 * collapses the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio115066_PlaylistManager.isSaving(this))
				savePlaylist();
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
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// With titleView null, the next updatePlaybackView reloads the title from the service.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * Cancels a running info fetch. audioService is dropped here rather than in onStop, so it
	 * stays set across stop and start.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * True only when the service is bound and holds a playlist matching this one. It is used to
	 * ignore playback that belongs to another screen's playlist.
	 */
	private boolean isPlaybackActiveForPlaylist() {
		boolean isActive = false;
		if (audioService != null && playlist != null) {
			isActive = playlist.matches(audioService.getPlaylist());
		}
		return isActive;
	}

	/**
	 * Polls the position once a second while the service plays. It reschedules itself on the seek
	 * bar when there is one, and on the time view otherwise; a position of -1 shows "0:00". It
	 * stops rescheduling once playback is not running.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};
	/**
	 * The time view is found lazily because it sits in the inflated controls.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Toggles the time text between visible and invisible on each tick, which gives the paused
	 * blink. Callers that stop it set the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Selects the index, then plays only when the adapter returns an item and the service is set.
	 * The service gets this playlist and a play intent with the index. If the binding has dropped,
	 * the same play intent is used to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes updatePlaybackView show the new track's title.
				titleView = null;
				if (serviceBound) {
					updatePlaybackView();
				} else {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneEnabled && hasTelephony())
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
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
	 * Checks in order that external storage is mounted, a playlist is present, the index is valid,
	 * the track is not a live stream, and, for ringtones, that the device has telephony. Each
	 * failed check shows a toast. On success the work goes to SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void setItemAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				boolean success = item != null;
				if (success) {
					if (item.type.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Follows the audio service's local broadcasts, dropping every one while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActiveForPlaylist())
				return;
			if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
				// Preparing resets the progress and shows the controls as playing. Playing
				// refreshes the view and stops the blink, and Paused starts the blink. Stopped
				// resets the progress and clears the title unless it already shows no_track. The
				// list is redrawn after any state change.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (Radio115066.this.audioService != null)
										setTrackTitle(Radio115066.this.audioService.getNowPlayingText());
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackView();
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title shows
				// something other than no_track. An empty or missing text becomes no_track.
				if (message != null && message.length() != 0) {
					if (audioService != null 
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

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
	 * Loaded and expanded playlists replace the current one, keeping the saved repeat and shuffle
	 * modes. They go to the service through syncServicePlaylist and the list is redrawn; only a
	 * loaded one is also saved back and refreshes the playback view. A failed load starts an
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service is set and
				// either has no playlist or holds one matching the current list.
				boolean playlistIsPlaying = !(audioService == null 
						|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist valid = Radio115066_PlaylistManager.getCurrentPlaylist();
				if (valid != null) {
					playlist = valid;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackView();
					if (audioService != null) {
						if (isPlaybackActiveForPlaylist() 
								&& audioService.getState() == PlaybackState.Paused 
								&& blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = !(audioService == null 
						|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist valid = Radio115066_PlaylistManager.getCurrentPlaylist();
				if (valid != null) {
					playlist = valid;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
				if (code != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	// Hands a newly loaded playlist to the service, keeping the track the service is on selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist object that does not match the new one,
		// nothing is handed over. Otherwise the service's current track stays selected: its index
		// is reused when it still points at the service's item, and else the item is found with
		// indexOf, then indexOfUri. Example: current index 3 but the track now at 5 gives 5.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.isIdentical((Object) playlist)) {
					if (!current.matches(newPlaylist))
						return;
					int checked = current.getCurrentIndex();
					if (checked == -1 || !AudioItem.areSame(current.getItem(checked), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							checked = newPlaylist.indexOf(track);
							if (checked == -1)
								checked = newPlaylist.indexOfUri(track.uri);
						} else
							checked = -1;
					}
					if (newPlaylist.isValidIndex(checked)) {
						newPlaylist.setCurrentIndex(checked);
					}
				}
				// Copied whenever the service has a playlist, including when the same instance is
				// handed back.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Creates the adapter on first use, or gives the existing one the new playlist, then scrolls
	 * back to the saved row. It then runs the one-time auto-play: the launch track index first,
	 * otherwise track 0 on a fresh launch. Either plays only when the service is stopped, or
	 * paused on another playlist. With no service yet, both flags stay for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, R.layout.audio_list_row_radio115066));
		} else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				// Example: a service paused on another screen's playlist leads to playback; one
				// paused on this playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
			} else
				return;
			autoPlayPending = false;
		}
	}
	/**
	 * A WHITE swatch leaves the controls' background as it is, while the theme colour still goes
	 * to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int theme) {
		if (color != Color.WHITE) {
			this.toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		this.applyTheme(theme);
	}
	
	/**
	 * statusText keeps the text, so it survives recreation even before the title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Acts only while the service is on this playlist. The title is reloaded only when titleView
	 * was reset, and the time shows the position or "0:00". Progress polling starts when playing,
	 * and the play and pause buttons follow the service state.
	 */
	private void updatePlaybackView() {
		if (audioService != null) {
			if (isPlaybackActiveForPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					if (pos != -1)
						setCurrentTimeText(TimeFormatter.format(pos));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying()) {
						if (currentTimeView != null)
							currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				} else
					setCurrentTimeText("0:00");
				updateControls(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * On connect, takes the service from the binder, refreshes the view and starts the blink when
	 * the service is paused on this playlist. A missing or empty service playlist is replaced by
	 * this one; a matching one is adopted instead, so screen and service share one instance.
	 * Pending auto-play then runs under the same stopped-or-paused-elsewhere rule as refreshList.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackView();
			if (audioService != null) {
				if (isPlaybackActiveForPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist radioList = audioService.getPlaylist();
				if (radioList == null 
						|| radioList != null && radioList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(radioList)) {
					playlist = radioList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(radioList);
				}
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, points the cache service at its data files and starts a CacheSyncTask against
	 * the newly bound service. On disconnect, it clears the flag and any pending action.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio115066_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio115066.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingAction = null;
		}
	};
	/**
	 * Null until cacheConnection sets it; callers check it and fall back to sending intents.
	 */
	private AudioCacheService audioCacheService;
}
