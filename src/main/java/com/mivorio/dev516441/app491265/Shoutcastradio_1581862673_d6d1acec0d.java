/*
 * Runs a radio station list screen: a RecyclerView of playlist rows with play, pause and stop
 * controls that send intents to a bound AudioService, and a long-press menu for caching, sharing,
 * track details and setting a track as ringtone, notification or alarm sound. The playlist is
 * either built on the spot from four resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service, whose local broadcasts replace the playlist and pass it to the
 * audio service. onStart binds the audio and cache services and registers three local receivers;
 * onStop saves, unbinds and unregisters them. Auto-play, permission and track-info requests are
 * kept in fields until handled, then reset.
 */
package com.mivorio.dev516441.app491265;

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

public class Shoutcastradio_1581862673_d6d1acec0d extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  // ===========================================================
  // Constants
  // ===========================================================
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog ids for the managed showDialog/removeDialog calls. Id 3 is the indeterminate progress
   * dialog shown while track details are fetched, and it is onPrepareDialog for that id that
   * actually starts the fetch. Id 2 is the finished track-info dialog, filled from the trackInfo*
   * fields.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Keys in the activity's own getPreferences store, written by saveListState; of the three,
   * restoreListScroll reads back only the list index.
   */
  private static final String KEY_LIST_INDEX = "listIndex";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";

  /**
   * Launch-intent extras: AutoPlayTrack names a playlist index to start once both the service and
   * the playlist are ready (-1 when absent), and a true fromNotification turns off the default
   * auto-play of track 0 on a fresh launch.
   */
  private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION = "fromNotification";

  /**
   * Row layout passed to PlaylistAdapter when refreshPlaylistView creates the adapter for the
   * first time.
   */
  private static final int LIST_ROW_LAYOUT = R.layout.audio_list_row_shoutcastradio_1581862673_d6d1acec0d;

  // ===========================================================
  // Fields
  // ===========================================================

  private static boolean enabled = true;

  /**
   * toolbarColor holds the swatch color painted on the controls panel; textColor and tintColor
   * start from a fixed ARGB value and are overwritten by applyToolbarTheme when the theme or a
   * swatch supplies a color.
   */
  private int toolbarColor;
  private int textColor = -536870913;
  private int tintColor = -536870913;
  
  // Indicator to track the playlist's status
  private String statusText;
  
  // Audio service and connection
  private AudioService audioService;
  /**
   * serviceConnected turns true in onServiceConnected and false on disconnect or in onStop;
   * serviceBindRequested keeps onStart and playTrack from starting a second bind while one is
   * still outstanding, and onStop clears it together with serviceConnected.
   */
  private boolean serviceConnected = false;
  private boolean serviceBindRequested = false;
  /**
   * Set from the cache binder and read by the context-menu cache actions and CacheSyncTask; when
   * it is null those actions start AudioCacheService with an intent instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  
  // Broadcast receivers and managers
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each receiver is non-null only while registered with localBroadcastManager: onStart creates
   * and registers one when the field is null, and onStop unregisters it and nulls the field, so
   * registrations stay paired.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  // Playlist and asset management
  private Playlist playlist;
  /**
   * True when the track resource arrays describe a playlist that the manager service has to load
   * or expand. It decides whether onStop saves the playlist and whether onRestart refreshes ads,
   * and it is carried across recreation in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Started each time the cache service connects and cancelled in onStop; its result only triggers
   * a redraw of the list.
   */
  private CacheSyncTask cacheTask;
  
  // UI components
  protected RecyclerView recyclerView;
  /**
   * Kept so saveListState and restoreListScroll can read and set the first visible row.
   */
  protected LinearLayoutManager layoutManager;
  // Track info dialog
  private View trackInfoView;
  /**
   * Track-info dialog state: these fields are filled by loadTrackInfoDialog or the metadata
   * callback, read by onPrepareDialog, and written to and read from the saved instance state so
   * the dialog text survives recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is set before the progress dialog is shown, cleared
   * once a result arrives or the fetch is cancelled, and parcelled in onSaveInstanceState so
   * onCreate can tell a fetch was under way.
   */
  AudioItem pendingTrack;
  /**
   * The running detail fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Holds the last unusable HTML that the stream-info fetch reported through onError.
   * hasNewBadHtml compares a stream URI with it to decide whether to query the stream, and it is
   * saved and restored under the LastBad7Html key.
   */
  volatile String lastBadHtml;
  
  // Theme settings
  int themeColor = -1;
  
  // Settings and configuration
  private boolean autoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configRetained;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists and kept
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  // Ringtone and sound settings
  private boolean ringtoneEnabled = true;
  /**
   * Together with ringtoneEnabled above, these switches decide which long-press entries
   * onCreateItemContextMenu adds, and onContextItemSelected checks them again when an entry is
   * chosen; shareMenuEnabled controls the share action in the options menu.
   */
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Playlist index to auto-play, -1 for none. It is consumed by whichever of onServiceConnected or
   * refreshPlaylistView first sees both a playlist and a bound service, and it wins over
   * autoPlayPending, the request to start track 0 on a fresh launch.
   */
  private int autoPlayTrack = -1;
  /**
   * Dropped when the cache service disconnects.
   */
  private PendingTask pendingCacheCallback;
  
  // Permission request tracking
  private int pendingRequestType = -1;
  /**
   * With pendingRequestType above: the sound type (1 ringtone, 2 notification, 3 alarm) and the
   * playlist position of a set-sound request that is waiting on a permission; -1 in both means
   * nothing is pending. The type also serves as the runtime permission request code.
   */
  private int pendingRequestValue = -1;
  
  // UI state
  private Toast toast = null;
  /**
   * Phase of the paused-time blink; the blink runnable reads and flips it on each run.
   */
  private boolean timeTextVisible = false;
  /**
   * Screen rotation as it was in onCreate.
   */
  private int displayRotation = -1;
  
  // Handler for UI updates
  private final Handler handler = new Handler();
  
  // Menu item for refresh action
  private MenuItem refreshMenuItem;
  /**
   * Remembers that a spinner was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation.
   */
  private boolean refreshSpinning;
  
  // Static parent checker utility
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  // Now playing indicator
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    // Each run shows or hides timeTextView by the current phase and then flips the phase, so the
    // elapsed time flashes while playback is paused. Every place that stops the timer then forces
    // the view VISIBLE, because the stop can land on a hidden phase.
    @Override
    public void run() {
      if (timeTextView != null) {
        if (timeTextVisible) {
          timeTextView.setVisibility(View.VISIBLE);
        } else {
          timeTextView.setVisibility(View.INVISIBLE);
        }
        timeTextVisible = !timeTextVisible;
      }
    }
  });

  /**
   * Views are looked up lazily with findViewById wherever they are null; onStop nulls
   * trackTitleView and seekBar so the next use finds them again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView timeTextView;
  private ImageButton stopButton;

  /**
   * Assigned only in the Stopped branch of AudioServiceReceiver; the progress paths check it for
   * null and then update just the time text.
   */
  private SeekBar seekBar;

  // Audio service connection
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries the service through serviceRef; later steps still test audioService for
      // null before using it.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceConnected = true;
      
      // Update UI with current playback state
      updateNowPlaying();
      // updateNowPlaying above only acts when the service holds this activity's playlist; a paused
      // session on that playlist also restarts the blinking time display, which onStop had
      // stopped.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) blinkHelper.start();
      }
      
      // Merge and update current playlist
      if (playlist != null && audioService != null) {
        // When the service already has a non-empty playlist that matches() ours, the activity
        // adopts the service's instance so both share one current index and state; a service
        // playlist that doesn't match is left alone. When the service has no playlist or an empty
        // one, ours is handed to it.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Service has no playlist or an empty playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        
        // Auto-play selected track if pending
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // canAutoPlay is true when the service is stopped, or paused on some other playlist, so a
        // paused session of this playlist is not restarted. autoPlayTrack is tried before the
        // default track 0, and both requests are cleared whether or not playback started, so a
        // request is acted on at most once; with no playlist yet the block is skipped and
        // refreshPlaylistView handles the requests later.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // audioService keeps its last value here; it is only set to null in onDestroy.
      serviceConnected = false;
    }
  };

  // Audio cache service connection
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      
      // Points the cache service at its data files, then runs CacheSyncTask with this activity as
      // owner to reconcile every playlist row with the cache records.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Shoutcastradio_1581862673_d6d1acec0d_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.owner = Shoutcastradio_1581862673_d6d1acec0d.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // cacheTask is not touched here; onStop cancels it.
      cacheBound = false;
      pendingCacheCallback = null;
    }
  };

  // UI update runnable for playback progress
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Each run reads the position once and shows it, with -1 (no position known) displayed as
      // 0:00. It then re-posts itself one second later on the seek bar, or on the time view when
      // there is no seek bar, for as long as the service reports playing, so the chain ends by
      // itself when playback stops.
      if (audioService != null) {
        // Update progress bar
        if (seekBar != null) {
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          // Continue updating if still playing
          if (audioService.isPlaying()) {
            final View progressBar = seekBar;
            progressBar.postDelayed(this, 1000);
          }
        } else {
          // Update time text only
          final int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          // Continue updating if still playing
          if (audioService.isPlaying()) {
            final View timeView = timeTextView;
            timeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  // ===========================================================
  // Methods for/from SuperClass/Interfaces
  // ===========================================================

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title used for analytics comes from the same string resource the toolbar title uses in
    // onCreate.
    return getString(R.string.Shoutcastradio_1581862673_d6d1acec0d_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Activity type label; getEventName derives its event name from the same word.
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // The superclass is told not to apply its own window color handling.
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names that count as parent screens come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker, under the material key, whether a parent screen can be
    // reached.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 belongs to the write-settings screen opened by requestWriteSettingsThenSet.
    // Returning with access granted resumes the stored set-sound request through
    // setSoundWithPermission; returning without it drops the request. The superclass is called for
    // every request code.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingRequestValue != -1) {
          setSoundWithPermission(pendingRequestType, pendingRequestValue);
        }
      } else {
        pendingRequestType = -1;
        pendingRequestValue = -1;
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
      // Play hands the whole playlist to the service and starts it at the playlist's current
      // index, or 0 with no playlist. All transport buttons work through startService intents
      // whose actions come from the service, so a click before the service is bound does nothing.
      if (id == R.id.play) {
        // Start playback service
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          
          // Log playback analytics
          String activityName = getEventName();
          String screenTitle = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause and stop are sent without checking whose playlist the service is playing.
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // Previous button handling
        if (isCurrentPlaylistPlaying()) {
          // When the service is playing this playlist, skipping is left to it; otherwise only the
          // local current index moves and the rows are redrawn to show it, without starting
          // playback. With no playlist at all a toast explains why nothing happened.
          final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          // Set index directly when service isn't running
          playlist.previous();
          // Update recycler view
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Next button handling
        if (isCurrentPlaylistPlaying()) {
          final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          // Set next index directly when service isn't running
          playlist.next(Playlist.AdvanceReason.MANUAL);
          // Update recycler view
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggle shuffle mode
        Playlist.ShuffleMode currentMode = getShuffleMode();
        // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; the current mode comes from
        // the stored preference through getShuffleMode.
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycle through repeat modes
        switch (Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"))) {
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, driven by the stored
          // preference rather than the playlist field. valueOf needs that string to be a
          // RepeatMode name; setPlaylistRepeat only writes enum names.
          case OFF:
            setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setPlaylistRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(final int position) {
    // A negative position is ignored; any other goes to playTrack, which also moves the playlist's
    // current index.
    if (position < 0)
      return;
    playTrack(position);
    String eventName = getEventName();
    String title = getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    // Get the selected item
    if (playlist != null && playlist.isValidIndex(position)) {
      // Each entry's item id is the row position and its group id selects the action in
      // onContextItemSelected. A row with a null item still gets a generic header plus the sound
      // and share entries, but no track-info entry; an invalid index leaves the menu empty.
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
    
    // Add menu items based on enabled features
    if (ringtoneEnabled && isPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    // The ringtone entry above also requires telephony, as reported by isPhone.
    if (notificationSoundEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmSoundEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    } // End valid-index check
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist position, so an id of -1 marks an item not built for a row
    // and goes straight to the superclass.
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1: // Set as ringtone
        // Groups 1 to 3 share one flow: with write-settings access the request goes on to the
        // storage-permission check, otherwise the settings screen is requested first and
        // onActivityResult resumes the request when it returns.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, position);
          } else {
            requestWriteSettingsThenSet(1, position);
          }
        }
        break;

      case 2: // Set as notification sound
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, position);
          } else {
            requestWriteSettingsThenSet(2, position);
          }
        }
        break;

      case 3: // Set as alarm sound
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, position);
          } else {
            requestWriteSettingsThenSet(3, position);
          }
        }
        break;

      case 4: // Share
        // Sharing a row uses buildNowPlayingText for that row's item; an empty text falls back to
        // the app name inside the same listening_to string. A missing item or playlist shows a
        // toast and no share sheet.
        if (shareEnabled) {
          Intent shareIntent = null;
          String shareText;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
              shareText = buildNowPlayingText(currentItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppInfo.getAppName(this, themeColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        break;

      case 6: // Show track info
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            // Storing the item and showing the progress dialog is the whole request here;
            // onPrepareDialog for that dialog starts the fetch that matches the item's kind.
            pendingTrack = currentItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case 11: // Download, then play
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            // Only cacheable, non-live items can be downloaded
            if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
              // Separate request codes from RequestCodes.next() keep the play and load
              // PendingIntents distinct; the same code would let one replace the other.
              final int requestCode = RequestCodes.next();
              final Playlist currentPlaylist = playlist;
              final String title = currentItem.title;
              
              // Create play intent for playlist
              final Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
              
              // Add playlist data to intent
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.getActionPrefix());
              
              // Add additional metadata
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
              }
              
              // Add intent to load playlist if needed
              Intent loadIntent = Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.newLoadIntent(this, "Shoutcastradio_1581862673_d6d1acec0d_playlist.json");
              final PendingIntent loadPlaylist = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
              
              // Get pending intent for play action
              final PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
              
              // Start cache service for download
              if (pending != null) {
                // If service is already connected, use it directly
                if (audioCacheService != null) {
                  audioCacheService.download(currentItem.uri, false, true, pending);
                } else {
                  // Need to start service first
                  final Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", currentItem.uri);
                  serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pending);
                  startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      case 12: // Download
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          // Group 12 is the plain download: the same checks as group 11 but with AUTOPLAY false
          // and no play intent, sent either directly to the bound cache service or by starting it.
          if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              // Cache service not bound; start it with the request
              final Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", currentItem.uri);
              downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.downloadFile(currentItem.uri);
            }
          }
        }
        break;

      case 13:
        // Cancelling needs a bound cache service; without one the request is dropped.
        if (playlist != null && audioCacheService != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            audioCacheService.cancelDownload(currentItem.uri);
          }
        }
        break;

      // Groups 14 and 15 both start the row through playTrack.
      case 14: // Play
      case 15: // Play - same action
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16: // Pause
        // Pause and stop act only when the service holds this playlist and the row is its current
        // track; a long-press on any other row does nothing.
        if (audioService != null && playlist != null) {
          final boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null) {
          final boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          // For the current track this stops playback and then resets the cache's recorded size
          // for the row's URI to 0 when the cache service is bound; for any other row only the
          // size is reset, which needs the cache service. Rows are redrawn when anything changed.
          boolean needsRefresh = false;
          final boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            // Stop playback
            audioService.stopPlayback();
            
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(position), 0);
            }
            
            needsRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(position), 0);
            needsRefresh = true;
          }
          
          if (needsRefresh) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19: // Delete from cache
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          // Deletion goes to the bound cache service, or starts the service with a DELETE intent
          // carrying the URI when none is bound.
          if (currentItem != null) {
            if (audioCacheService == null) {
              // Cache service not bound; start it with the request
              final Intent deleteIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", currentItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteFile(currentItem.uri);
            }
          }
        }
        break;

      // Unknown groups are passed to the superclass, which decides whether the selection is
      // consumed.
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is pinned to the action bar when enabled and removed from the menu otherwise.
    if (shareMenuEnabled) {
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

    // Refresh action
    if (this.needRefreshAction) {
      // The refresh item is kept only for expandable playlists; a spinner requested before the
      // menu existed starts now that the item is known, and otherwise refreshMenuItem is nulled so
      // the spinner methods skip it.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        this.startRefreshSpinner();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  // Audio service broadcast receiver
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Listens for the audio service's local broadcasts, registered in onStart and unregistered
      // in onStop.
      String action = intent.getAction();

      // Every broadcast is ignored unless the bound service holds this activity's playlist, so
      // playback of a different playlist leaves these controls untouched.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must be a PlaybackState name; valueOf throws for anything else,
        // including null.
        String stateName = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
        
        // Handle state changes
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Stopped:
            // Reset the progress UI
            if (seekBar == null) {
              // onStop clears seekBar, so this branch finds it again before resetting the progress
              // to zero.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            // Update play/pause buttons
            updatePlayPauseButtons(false);

            // Reset blink timer
            if (blinkHelper != null && timeTextView != null) {
              blinkHelper.stop();
              timeTextView.setVisibility(View.VISIBLE);
            }
            
            // Reset track title if needed
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // The title is cleared unless it already shows the no-track text.
              setTrackTitle("");
            }
            break;

          case Preparing:
            // Preparing shows the service's now-playing text and switches the buttons to the
            // playing layout before any position exists, so progress and time start again at zero.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Update UI for preparing state
            updatePlayPauseButtons(true);

            // Reset blink timer
            if (blinkHelper != null && timeTextView != null) {
              blinkHelper.stop();
              timeTextView.setVisibility(View.VISIBLE);
            }

            // Reset progress
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Playing:
            // updateNowPlaying also posts the progress updater, which keeps the time moving while
            // Playing lasts.
            updateNowPlaying();

            // Update UI for playing state
            updatePlayPauseButtons(true);

            // Reset blink timer
            if (blinkHelper != null && timeTextView != null) {
              blinkHelper.stop();
              timeTextView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused shows the play button and starts the blink; the next Stopped, Preparing or
          // Playing state stops it.
          case Paused:
            // Update play/pause buttons
            updatePlayPauseButtons(false);

            // Start blink timer
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;

          default:
            break;
        }

        // Refresh list rows for the new state
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows are redrawn after any state change so each row can reflect the new playback state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");

        // A missing or empty text becomes the no-track string. A non-empty text that arrives after
        // the service has stopped is replaced by an empty title, but only when the title currently
        // shows something other than the no-track text.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
        // The position comes from the extra (0 when absent); it moves the seek bar when one is
        // known, and the time text is updated in both branches.
        if (seekBar != null) {
          final int pos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        } else {
          final int pos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");

        // A null message leaves the current title in place.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Audio cache service broadcast receiver
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Cache synchronization task
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute(); doInBackground reads the activity's playlist
     * and services through it.
     */
    Shoutcastradio_1581862673_d6d1acec0d owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // Walks every playlist row and reconciles the cache record for its URI with the files on
      // disk and with the player's state, returning whether any record changed so onPostExecute
      // can redraw. isCancelled() is checked before each row, so onStop's cancel ends the walk
      // between rows. Nothing is done without both a playlist and a cache service.
      boolean changed = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        // With caching disabled retainPinnedTracks is false, trackExists stays false below, and
        // every cached or downloaded record found is cleared or reset to NONE.
        final boolean retainPinnedTracks = CacheSettings.isCachingEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        boolean isCurrentPlaylist = false;

        // The current track is the service's item only when the service holds this playlist;
        // otherwise AudioItem.empty() is compared against each row.
        if (owner.audioService != null) {
          isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          final int trackCount = owner.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem track = owner.playlist.getItem(i);

            if (track != null) {
              final String uri = track.uri;
              final boolean isCurrentTrack = track.isSameItem(currentTrack);

              if (owner.audioCacheService.isDownloaded(uri)) {
                // Track is in cache
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                // A cached (pinned) record keeps its flag only while its file still exists; a
                // missing file or disabled caching clears the flag.
                if (cacheItem.cached) {
                  // Check if pinned track still exists
                  boolean trackExists = false;
                  if (retainPinnedTracks) {
                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      trackExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    }
                  }

                  // Reset flag if keep setting changed or file missing
                  if (!trackExists) {
                    owner.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check if track still exists
                  boolean trackExists = false;
                  if (retainPinnedTracks) {
                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      trackExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    }
                  }

                  // A downloaded record that isn't pinned is pinned when its file exists and reset
                  // to NONE when it doesn't; either way it counts as a change.
                  if (trackExists) {
                    owner.audioCacheService.setItemFlag(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // Handle queued or playing items
                CacheItem.CacheState cacheState = cacheItem.state;

                // cacheState comes from the record read before the updates above. A QUEUED record
                // restarts its download only with auto-download on and a downloadable, non-live
                // item; a PLAYING or STREAMING record is set to STOPPED unless it belongs to the
                // service's current track on this playlist.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  // Resume download if auto-download enabled
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    owner.audioCacheService.downloadFile(track.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // Reset state if not current track or playlist
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Update status for current track
              if (isCurrentPlaylist && isCurrentTrack) {
                // The service's current track then gets STREAMING or PLAYING while playing and
                // PAUSED while paused; a stopped current track is left as is. This runs whether or
                // not the URI has a cache record.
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
          // Without an audio service only the file checks run and play states are left as
          // recorded. A pinned record whose file still exists is skipped with continue, and no
          // queued downloads are restarted in this branch.
          final int trackCount = owner.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem track = owner.playlist.getItem(i);

            if (track != null) {
              final String uri = track.uri;

              if (owner.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                boolean trackExists;
                if (cacheItem.cached) {
                  // Check if pinned track still exists
                  trackExists = false;
                  if (retainPinnedTracks) {
                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      trackExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    }
                  }

                  if (trackExists) {
                    continue;
                  }

                  owner.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check if track still exists
                  trackExists = false;
                  if (retainPinnedTracks) {
                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      trackExists = new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    }
                  }

                  if (trackExists) {
                    owner.audioCacheService.setItemFlag(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        // No audio cache service
        AudioCacheService service = owner.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object o) {
      // doInBackground returns its boolean, boxed, so the unboxing below gets a non-null value. A
      // cancelled task skips the redraw.
      Boolean changed = (Boolean) o;

      if (!isCancelled()) {
        if (changed && owner.recyclerView != null) {
          final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  // ===========================================================
  // Methods
  // ===========================================================

  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (artist, album, year)", leaving out absent parts and their commas, adds the
    // URI after a space when the item reports a shareable URL, and wraps the result in the
    // listening_to string. E.g. title Morning Mix, no artist, album Live and year 1999 give
    // "Morning Mix (Live, 1999)". Without a title the name is just the URI, and a null item puts
    // an empty name into listening_to.
    String shareText = "";
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        nowPlaying = title;
        String artist = item.artist;
        String album = item.album;
        String extra = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasExtra = extra != null && extra.length() > 0;

        if (hasArtist || hasAlbum || hasExtra) {
          nowPlaying += " (";

          // Display artist if present, album if present, extra if present
          if (hasArtist) {
            nowPlaying += artist;
            if (hasAlbum) {
              nowPlaying += ", " + album;
            }
            if (hasExtra) {
              nowPlaying += ", " + extra;
            }
          } else if (hasAlbum) {
            nowPlaying += album;
            if (hasExtra) {
              nowPlaying += ", " + extra;
            }
          } else if (hasExtra) {
            nowPlaying += extra;
          }

          // Finished formatting new string
          nowPlaying += ")";
        }

        // Add URL to text if item is shareable
        if (item.isShareableUrl()) {
          // The URL is separated from the title part by one space.
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        // An untitled item gets the bare URI with no metadata or parentheses.
        String playingUri = item.uri;
        if (playingUri != null && playingUri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    shareText = getString(R.string.listening_to, nowPlaying);
    return shareText;
  }

  /**
   * Second gate of the set-sound flow, reached once write-settings access is present. With
   * WRITE_EXTERNAL_STORAGE granted it maps type 1, 2 or 3 to the RingtoneManager type and calls
   * setRingtoneForTrack at once. Otherwise it requests the permission, first showing a rationale
   * dialog when the platform asks for one, using the sound type as request code so
   * onRequestPermissionsResult can resume. The pending fields are set first and cleared after
   * immediate success, after a declined or cancelled rationale, and after the permission result.
   */
  private void setSoundWithPermission(int soundType, final int position) {
    // Store information about pending request
    pendingRequestType = soundType;
    pendingRequestValue = position;

    // Check storage permissions
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      // Permission already granted, proceed with request
      switch (soundType) {
        // A type outside 1 to 3 matches no case and just clears the pending request.
        case 1: // Ringtone
          setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: // Notification
          setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: // Alarm
          setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Clear pending request
      pendingRequestType = -1;
      pendingRequestValue = -1;
      return;
    }

    // Check if permission rationale is needed
    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (showRationale) {
      // Show rationale before requesting permission
      showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Only the positive button requests the permission, with the stored type as request
              // code; any other choice drops the request.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Shoutcastradio_1581862673_d6d1acec0d.this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
                  break;

                default:
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingRequestValue = -1;
            }
          });
    } else {
      ActivityCompat.requestPermissions(this,
          new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
    }
  }

  /**
   * Turns a stream-info result into dialog text and, through the handler, replaces the progress
   * dialog with the track-info dialog. Any result other than the ResolvedTrack.empty() instance
   * (compared by reference) puts the song title under the station title and lists status, listener
   * counts and bitrate; otherwise only the title and description are shown. Album, artist and year
   * stay empty for streams. pendingTrack is cleared first so onSaveInstanceState stops recording a
   * fetch in progress.
   */
  private void loadTrackInfoDialog(final AudioItem track, final ResolvedTrack resolved) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          if (resolved != null && resolved != ResolvedTrack.empty()) {
            final String eol = System.getProperty("line.separator");

            // E.g. station title A and song title B give A, a blank line, then B; an empty song
            // title leaves just A.
            trackInfoTitle = resolved.getSongTitle().length() > 0 ? track.title + eol + eol + resolved.getSongTitle() : track.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";

            // A status of 0 is shown as offline and any other value as online.
            trackInfoShoutcast = getString(resolved.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                eol + getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners) +
                eol + getString(R.string.metadata_peak_listeners, resolved.peakListeners) +
                eol + getString(R.string.metadata_max_listeners, resolved.maxListeners) +
                eol + getString(R.string.metadata_bitrate, resolved.bitrate);
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;
          } else {
            trackInfoTitle = track.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;
          }

          // Show track info dialog
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewBadHtml(track.uri);
        }
      });
    }
  }

  /**
   * Hands newPlaylist to the service after carrying over its position. When the service's playlist
   * is a different object that matches() the new one, the new index is the service's index if that
   * still points at the service's current item, or else where that item sits in the new list,
   * found by equality and then by URI (a lookup that finds nothing leaves the index as is). A
   * service playlist that doesn't match stops here without any hand-over. With no service playlist
   * the new one is handed over as is.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();

        if (!servicePlaylist.isIdentical((Object) playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          int selectedIndex = servicePlaylist.getCurrentIndex();
          if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              selectedIndex = newPlaylist.indexOf(currentItem);

              if (selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }

        // Applied even when the service already holds this very instance, so the playlist reports
        // the service's current state.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Both buttons report to the same click listener, which tells them apart by its which argument;
   * the cancel listener covers the dialog being dismissed without a button.
   */
  private void showPermissionDialog(String message,
                                        DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Shows pause and hides play only when the caller reports playing and the service holds this
   * playlist; any other case shows play and hides pause. Each button is looked up on first use.
   */
  private void updatePlayPauseButtons(boolean isPlayingOrPaused) {
    boolean isPlaying = isPlayingOrPaused && isCurrentPlaylistPlaying();

    // Update play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null string that differs from the stored bad HTML; null, or a string equal to
   * it, gives false. onPrepareDialog passes a stream URI and queries the stream only on true.
   */
  private boolean hasNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First gate of the set-sound flow when write-settings access is missing: it stores the request,
   * shows why access is needed and, on OK, opens the system write-settings screen for this package
   * with request code 50, which onActivityResult checks to resume the request. Cancel, back or
   * dismissal drops the request.
   */
  private void requestWriteSettingsThenSet(final int soundType, final int position) {
    // Store pending request for later
    pendingRequestType = soundType;
    pendingRequestValue = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Launch settings screen
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                startActivityForResult(intent, 50);
              }
              break;

              case DialogInterface.BUTTON_NEGATIVE:
                // User chose "No"
                pendingRequestType = -1;
                pendingRequestValue = -1;
                break;

              default:
                pendingRequestType = -1;
                pendingRequestValue = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Dialog cancelled
            pendingRequestType = -1;
            pendingRequestValue = -1;
          }
        });
  }

  /**
   * Applies the mode to both the activity's playlist and the service's playlist, which can be
   * separate objects, and persists the enum name under PLAYLIST_MODE for getShuffleMode to read
   * back. commit() writes synchronously on the UI thread. A null or empty message skips the toast,
   * which is how the options menu uses it.
   */
  private void setPlaylistShuffle(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // Save new shuffle state
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Show toast if message provided
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The service is told through setRepeatMode while the activity's playlist field is set directly;
   * the enum name is persisted under REPEAT_MODE, which the repeat button, expandPlaylist and the
   * playlist receiver read back.
   */
  private void setPlaylistRepeat(final Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    
    // Save repeat state
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Show toast if message provided
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Display a toast message
   * @param message Message to display
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created on first use and reused, so a new message replaces the text of the
      // existing toast instead of adding another.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Set selected track as a specific sound type
   * @param position Position of track in playlist
   * @param soundType Type of sound to set (ringtone, notification, alarm)
   */
  private void setRingtoneForTrack(int position, int soundType) {
    // Verify external storage is available
    if (!isStorageMounted()) {
      // getSoundTypeName throws for anything but the three RingtoneManager types, so soundType
      // here must already be one of those, not the 1 to 3 codes used by the menu. Each check below
      // ends with a toast on failure.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Get current playlist
    Playlist currentPlaylist = null;
    if (playlist != null) {
      currentPlaylist = playlist;
    }

    // Verify playlist exists
    if (currentPlaylist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // Get selected track
    AudioItem selectedItem = null;
    if (currentPlaylist.isValidIndex(position)) {
      selectedItem = currentPlaylist.getItem(position);
    }

    if (selectedItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Can't set live stream as sound
    if (selectedItem.type.isLiveStream()) {
      // Live streams have no file to set as a sound.
      String soundTypeName = getSoundTypeName(soundType);
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
      return;
    }

    // Ringtones need a device with telephony
    if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
      // Only the ringtone type needs telephony; notification and alarm sounds pass this check on
      // any device.
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // All checks passed, ready to set as ringtone
    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
    // The item itself, the playlist folder and the RingtoneManager type go to SetRingtoneService
    // as extras; SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR actions named
    // after that service.
    serviceIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", selectedItem);
    serviceIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
    serviceIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(serviceIntent);
  }

  private void setTimeText(String timeText) {
    // The time view is looked up on first use and again after onStop.
    if (timeTextView == null) {
      timeTextView = (TextView) findViewById(R.id.time_current);
    }
    if (timeTextView != null) {
      timeTextView.setText(timeText);
    }
  }

  /**
   * Colors the play, pause and stop icons and the title and time text. -1 means no color was
   * given: the text color then comes from the toolbar_theme attribute's style when that attribute
   * resolves, and keeps its previous value otherwise; any other value is used as is. tintColor
   * starts as the text color and becomes the theme's accent color when the attribute resolves.
   */
  private void applyToolbarTheme(int color) {
    int effectiveColor = color;
    
    // Determine text color based on provided color
    if (effectiveColor == -1) {
      int attrRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (attrRes != 0) {
        textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, attrRes));
      }
    } else {
      textColor = effectiveColor;
    }

    // Set icon tint color based on text color
    tintColor = textColor;
    int toolbarAttrRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarAttrRes != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarAttrRes), textColor);
    }

    // Apply text color to UI elements
    
    // Playback controls
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    
    // Track and time
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    // Stop button
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void setContentView() {
    // Uses the shared audio_main layout; onCreate then fills its music_controls stub with the
    // radio controls.
    setContentView(R.layout.audio_main);
  }

  /**
   * statusText is set even when no view is found, so the title still survives recreation through
   * onSaveInstanceState.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Moves the playlist's current index first, then asks the adapter for the row's item; nothing is
   * sent unless that item exists and the service is bound. The service gets the whole playlist and
   * a PLAY intent carrying the index. Clearing trackTitleView makes updateNowPlaying look the view
   * up again and rewrite the title from the service.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Get selected item
    AudioItem selectedItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = adapter.getItem(position);
    }

    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      // Start playback
      final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
      startService(playIntent);

      trackTitleView = null;

      // Bind first if the service is not connected yet
      if (!serviceConnected) {
        // When the connection has dropped, the same PLAY intent is used to bind again, and
        // onServiceConnected updates the display.
        serviceBindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Turns a RingtoneManager type into its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int nameRes;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameRes = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameRes = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameRes = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameRes);
  }

  /**
   * Produces radio_event from the activity type word.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a playlist built from the stored shuffle and repeat preferences, without resource
   * tracks, as the manager's current playlist, then starts the manager's EXPAND action with the
   * four track resource arrays and asks it to save to the playlist file afterwards. The refresh
   * spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class);
    
    // Create and store playlist
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Shoutcastradio_1581862673_d6d1acec0d/radio_playlist_16";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    builder.id = getClass().getName();
    final Playlist builtPlaylist = builder.build();
    Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.setCurrentPlaylist(builtPlaylist);
    
    // Add intent data
    expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581862673_d6d1acec0d_track_files);
    expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581862673_d6d1acec0d_track_titles);
    expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581862673_d6d1acec0d_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581862673_d6d1acec0d_track_types);
    expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862673_d6d1acec0d_playlist.json");
    expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(expandIntent);
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use or swaps the playlist into it, restores the saved scroll
   * position, and then settles auto-play the same way onServiceConnected does: autoPlayTrack
   * first, otherwise track 0 when autoPlayPending is set, and only when the service is stopped or
   * paused on another playlist. The requests are cleared only when both playlist and service
   * exist, so an unbound service leaves them for onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null)
      return;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, LIST_ROW_LAYOUT));
    } else {
      adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter) adapter).setPlaylist(playlist);
      }
    }

    restoreListScroll();

    boolean serviceHasSamePlaylist = false;
    if (playlist != null && audioService != null) {
      // Auto-play requested track
      if (autoPlayTrack >= 0) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        serviceHasSamePlaylist = playlist.matches(servicePlaylist);

        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (!autoPlayPending) {
        return;
      } else {
        final Playlist servicePlaylist = audioService.getPlaylist();
        serviceHasSamePlaylist = playlist.matches(servicePlaylist);

        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat settings, separate from the activity's
   * getPreferences store used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf needs the stored value to be a
   * ShuffleMode name, and setPlaylistShuffle only writes enum names.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
    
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
   * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
   */
  private void restoreListScroll() {
    SharedPreferences savedState = getPreferences(MODE_PRIVATE);

    // Restore scroll position
    if (savedState != null) {
      int listIndex = savedState.getInt(KEY_LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * A -1 from findFirstCompletelyVisibleItemPosition, as with an empty list or no fully shown row,
   * is stored as 0. The playlist's playback state name and current index are written in the same
   * commit.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences savedState = getPreferences(MODE_PRIVATE);
      if (savedState != null) {
        SharedPreferences.Editor editor = savedState.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, listIndex);

          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the bound service holds a playlist that matches() this one, whatever its
   * playback state, stopped included.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }
  
  /**
   * Below API 23 write-settings access needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Without a TelephonyManager the device is treated as a phone; with one, PHONE_TYPE_NONE means
   * no telephony.
   */
  private boolean isPhone() {
    boolean isPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return isPhone;
  }

  /**
   * Compares with the MEDIA_MOUNTED value of external storage state.
   */
  private static boolean isStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise records the request in
   * refreshSpinning for onCreateOptionsMenu. After an immediate start refreshSpinning is false.
   */
  private void startRefreshSpinner() {
    boolean startLater;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    } else {
      // Start once the refresh action exists
      startLater = true;
    }
    refreshSpinning = startLater;
  }

  /**
   * Collapses the action view if the item exists; the flag is cleared either way so no pending
   * start remains.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Acts only when the service holds this playlist. The title is written only when trackTitleView
   * hasn't been looked up yet, which playTrack and onStop arrange by clearing it. The time shows
   * the service position, 0:00 when unknown or with no current track, the progress updater is
   * posted when playing, and the buttons follow isPlaying.
   */
  private void updateNowPlaying() {
    if (audioService != null && isCurrentPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeTextView != null) {
          timeTextView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes to the manager through its static current-playlist slot, not an intent
   * extra; the SAVE intent carries only the file name.
   */
  private void savePlaylistToFile() {
    Intent saveIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.SAVE",
        null, this, Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862673_d6d1acec0d_playlist.json");
    Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Each managed dialog is created once per id and refreshed by onPrepareDialog on every
   * showDialog. The inflated info view is kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach its children; dismissing it by OK or cancel clears
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final android.support.v7.app.AlertDialog.Builder builder;
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Inflate and initialize track info dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the fetch and drops pendingTrack, but only
            // while a task is recorded.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  // Initialize UI on activity creation
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialize broadcast managers
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set activity title for toolbar
    setToolbarTitle(R.string.Shoutcastradio_1581862673_d6d1acec0d_activity_title);

    // Inflate controls panel
    ViewStub inflater = (ViewStub) findViewById(R.id.music_controls);
    // The controls stub is replaced by the radio controls layout; NO_ID leaves the inflated root
    // with the id from its own layout rather than an override. If inflation yields nothing the
    // stub is hidden.
    if (inflater != null) {
      inflater.setLayoutResource(R.layout.radio_controls);

      inflater.setInflatedId(View.NO_ID);
      View inflatedView = inflater.inflate();
      if (inflatedView == null) {
        inflater.setVisibility(View.GONE);
      }
    }

    // Initialize playback button listeners
    if (playButton == null) {
      // Play, pause and stop route their clicks to this activity's onClick.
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

// Stop button
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Setup recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows are laid out in a vertical LinearLayoutManager kept for scroll save and restore.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get theme color if not already set
    if (themeColor == -1) {
      // -1 means no theme id yet; the id is later passed to AppInfo.getAppName for share text.
      themeColor = AppInfo.getThemeId(this);
    }

    // Restore saved state
    boolean tracking = false;
    // Restores the track-info dialog fields, the title and the refresh flags. A parcelled
    // pendingTrack means a detail fetch was under way, which sets tracking and shortens the cache
    // age used below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      tracking = pendingTrack != null;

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

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } // savedInstanceState != null

    // Check for auto-play requests
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // The intent may name a track to auto-play; independently, a fresh launch that did not come
      // from a notification queues track 0 as well.
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
      fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
    }
    autoPlayPending = savedInstanceState == null & !fromNotification;

    // Check if playlist is expanding
    if (!Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.isLoadingOrExpanding(this)) {
      // Determine if we should expand playlist
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Shoutcastradio_1581862673_d6d1acec0d_track_types, R.array.Shoutcastradio_1581862673_d6d1acec0d_track_files);
      // If the manager is already loading or expanding, its broadcast will deliver the playlist.
      // Otherwise an expandable playlist is requested from the saved file with a maximum age, and
      // a plain one is built here from the four resource arrays.
      if (playlistExpandable) {
        needRefreshAction = true;
        // Accept a saved copy up to a day old, unless track info is being restored
        final long maxAge = showingTrackInfo || tracking ? 0 : (1000 * 60 * 60 * 24);

        // Load playlist from file
        final Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.LOAD", null, this,
            Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862673_d6d1acec0d_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
      } else {
        // Create a new playlist from built-in resources
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The built playlist carries the stored shuffle and repeat settings and the class name as
        // its id, which identifies it to the service.
        builder.name = "Shoutcastradio_1581862673_d6d1acec0d/radio_playlist_16";

        // Configure playlist
        final Playlist.PlaylistBuilder configured = builder.fromResources(this, R.array.Shoutcastradio_1581862673_d6d1acec0d_track_files, R.array.Shoutcastradio_1581862673_d6d1acec0d_track_titles,
            R.array.Shoutcastradio_1581862673_d6d1acec0d_track_descriptions, R.array.Shoutcastradio_1581862673_d6d1acec0d_track_types);
        configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
        configured.shuffleMode = getShuffleMode();
        configured.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        configured.id = getClass().getName();

        // Store playlist
        playlist = configured.build();
        // On a first creation audioService is still null at this point, so refreshPlaylistView
        // leaves the auto-play requests for onServiceConnected.
        refreshPlaylistView();
      }
    } else {
      // On recreation the restored flags are kept; a fresh start while the manager is busy
      // recomputes them from the resources.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Shoutcastradio_1581862673_d6d1acec0d_track_types, R.array.Shoutcastradio_1581862673_d6d1acec0d_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys control the music stream while this screen is visible.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Store initial display rotation
    final Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      // The rotation is read from the default display once, at creation.
      displayRotation = d.getRotation();
    }

    // Apply theme to this activity
    applyToolbarTheme(-1);
  }

  @Override
  public void onDestroy() {
    // Cancels a running detail fetch and drops references; the service binding itself is released
    // in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items not marked handled go to the superclass. The shuffle items apply the mode but leave
    // handled false, so the superclass sees them too, and the repeat items count as handled only
    // when a playlist exists.
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        // This item only shows a toast.
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.shuffle_mode_on:
        setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setPlaylistRepeat(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // The scroll position is saved first so refreshPlaylistView can restore it when the expanded
      // playlist arrives.
      case R.id.refresh:
        // Save current scroll position
        saveListState();

        // Start expanding playlist
        expandPlaylist();

        // Report analytics
        String eventTitle = getEventName();
        String screenTitle = getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        // Prefers the service's now-playing text, skipping the no-track placeholder, then adds the
        // current item's URL when it is shareable. A playlist without a service track but with a
        // current index uses buildNowPlayingText. A message still empty falls back to the app
        // name.
        String shareMessage = "";
        String trackTitle = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
          // Playlist is playing
          trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            shareMessage = getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareableUrl()) {
            // Append URL if shareable
            if (shareMessage.length() > 0) {
              shareMessage = shareMessage + " ";
            }
            shareMessage = shareMessage + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Playlist is stopped but has current item
          AudioItem currentItem = playlist.getCurrentItem();
          shareMessage = buildNowPlayingText(currentItem);
        }

        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to,
              AppInfo.getAppName(this, themeColor));
        }

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        startActivity(sendIntent);
        handled = true;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Saves the first visible row and playback position so a later refresh or recreation can
    // scroll back.
    super.onPause();

    // Save playlist state
    saveListState();

    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Fills the info dialog only while showingTrackInfo is set. The title falls back to
      // track_has_no_title; each section (artist, album, year, stream, description) shows its
      // heading, divider and text only when its field is non-empty, and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistSeparator != null) {
            artistSeparator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistSeparator != null) {
            artistSeparator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumSeparator = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.VISIBLE);
          }
          if (albumSeparator != null) {
            albumSeparator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.GONE);
          }
          if (albumSeparator != null) {
            albumSeparator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearSeparator = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.VISIBLE);
          }
          if (yearSeparator != null) {
            yearSeparator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.GONE);
          }
          if (yearSeparator != null) {
            yearSeparator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.VISIBLE);
          }
          if (shoutcastSeparator != null) {
            shoutcastSeparator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.GONE);
          }
          if (shoutcastSeparator != null) {
            shoutcastSeparator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
        View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.VISIBLE);
          }
          if (descriptionSeparator != null) {
            descriptionSeparator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied through post() so it runs after the dialog is
            // laid out; it is restored only when a description is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.GONE);
          }
          if (descriptionSeparator != null) {
            descriptionSeparator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // This is where the fetch starts. A live stream is queried for stream info only when
      // hasNewBadHtml(uri) is true, otherwise the dialog opens without stream data. An asset is
      // read through an AssetFileDescriptor, and any other item is fetched remotely by URI.
      // Successful results reach the dialog through the handler.
      final AudioItem item = pendingTrack;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // Resolve stream details
          if (hasNewBadHtml(item.uri)) {
            pendingTrack = item;
            final ShoutcastInfoTask.DownloadListener callback = new ShoutcastInfoTask.DownloadListener() {
              @Override
              public void onError(final String failedHtml, final int status) {
                // When the fetch returned unusable HTML it is stored in lastBadHtml; the empty
                // track that follows shows the dialog without stream data.
                if (failedHtml != null && failedHtml.length() > 0) {
                  lastBadHtml = failedHtml;
                }
              }

              @Override
              public void onTrackResolved(final ResolvedTrack track) {
                // The task is cleared before loadTrackInfoDialog, so a later cancel of the
                // progress dialog no longer finds a task to cancel.
                trackInfoTask = null;
                pendingTrack = null;
                loadTrackInfoDialog(item, track);
              }
            };
            final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
            trackInfoTask = shoutcastTask;

            // Execute task
            shoutcastTask.execute(new String[] {item.uri});
          } else {
            // Show stream details without resolved data
            loadTrackInfoDialog(item, ResolvedTrack.empty());
          }
        } else {
          pendingTrack = item;
          final InfoCallback loadDetailsCallback = new InfoCallback() {
            @Override
            public void onInfoLoaded(final TrackMetadata track) {
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (track != null) {
                      final String eol = System.getProperty("line.separator");

                      // Set text for dialog
                      trackInfoTitle = track.title.length() > 0 ? track.title + eol + eol + item.title : track.title;
                      trackInfoAlbum = track.album;
                      trackInfoArtist = track.artist;
                      trackInfoYear = track.year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = "";
                    } else {
                      // Set default text
                      trackInfoTitle = item.title;
                      trackInfoAlbum = "";
                      trackInfoArtist = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = "";
                    }

                    // Reset scroll position
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Show URI in toast notification
                    showToast(item.uri);
                  }
                });
              }
            }
          };
          
          // Asset items are read from the app's bundled assets rather than over the network.
          if (item.isAsset()) {
            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loadDetailsCallback);
            trackInfoTask = assetTask;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A playlist folder prefixes the asset path, e.g. folder music and uri a.mp3 open
              // music/a.mp3.
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetTask.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException e) {
              // When the asset cannot be opened the progress dialog is removed and only the URI is
              // shown in a toast; no info dialog appears.
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrack = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Shoutcastradio_1581862673_d6d1acec0d.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Show URI in toast notification
                    showToast(item.uri);
                  }
                });
              }
            }
          } else {
            // Remote items are fetched by URI with the same callback as assets.
            final RemoteInfoTask remoteTask = new RemoteInfoTask(loadDetailsCallback);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // Without a pending item the progress dialog is removed and an error toast is shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Shoutcastradio_1581862673_d6d1acec0d.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the sound types from setSoundWithPermission; a grant resumes
    // setRingtoneForTrack with the stored position and the matching RingtoneManager type, and a
    // denial does nothing. The pending request is cleared afterwards in every case, including
    // codes handed to the superclass.
    switch (requestCode) {
      case 1:
        // Permission to write ringtone was granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // Permission to write notification sound was granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // Permission to write alarm sound was granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingRequestValue, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset pending request data
    pendingRequestType = -1;
    pendingRequestValue = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Ads are refreshed on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is set before the superclass builds the instance and cleared again in onPause.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A parcelled pending item tells onCreate that a detail fetch was in progress.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    // Save track info dialog state
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is read from the live ScrollView only while it is showing;
    // otherwise the TrackInfoScrollY key is left out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Save spinner state
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save status text
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Load player type preference
    playerType = PodcastPreferences.getPlayerType(this);

    // Connect to playback service
    if (!serviceConnected && !serviceBindRequested) {
      // Binds with a START intent carrying the player type; the flag blocks a second bind until
      // onStop resets it.
      serviceBindRequested = true;

      final Intent startIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);

      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start where it isn't bound yet; its connection then runs
    // CacheSyncTask.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register for playback notifications
    if (audioServiceReceiver == null) {
      // The same audio broadcast actions are filtered here that AudioServiceReceiver checks, plus
      // TRACK_CHANGED; all three receivers are registered on the local broadcast manager, so only
      // broadcasts sent inside this app reach them.
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    // Register for ringtone notifications
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    // Register for playlist manager notifications
    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // Update player UI
    updateNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save playlist on stop
    if (playlistExpandable && !Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.isSavingOrExpanding(this)) {
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      savePlaylistToFile();
    }

    // Stop cache sync if needed
    if (cacheTask != null) {
      // Cancelling lets the sync loop stop at its next isCancelled() check.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Disconnect from audio service
    if (serviceConnected) {
      // Unbinding only happens for a live connection.
      unbindService(audioConnection);
      serviceConnected = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister audio service receiver
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister ringtone receiver
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Unregister playlist manager receiver
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The blink stops and the time is left visible so the next start doesn't resume on a hidden
    // phase.
    if (blinkHelper != null && timeTextView != null) {
      blinkHelper.stop();
      timeTextView.setVisibility(View.VISIBLE);
    }

    // Clear UI references
    trackTitleView = null;
    // Cleared so updateNowPlaying and the Stopped handler look them up again after the next start.
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // A swatch color other than -1 paints the controls panel. The textColor parameter shadows the
    // field; applyToolbarTheme then writes the field from it, with -1 falling back to the theme.
    if (color != -1) {
      // Use swatch color for the controls panel
      toolbarColor = color;
      
      // Apply color to controls panel
      LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsPanel != null) {
        controlsPanel.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // ===========================================================
  // Inner and Anonymous Classes
  // ===========================================================

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Handle ringtone setting result
      if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ringtone successfully set
      } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
        // Error setting ringtone
      }
    }
  }

  /**
   * Receives the playlist manager's broadcasts: LOADED and EXPANDED replace the activity's
   * playlist with the manager's current one, apply the stored repeat and shuffle modes, carry over
   * the service position and redraw the list; NOT_LOADED starts an expansion; an ERROR with status
   * ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Handle playlist loaded event
      if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // isCurrentPlaylist is computed against the old playlist, before it is replaced; a service
        // with no playlist counts as current.
        final boolean isCurrentPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // The saved repeat and shuffle modes are applied on every load or expand, overriding
        // whatever was saved with the playlist.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          // A loaded playlist is written straight back to the file; the expanded branch below
          // doesn't save, since the expand request already set SAVE_AFTER_EXPANDING.
          savePlaylistToFile();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlaying();

          // Update UI for paused state
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) blinkHelper.start();
          }
        }
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Playlist not loaded, expand it
        expandPlaylist();
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean isCurrentPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Hide progress indicator
        stopRefreshSpinner();
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Playlist saved event - no action needed
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorStatus = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");

        if (errorStatus != null) {
          // The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING has
          // an effect.
          final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

          switch (status) {
            case ERROR_EXPANDING:
              // Hide spinner on expansion error
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
