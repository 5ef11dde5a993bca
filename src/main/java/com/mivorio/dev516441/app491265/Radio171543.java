/*
 * Shows a radio playlist and sends play, pause, stop, skip, shuffle and repeat commands to a bound
 * AudioService, keeping the transport controls, seek bar and elapsed time in step with the
 * broadcasts that service sends back. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop saves the playlist, cancels cache syncing,
 * unbinds and unregisters them. For that reason every handler treats audioService and
 * audioCacheService as possibly null. The playlist is built straight from resource arrays, or,
 * when those arrays need expanding, loaded or expanded by Radio171543_PlaylistManager, whose
 * broadcasts replace the playlist field and hand it to the service through
 * syncPlaylistWithService. Per-item context menus set ringtone, notification or alarm sounds
 * through a two-step permission flow, share items, manage cache downloads, and fetch track info
 * into managed dialogs whose contents survive recreation through the saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter listeners;
 * setupPlaylistView passes this activity to the adapter, so row taps arrive in onItemClick and row
 * context menus are built in onCreateItemContextMenu.
 */
public class Radio171543 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
   private static boolean reserved = true;

   private static final String MY_AUDIO_CACHE_FILE = "audio_cache.dat"; // name of the android data file in which all the cache info is stored

   /**
    * Keys in the activity's own getPreferences store, written together by savePlaybackState;
    * restoreScrollPosition reads back the list index to scroll the list on the next setup.
    */
   private static final String PREF_LISTINDEX = "listIndex";
   private static final String PREF_PLAYSTATE = "playerState";
   private static final String PREF_CURRENT_TRACK = "currentTrack";

   /**
    * The same file name goes to the playlist manager's load, save and expand requests and to the
    * load intent attached to offline auto-play, so all of them work on one saved playlist.
    */
   static final String SAVED_PLAYLIST_FILENAME = "Radio171543_playlist.json";

   /**
    * Managed-dialog ids. GETTING_TRACK_INFO is a cancellable progress dialog whose onPrepareDialog
    * starts the fetch, and SHOW_TRACK_INFO displays the fields that showTrackInfo fills once the
    * fetch finishes.
    */
   private static final int DIALOG_SHOW_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Context-menu group ids: the group picks the action in onContextItemSelected, and the menu
    * item id carries the playlist index. onCreateItemContextMenu adds the track-info, ringtone,
    * notification, alarm and share groups; the cache and current-track groups are acted on
    * whenever a selected item carries them.
    */
   private static final int OPTION_GROUP_RINGTONE = 1;
   private static final int OPTION_GROUP_NOTIFICATION = 2;
   private static final int OPTION_GROUP_ALARM = 3;
   private static final int OPTION_GROUP_SHARE = 4;
   private static final int OPTION_GROUP_TRACK_INFO = 6;
   private static final int OPTION_GROUP_CACHE_ADD_FOR_OFFLINE = 11;
   private static final int OPTION_GROUP_CACHE_DOWNLOAD = 12;
   private static final int OPTION_GROUP_CACHE_CANCEL = 13;
   private static final int OPTION_GROUP_PLAY = 14;
   private static final int OPTION_GROUP_DEFAULT = 15;
   private static final int OPTION_GROUP_CURRENT_TRACK_PAUSE = 16;
   private static final int OPTION_GROUP_CURRENT_TRACK_STOP = 17;
   private static final int OPTION_GROUP_CURRENT_TRACK_RESET = 18;
   private static final int OPTION_GROUP_CACHE_DELETE = 19;

   /**
    * Each code does three jobs: it is stored as pendingRequestCode, it is passed as the
    * runtime-permission request code that comes back to onRequestPermissionsResult, and
    * setAsRingtone switches on it to pick the RingtoneManager type.
    */
   private static final int REQUEST_SET_RINGTONE = 1;
   private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_SET_ALARM_SOUND = 3;
   /**
    * Result code for the system write-settings screen, checked in onActivityResult. Its value is
    * apart from 1–3, so a returning settings screen is never taken for a storage-permission
    * result.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Static, so one checker serves every instance; isParentReachable asks it whether the parent
    * screen can be reached.
    */
   private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

   private int toolbarColor;
   private String statusText;
   /**
    * Assigned when audioConnection connects and cleared in onDestroy; serviceBound tracks whether
    * the binding itself is live.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set by cacheConnection on connect and cleared on disconnect or in onStop after unbinding, so
    * onStart rebinds only when this is false.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A new task is created and started on each cache-service connection and cancelled and dropped
    * in onStop.
    */
   private Radio171543.CacheSyncTask cacheTask;

   /**
    * The inflated SHOW_TRACK_INFO layout. onPrepareDialog fills it, and onSaveInstanceState reads
    * its scroll offset into trackInfoScrollY.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * Track-info fields are kept on the activity rather than in the dialog, so onSaveInstanceState
    * can store them and onCreate can restore them before the managed dialog is prepared again
    * after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched; it is non-null between the context-menu choice and
    * showTrackInfo, and a non-null value in the saved bundle makes onCreate treat track info as
    * showing.
    */
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Volatile, so a value written on one thread is seen by others; onPrepareDialog compares a
    * stream uri with it through isNewHtml before fetching stream info again.
    */
   volatile String lastHtml;

   /**
    * True when Playlist.isExpandable reports that the resource arrays need expanding; the playlist
    * then comes from the playlist manager, onStop saves it, and onRestart refreshes ads.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate for a fresh launch that did not come from a notification; setupPlaylistView
    * or onServiceConnected then starts track 0 if the service is stopped or paused on another
    * playlist, and clears it.
    */
   private boolean autoPlayPending;
   /**
    * Set when the activity retains state across a configuration change and cleared again in
    * onPause.
    */
   private boolean configChanging;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item, kept so showRefreshProgress and hideRefreshProgress can expand and
    * collapse its action view; it is null when refresh is hidden or the menu isn't built yet.
    */
   private MenuItem refreshItem;
   /**
    * Records a progress request made before refreshItem existed, so onCreateOptionsMenu can show
    * the progress once the menu is built; it is saved in and restored from the bundle.
    */
   private boolean progressPending;
   /**
    * Controls whether the refresh menu item is kept; it is set when the playlist is expandable and
    * carried across recreation in the bundle.
    */
   private boolean refreshNeeded;
   /**
    * True while the info dialog is on screen. Both dialog buttons clear it, and when it is true in
    * onCreate the saved playlist is loaded with a max age of 0 instead of a day.
    */
   boolean showingTrackInfo;

   private Playlist playlist;

   private PendingTask pendingTask;

   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * -1 means the theme has not been looked up; onCreate resolves it through AppInfo, and it is
    * used to pick the app name in share text.
    */
   int themeId = -1;
   /**
    * -1 means no ringtone action is waiting. requestWriteSettingsPermission and setAsRingtone set
    * it with pendingItemIndex, and every finishing or cancelling path sets both back to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * One Toast is reused by showToast, so a new message replaces the visible one instead of
    * queuing behind it.
    */
   private Toast toast = null;

   private int themeColor = -536870913;
   private int accentColor = -536870913;

   /**
    * serviceBound is true only while audioConnection is connected. bindRequested is set when a
    * bind is issued, so onStart does not bind a second time before the connection callback
    * arrives; onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   /**
    * Each of these flags gates both the context-menu entry and its handler in
    * onContextItemSelected, so clearing one both hides the action and ignores a stale menu
    * selection.
    */
   private boolean ringtoneEnabled = true;

   private boolean notificationEnabled = true;

   private boolean alarmEnabled = true;

   private boolean shareEnabled = true;

   /**
    * When false, onCreateOptionsMenu removes the share item instead of forcing it into the
    * toolbar.
    */
   private boolean shareMenuVisible = true;

   /**
    * Phase of the pause blink: the blink runnable hides the elapsed time when this is false and
    * shows it when true, flipping it on each tick.
    */
   private boolean titleBlinkOn = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it from
    * task callbacks run on the UI thread where dialogs and toasts may be touched.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate; -1 means no display was available.
    */
   private int rotation = -1;
   // track to play as soon as the audio service is available
   private int autoPlayTrack = -1;

   /**
    * On connect it stores the service, syncs the controls, reconciles which playlist the service
    * holds, and then settles any pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // we've bound to AudioService, cast the binder and get AudioService object
         ServiceBinder b = (ServiceBinder) binder;
         audioService = (AudioService) b.serviceRef.get();
         serviceBound = true;

         // sync the controls with the service
         updatePlaybackUi();

         // A service paused on this playlist is shown by blinking the elapsed time, the same as
         // when a Paused broadcast arrives.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            // if paused, start the blink timer
            startBlinking();
         }

         // Three cases. The service holds a non-empty playlist that matches ours, so we adopt the
         // service's copy. It holds a non-empty playlist that doesn't match, so it is left
         // untouched. It holds nothing or an empty list, so it is given ours.
         if (playlist != null && audioService != null) {
            // initialize service with current playlist
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null && audioPlaylist.size() != 0) {
               if (playlist.matches(audioPlaylist)) {
                  // Adopting the service's object means later shuffle, repeat and index changes
                  // made here act on the list the service is playing.
                  playlist = audioPlaylist; // playing this playlist already, use instead of mine to keep shuffle & repeat mode
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  // update playlist adapter with possibly modified playlist
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(audioPlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // auto play if still pending
            boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
            // An explicit track from the launching intent takes priority over the generic
            // start-at-0 case; both flags are cleared, so neither fires again on a later
            // reconnect.
            if (autoPlayTrack >= 0) {
               if (mayAutoPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }
            if (autoPlayPending) {
               if (mayAutoPlay) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * The cache binding runs its own reconciliation: each connect assigns audioCacheService, then
    * starts a CacheSyncTask that reads it, so the assignment has to come first.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // we've bound to AudioCacheService, cast the binder and get AudioCacheService object
         ServiceBinder b = (ServiceBinder) binder;
         audioCacheService = (AudioCacheService) b.serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrentFile(MY_AUDIO_CACHE_FILE);
         audioCacheService.preloadFile("Radio171543_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.radio = Radio171543.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         pendingTask = null;
      }
   };

   // toggles the visibility of the elapsed time while paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView != null) {
            if (titleBlinkOn) {
               timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });

   /**
    * Redraws the position from the service and re-posts itself every 1000 ms while the service
    * reports playing. Once playback stops it stops re-posting, so updatePlaybackUi has to post it
    * again when playing resumes.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService == null) {
            return;
         }
         if (seekBar != null) {
            int currentPosition = audioService.getPosition();
            // A position of -1 is treated as unknown and shown as 0:00; otherwise TimeFormatter
            // formats the position for the label.
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);
               setTimeText(TimeFormatter.format(currentPosition));
            }
            else {
               seekBar.setProgress(currentPosition);
               setTimeText("0:00");
            }
            // if the player is still playing, schedule this to run again in 1 second's time
            if (audioService.isPlaying()) {
               seekBar.postDelayed(Radio171543.this.progressUpdater, 1000L);
            }
            return;
         }
         // With no seek bar only the time label is updated, and the repost goes through
         // timeCurrentView instead.
         int currentPosition = audioService.getPosition();
         if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
         }
         else {
            setTimeText("0:00");
         }
         // if the player is still playing, schedule this to run again in 1 second's time
         if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(Radio171543.this.progressUpdater, 1000L);
         }
      }
   };

   //region PUBLIC_METHODS
   @Override
   public void onItemClick(int itemIndex) {
      // Negative indexes from the adapter are ignored; any other index goes to playTrack, which
      // also updates the playlist's current index.
      if (itemIndex < 0)
         return;

      playTrack(itemIndex);

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
      // For an index the playlist rejects, no entries are added, so an empty menu is left to the
      // framework.
      if (playlist == null || !playlist.isValidIndex(itemIndex))
         return;

      AudioItem item = playlist.getItem(itemIndex);
      // Track info needs an AudioItem to fetch from, so it is offered only when one exists;
      // otherwise the menu gets a generic title.
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(OPTION_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // A device without telephony gets no ringtone entry; startSetRingtone repeats this check for
      // the ringtone type.
      if (ringtoneEnabled && isPhoneAvailable()) {
         menu.add(OPTION_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
         menu.add(OPTION_GROUP_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
         menu.add(OPTION_GROUP_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
         menu.add(OPTION_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   public void onActivityResult(int requestCode, final int resultCode, Intent data) {
      // result for Write Settings permission request
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         // is permission granted now?
         if (canWriteSettings()) {
            // we were trying to do something?
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
               setAsRingtone(pendingRequestCode, pendingItemIndex);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }

      // Super runs for every request code, including REQUEST_WRITE_SETTINGS.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      int id = v.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // The service is given this playlist before the play intent is sent, so TRACK_INDEX
            // refers to a position in this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // start from current track, if known
            intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service is on another playlist or not bound, only our current index moves and
         // the rows are redrawn to show the new current item; nothing starts playing.
         if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) { // make it work for paused, too
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) { // make it work for paused, too
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Toggle between the two modes. setPlaylistMode stores the choice in preferences and
         // updates both our playlist and the service's.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // The stored name is read fresh each tap and cycles OFF to ONE_TRACK to ALL_TRACKS and
         // back to OFF. Enum.valueOf throws IllegalArgumentException if the stored string is not a
         // constant name.
         Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
         switch (repeatMode) {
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

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the playlist index set when the menu was built; -1 marks an entry that is
      // not one of this activity's track actions.
      int id = item.getItemId();
      if (id == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
         case OPTION_GROUP_TRACK_INFO:
            // is the current playlist valid?
            if (playlist != null) {
               // get information about track and display dialog
               AudioItem infoItem = playlist.getItem(id);
               if (infoItem != null) {
                  // Only the item is recorded here; onPrepareDialog for DIALOG_GETTING_TRACK_INFO
                  // picks the fetch method from the item type and starts it.
                  trackInfoItem = infoItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         case OPTION_GROUP_RINGTONE:
            if (ringtoneEnabled) {
               // On devices below M canWriteSettings is true, so these requests go straight to
               // setAsRingtone; otherwise the write-settings dialog stores the request and
               // onActivityResult replays it.
               if (canWriteSettings()) {
                  setAsRingtone(REQUEST_SET_RINGTONE, id);
                  break;
               }
               requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
            }
            break;

         case OPTION_GROUP_NOTIFICATION:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setAsRingtone(REQUEST_SET_NOTIFICATION_SOUND, id);
                  break;
               }
               requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
            }
            break;

         case OPTION_GROUP_ALARM:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setAsRingtone(REQUEST_SET_ALARM_SOUND, id);
                  break;
               }
               requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
            }
            break;

         case OPTION_GROUP_SHARE:
            if (shareEnabled) {
               // share item via email, Twitter, Facebook etc
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem shareItem = playlist.getItem(id);
                  if (shareItem != null) {
                     // The share text is the now-playing sentence for this item, falling back to a
                     // sentence naming the app when the result is empty.
                     String listeningTo = buildNowPlayingText(shareItem);
                     if (listeningTo.length() == 0) {
                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;

         case OPTION_GROUP_CACHE_ADD_FOR_OFFLINE:
            if (playlist != null) {
               AudioItem cacheItem = playlist.getItem(id);
               if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                  // create pending intent to attach to cache service command
                  int requestCode = RequestCodes.next();
                  Playlist pl = playlist;
                  String title = cacheItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", id);
                  playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                  if (pl != null) {
                     playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", pl.id);
                  }
                  // The play intent carries what the audio service needs to find and reload this
                  // playlist later: its id, the manager action prefix, and a PendingIntent that
                  // loads the saved playlist file.
                  playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Radio171543_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio171543_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                  playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

                  if (pending != null) {
                     // When the cache service is bound it is called directly; otherwise it is
                     // started with a DOWNLOAD intent carrying the same uri, the autoplay flag and
                     // the PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.download(cacheItem.uri, false, true, pending);
                     }
                     else {
                        // build an intent to start the download
                        Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", cacheItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pending);
                        startService(cacheIntent);
                     }
                     getAnalyticsEvent();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case OPTION_GROUP_CACHE_DOWNLOAD:
            if (playlist != null) {
               AudioItem cacheItem = playlist.getItem(id);
               if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                  // Same two routes as offline-add but without autoplay: a direct downloadFile
                  // call when bound, or a DOWNLOAD intent with AUTOPLAY false otherwise.
                  if (audioCacheService == null) {
                     // build an intent to start the download
                     Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", cacheItem.uri);
                     cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
                  else {
                     audioCacheService.downloadFile(cacheItem.uri);
                  }
               }
            }
            break;

         case OPTION_GROUP_CACHE_CANCEL:
            // Cancelling needs the bound cache service; without it the selection does nothing.
            if (playlist != null && audioCacheService != null) {
               AudioItem cacheItem = playlist.getItem(id);
               if (cacheItem != null) {
                  audioCacheService.cancelDownload(cacheItem.uri);
               }
            }
            break;

         case OPTION_GROUP_PLAY:
         // Both groups play the track at the selected index.
         case OPTION_GROUP_DEFAULT:
            playTrack(id);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

         case OPTION_GROUP_CURRENT_TRACK_PAUSE:
            // Pause and stop act only when the service is on this playlist and the selected index
            // is its current track, so a stale menu cannot pause a different track.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case OPTION_GROUP_CURRENT_TRACK_STOP:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case OPTION_GROUP_CURRENT_TRACK_RESET:
            // The cache record's size is set to 0 when the cache service is bound; if the item is
            // the current track, playback is stopped first. Rows are redrawn only when something
            // changed.
            if (audioService != null && playlist != null) {
               boolean changed = false;
               // is it playing?
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setItemSize(playlist.getUri(id), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemSize(playlist.getUri(id), 0);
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

         case OPTION_GROUP_CACHE_DELETE:
            // Deletion goes through the bound service when available, otherwise through a DELETE
            // intent that starts it.
            if (playlist != null) {
               AudioItem cacheItem = playlist.getItem(id);
               if (cacheItem != null) {
                  if (audioCacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", cacheItem.uri);
                     startService(intent);
                  }
                  else {
                     audioCacheService.deleteFile(cacheItem.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio171543_activity_title);

      // inflate the radio_controls view stub
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated view keeps the id from its own layout rather than taking one
         // from the stub.
         controlsStub.setInflatedId(View.NO_ID);
         View controls = controlsStub.inflate();
         if (controls == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // setup the play, pause and stop buttons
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

      // set up the recycler view
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Tells the RecyclerView that adapter changes do not alter its size, so it can skip
      // re-measuring itself for them.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // app theme
      if (themeId == -1) {
         themeId = AppInfo.getThemeId(this);
      }

      boolean savedShowingTrackInfo;
      // Restores the keys written by onSaveInstanceState. A missing key reads as false, null or 0.
      if (bundle != null) {
         showingTrackInfo = savedShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

         lastHtml = bundle.getString("LastBad7Html");

         // Get the currently requested track info if there is one
         trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         // A fetch that was still running counts as showing track info, so the max-age rule below
         // keeps the saved playlist.
         if (trackInfoItem != null) {
            savedShowingTrackInfo = true;
         }

         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

         statusText = bundle.getString("StatusText");
         if (statusText != null) {
            // Puts the last title text back on screen straight away, before the service has
            // connected.
            setTrackTitle(statusText);
         }

         progressPending = bundle.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      else {
         savedShowingTrackInfo = false;
      }

      boolean fromNotification;
      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no track was requested; onServiceConnected or setupPlaylistView consumes a
         // non-negative value once.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      else {
         fromNotification = false;
      }

      // Recreation and notification launches do not auto-play, so returning to the screen does not
      // restart playback.
      autoPlayPending = bundle == null && !fromNotification;

      // get our playlist
      if (!Radio171543_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio171543_track_types, R.array.Radio171543_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;

            // load saved data
            // if we are creating the activity after having shown track info, don't throw away track info
            long maxAgeMillis = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L;

            Intent loadIntent = new Intent("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.LOAD", null, this, Radio171543_PlaylistManager.class);
            loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
            loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            startService(loadIntent);
         }
         else {
            // playlist is populated from resources
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Radio171543/radio_playlist_8";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio171543_track_files,
                  R.array.Radio171543_track_titles,
                  R.array.Radio171543_track_descriptions,
                  R.array.Radio171543_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();

            setupPlaylistView();
         }
      }
      else {
         // On a fresh launch during a load the expandable flag is recomputed; after recreation the
         // value restored from the bundle is kept.
         if (bundle == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio171543_track_types, R.array.Radio171543_track_files);
         }

         if (Radio171543_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // make the 'Volume' keys change the media volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // show banner ads
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // get display rotation value
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // getDefaultDisplay can return null, in which case rotation stays at -1.
      if (display != null) {
         rotation = display.getRotation();
      }
      // -1 asks applyThemeColor to take the color from the toolbar theme; onToolbarSwatchReady
      // calls it again with a concrete color later.
      applyThemeColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_SHOW_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

         case DIALOG_GETTING_TRACK_INFO:
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog builds a fresh one. If no task is running, nothing is cleared.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }

            });
            return progressDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuVisible) {
         // if we have share enabled, make sure it is visible
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // do we need to refresh?
      if (refreshNeeded) {
         // Save reference to refresh item so we can manipulate it as a progress control
         refreshItem = menu.findItem(R.id.refresh);
         // start the progress indicator if it's required
         if (progressPending) {
            showRefreshProgress();
         }
      }
      else {
         refreshItem = null;
         // hide the refresh item.
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;

      switch (item.getItemId()) {
         // This choice always shows a "no current track" toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.refresh:
            // The scroll position and playback state are saved before the list is replaced by the
            // expansion.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;

         case R.id.share:
            // share current song, or song you last played
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem shareItem = audioService.getCurrentItem();
               if (shareItem != null && shareItem.isShareableUrl()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += shareItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;

         // The mode is stored and applied, but handled stays false, so these items also reach
         // super.onOptionsItemSelected.
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

         default:
            handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      savePlaybackState();
      configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
      // fetch that suits the item's type.
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_SHOW_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) { // protect against possible race condition when screen rotates
            // Set title
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               // An empty or missing title falls back to a "no title" string instead of leaving
               // the line blank.
               title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set artist where defined
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field follows one pattern: heading, divider and text are shown
            // together when the value is non-empty, and all three are hidden otherwise, so no
            // empty section appears.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artist != null) {
                  artist.setText(trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artist != null) {
                  artist.setVisibility(View.GONE);
               }
            }

            // Set album where defined
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (album != null) {
                  album.setText(trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (album != null) {
                  album.setVisibility(View.GONE);
               }
            }

            // Set year where defined
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (year != null) {
                  year.setText(trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (year != null) {
                  year.setVisibility(View.GONE);
               }
            }

            // Set shoutcast track info where defined
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcast != null) {
                  shoutcast.setText(trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcast != null) {
                  shoutcast.setVisibility(View.GONE);
               }
            }

            // Set description where defined
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (description != null) {
                  description.setText(trackInfoDescription);
                  description.setVisibility(View.VISIBLE);

                  // Post scroll operation on scroll view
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
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (description != null) {
                  description.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         final AudioItem item = trackInfoItem; // in case another call sets it to null

         if (item != null) { // protect against possible race condition when screen rotates
            // is it a shoutcast stream?
            if (item.type.isLiveStream()) {
               // if the page hasn't changed since we last asked for this info, just display it now
               if (isNewHtml(item.uri)) {
                  trackInfoItem = item;
                  ShoutcastInfoTask.DownloadListener cb = new ShoutcastInfoTask.DownloadListener() {
                     @Override
                     public void onTrackResolved(ResolvedTrack trackInfo) {
                        showTrackInfo(item, trackInfo, null);
                     }

                     @Override
                     public void onError(String html, int status) {
                        // For these two statuses the returned html is stored in lastHtml; other
                        // errors leave it unchanged, and the progress dialog stays until
                        // cancelled.
                        if (status == ShoutcastInfoTask.STATUS_NOT_SHOUTCAST || status == ShoutcastInfoTask.STATUS_UNREADABLE) {
                           lastHtml = html;
                        }
                     }
                  };
                  ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, ResolvedTrack.empty(), null);
               return;
            }

            trackInfoItem = item;
            InfoCallback cb = new InfoCallback() {
               @Override
               public void onInfoLoaded(TrackMetadata metadata) {
                  showTrackInfo(item, null, metadata);
               }
            };
            // Assets are opened with the playlist folder as a prefix. Example: folder "radio" and
            // uri "a.mp3" give "radio/a.mp3"; an empty or null folder uses the uri alone.
            if (item.isAsset()) {
               AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
               trackInfoTask = task;
               try {
                  String assetPath = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // If playlist has a folder, prepend it
                  String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException ex) {
                  ex.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        public void run() {
                           removeDialog(DIALOG_GETTING_TRACK_INFO);
                           showTrackInfo(item, ResolvedTrack.empty(), null);
                        }
                     });
                  }
                  return;
               }
            }
            // download the file & parse out the track info
            RemoteInfoTask task = new RemoteInfoTask(cb);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }

         // With no item left, for example after a cancel raced a rotation, the progress dialog is
         // removed on the next loop pass and an error toast is shown.
         if (handler != null) {
            handler.post(new Runnable() {
               public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  Toast.makeText(Radio171543.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // Permission granted.
               startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // Permission granted.
               startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // Permission granted.
               startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // the pending request is finished either way
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // show delayed ads if ready to show them
      if (playlistExpandable) {
         AdManager.refresh();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (trackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      bundle.putString("LastBad7Html", lastHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The live scroll offset is read only while the dialog and its view exist; otherwise the key
      // is left out and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) { // protect against possible race condition on screen rotate
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackInfoTitle);
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", progressPending);
      bundle.putBoolean("NeedRefreshAction", refreshNeeded);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   public void onStart() {
      super.onStart();

      playbackMode = PodcastPreferences.getPlayerType(this);

      // bind to the audio service
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
         // BIND_AUTO_CREATE creates the service if it isn't running; the result arrives later in
         // audioConnection.
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // set up the receiver that will listen for updates from the audio service
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // set up the receiver that will listen for results from the SetRingtoneService
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Receives the playlist manager's load, save, expand and error results; load and expand
      // results replace the playlist field.
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      updatePlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Save the playlist if it's expandable and saving isn't in progress already
      if (playlistExpandable && !Radio171543_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // stop syncing cache items
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // unbind audio service
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // unregister broadcast receivers
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Stopping the blink also makes the elapsed time visible again, so it is not left hidden
      // mid-blink.
      stopBlinking();
      // discard views that might be recreated
      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarSwatch, int myThemeColor) {
      // Make sure the controls background matches the toolbar color
      if (toolbarSwatch != -1) {
         toolbarColor = toolbarSwatch;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColor(myThemeColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }
   //endregion

   //region PROTECTED_METHODS
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio171543_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent screens are listed in a resource array, and isParentReachable checks them through
      // the shared navChecker.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return navChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   //endregion

   //region PRIVATE_METHODS
   private String buildNowPlayingText(AudioItem audio) {
      String trackInfo = "";

      if (audio != null) {
         String title = audio.title;
         if (title != null && title.length() > 0) {
            String artist = audio.artist;
            String album = audio.album;
            String year = audio.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               // Examples: artist "A" and year "Y" give "T (A, Y)"; album "B" and year "Y" give "T
               // (B, Y)"; only year "Y" gives "T (Y)"; none of the three leaves "T".
               String details = title + " (";
               if (hasArtist) {
                  details += artist;
                  if (hasAlbum) {
                     details += ", " + album;
                  }
                  if (hasYear) {
                     details += ", " + year;
                  }
               }
               else if (!hasAlbum) {
                  if (hasYear) {
                     details += year;
                  }
               }
               else {
                  details += album;
                  if (hasYear) {
                     details += ", " + year;
                  }
               }
               title = details + ")";
            }
            // The uri is appended after a space; when the title is empty the uri stands alone.
            if (audio.isShareableUrl()) {
               trackInfo = (title.length() > 0 ? title + " " : title) + audio.uri;
            }
            else {
               trackInfo = title;
            }
         }
         else {
            String uri = audio.uri;
            if (uri != null && uri.length() > 0) {
               trackInfo = audio.uri;
            }
         }
      }

      return getString(R.string.listening_to, trackInfo);
   }

   /**
    * Second step of the ringtone flow. It records the request, then either asks for
    * external-storage permission, which returns to onRequestPermissionsResult with the same code,
    * or, if permission is held, starts the ringtone service straight away.
    */
   private void setAsRingtone(int requestCode, int selectedItem) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = selectedItem;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingItemIndex = -1;
                              return;
                           case DialogInterface.BUTTON_POSITIVE:
                              // request the permission again
                              ActivityCompat.requestPermissions(Radio171543.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                              return;
                           default:
                              pendingRequestCode = -1;
                              pendingItemIndex = -1;
                              return;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                     }
                  });
            return;
         }
         // No explanation needed, we can request the permission.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // We already have permission.
      switch (requestCode) {
         case REQUEST_SET_RINGTONE:
            startSetRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_SET_NOTIFICATION_SOUND:
            startSetRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_SET_ALARM_SOUND:
            startSetRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Clears the fetch state at once, then posts the dialog swap to the main thread, because the
    * info tasks call back from their own completion paths. A null resolved track or null metadata
    * leaves those fields empty.
    */
   private void showTrackInfo(final AudioItem item, final ResolvedTrack trackInfo, final TrackMetadata metadata) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               String shoutcastStatus;
               // A trackInfo that is the object returned by ResolvedTrack.empty() counts as no
               // stream info, the same as null.
               if (trackInfo != null && trackInfo != ResolvedTrack.empty()) {
                  String crlf = System.getProperty("line.separator");
                  // With a song title, the item title and song are split by a blank line. Example:
                  // "Station" and "Song" give "Station", an empty line, then "Song"; an empty song
                  // title leaves just the item title.
                  trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + trackInfo.getSongTitle() : item.title;
                  shoutcastStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf
                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  shoutcastStatus = "";
               }
               trackInfoShoutcast = shoutcastStatus;
               trackInfoArtist = metadata != null ? metadata.artist : "";
               trackInfoAlbum = metadata != null ? metadata.album : "";
               trackInfoYear = metadata != null ? metadata.year : "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_SHOW_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Shuffle is applied to our playlist and to the service's copy, which may be a different
    * object, then stored under PLAYLIST_MODE so new playlists and getPlaylistMode pick it up.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Repeat goes to the service through setRepeatMode, to our playlist directly, and to
    * REPEAT_MODE, which the repeat button, the playlist builders and the manager receivers read
    * back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * One listener handles both buttons, telling them apart by `which`, and a separate listener
    * covers back or outside-touch cancels.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
   }

   /**
    * The pause button replaces play only when the service is playing this playlist. Playing
    * another playlist still shows play here.
    */
   private void updateControlButtons(boolean isPlaying) {
      boolean playing = isPlaying && isPlayingPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * False when the cache service is unbound or the name is empty; otherwise it checks for the
    * file at the path the service gives for the name.
    */
   private boolean cachedFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * A null uri never counts as new, so no fetch is started for it.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastHtml);
   }

   /**
    * First step on M and above: stores the request and offers the system write-settings screen. OK
    * launches it for a result in onActivityResult, and any other choice drops the request.
    */
   private void requestWriteSettingsPermission(int requestCode, int selectedItem) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = selectedItem;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Launch the settings activity so the user can grant permission to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                     default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
   }

   // hands the service's current track position over to the newly loaded playlist
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service already holds our current playlist, no index transfer is needed.
            // Otherwise the new playlist has to match the service's, or the method returns without
            // handing it over.
            if (!servicePlaylist.isIdentical((Object) playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               int itemIndex = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only if the item there is still its current item;
               // otherwise the item is looked up in the new list by identity, then by uri, and -1
               // leaves the new list's index unchanged.
               if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                  // not able to sync via index, try to sync via the item itself, then its uri
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     itemIndex = newPlaylist.indexOf(currentItem);
                     if (itemIndex == -1) {
                        itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     itemIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(itemIndex)) {
                  newPlaylist.setCurrentIndex(itemIndex);
               }
            }
            // The playback state is copied so the new list reflects what the service is doing
            // before it replaces the service's playlist.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Null or empty messages are ignored, so callers can pass a null message to change a mode
    * silently.
    */
   private void showToast(String s) {
      if (s != null && s.length() > 0) {
         // reuse a single toast so new messages show immediately
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(s);
            toast.show();
         }
      }
   }

   /**
    * -1 resolves the foreground color from the toolbar theme attribute; if the attribute doesn't
    * resolve, themeColor keeps its previous value. The accent defaults to the theme color, and the
    * color tints the play, pause and stop icons and the title and time texts.
    */
   private void applyThemeColor(int overrideColor) {
      if (overrideColor == -1) {
         int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (resId != 0) {
            overrideColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, resId));
            themeColor = overrideColor;
         }
      }
      else {
         themeColor = overrideColor;
      }

      // assume default
      accentColor = themeColor;
      int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (resId != 0) {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), themeColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(themeColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(themeColor);
      }
      ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks run in order: external storage mounted, playlist present, valid item, not a live
    * stream, and telephony for the ringtone type. Each failure shows a toast naming the sound type
    * instead of starting SetRingtoneService.
    */
   private void startSetRingtone(int position, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The time view is looked up on first use and cached; progressUpdater and updatePlaybackUi
    * depend on this lookup having filled timeCurrentView.
    */
   private void setTimeText(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * Moves the playlist's current index even with no service. Play is sent only when the adapter
    * has the item and the service is known; recyclerView must already be set by onCreate.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
      if (selectedItem != null && audioService != null) {
         // tell the audio service to play it
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // makes updatePlaybackUi() refresh the track title
         trackTitleView = null;

         // If the connection was lost, the play intent is reused to bind again, and
         // onServiceConnected refreshes the controls; otherwise they are refreshed right away.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackUi();
      }
   }

   /**
    * statusText is kept so onSaveInstanceState can save the visible title and the state handlers
    * can compare against it.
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
    * Maps a RingtoneManager type to its display string; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int nameId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(nameId);
   }

   /**
    * Lowercases "Radio" and appends a suffix, giving "radio_event".
    */
   private static String getAnalyticsEvent() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Hands the manager a playlist carrying this screen's name, id and stored modes, then starts an
    * EXPAND request with the four resource arrays, asking it to save to SAVED_PLAYLIST_FILENAME
    * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio171543_PlaylistManager.class);

      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.name = "Radio171543/radio_playlist_8";
      playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getPlaylistMode();
      playlistBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
      playlistBuilder.id = getClass().getName();
      Radio171543_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Radio171543_track_files);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio171543_track_titles);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio171543_track_descriptions);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio171543_track_types);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // show progress
      showRefreshProgress();
   }

   /**
    * Creates the adapter once and afterwards swaps in the new playlist, restores the scroll
    * position, and, if the service is connected, settles pending auto-play; otherwise
    * onServiceConnected settles it.
    */
   private void setupPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio171543));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();

      // Same rule as onServiceConnected: start only when the service is stopped, or paused on a
      // different playlist. An explicit track takes priority over track 0.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isPlayingSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingSamePlaylist) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) {
            boolean isPlayingSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingSamePlaylist) {
               playTrack(0);
            }
         }
         else {
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * A named store shared by every activity that opens this name, unlike getPreferences, which is
    * private to this activity; shuffle and repeat modes live here.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads PLAYLIST_MODE with SEQUENTIAL as the default; Enum.valueOf throws
    * IllegalArgumentException for a stored string that isn't a ShuffleMode name.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
      if (playlistMode == null) {
         if (playlist != null) {
            playlistMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            playlistMode = audioService.getShuffleMode();
         }
         else {
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }

   /**
    * Scrolls to the index that savePlaybackState stored, or to 0 on the first run.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt(PREF_LISTINDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible, plus the playlist's
    * playback state and current index. Nothing is written before the layout manager exists.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(PREF_LISTINDEX, listIndex);
               if (playlist != null) {
                  editor.putString(PREF_PLAYSTATE, playlist.playbackState.name());
                  editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Does nothing until the time view exists, since there is nothing to make visible.
    */
   private void stopBlinking() {
      if (blinkTimer != null && timeCurrentView != null) {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * True only when the service is known and holds a playlist that our playlist matches; broadcast
    * handling and the prev/next routing depend on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Below M, writing settings needs no runtime grant, so this reports true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Looks up the seek bar if needed, then resets it and the time label to zero.
    */
   private void resetSeekBarText() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   /**
    * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE counts
    * as no phone.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Ringtone files need mounted external storage; any other storage state fails this check.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * If the menu isn't built, the request is remembered in progressPending and onCreateOptionsMenu
    * shows the progress once refreshItem exists.
    */
   private void showRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         progressPending = false;
      }
      else {
         progressPending = true;
      }
   }

   /**
    * Also clears a remembered request, so a later menu build does not show stale progress.
    */
   private void hideRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   /**
    * The blink timer is started only while paused, by onServiceConnected, the playlist-loaded
    * handler and the Paused broadcast.
    */
   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Runs only while the service is on this playlist. The title is reloaded only when the view
    * reference was dropped, for example by playTrack or onStop, and the 1000 ms progress loop is
    * restarted when playing.
    */
   private void updatePlaybackUi() {
      if (audioService != null && isPlayingPlaylist()) {
         if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            // setTimeText runs first, so the time view is found before the progress loop is posted
            // on it.
            setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            // start the elapsed timer
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         }
         else {
            setTimeText("0:00");
         }
         updateControlButtons(audioService.isPlaying());
      }
   }

   /**
    * Publishes our playlist as the manager's current one before the SAVE request, since the
    * request carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.SAVE", null, this, Radio171543_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
      Radio171543_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   //endregion

   //region PRIVATE_CLASSES
   public class SetRingtoneReceiver extends BroadcastReceiver {

      /**
       * Both result actions are matched but handled with empty bodies.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Load and expand results both replace the playlist field with the manager's current playlist,
    * re-apply the stored modes and sync it to the service; a failed load falls back to expanding.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds before ||, so resetService is false when there's no service, or when the
            // service holds a playlist that doesn't match ours. Example: a service with no
            // playlist leaves it true.
            boolean resetService = true;
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               resetService = false;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loaded = Radio171543_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               // Loaded playlists start with the stored repeat and shuffle modes.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               setupPlaylistView();
               // The freshly loaded list is written back to the saved file straight away.
               savePlaylist();
               if (resetService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();

               // if the service is paused, restart the blinker
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
            return;
         }
         if ("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // load was attempted but failed; expand it
            expandPlaylist();
            return;
         }
         // Unlike loading, expansion doesn't save here, because expandPlaylist already asked the
         // manager to save after expanding.
         if ("com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resetService = true;
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               resetService = false;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist expanded = Radio171543_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               setupPlaylistView();
               if (resetService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // Progress is hidden even when the manager returned no playlist.
            hideRefreshProgress();
            return;
         }
         // The condition is true only for the ERROR action; PLAYLIST_SAVED and other actions fall
         // through untouched.
         if (!"com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // Enum.valueOf throws IllegalArgumentException for an unknown status string; only
               // ERROR_EXPANDING changes the screen.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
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
      }
   }

   /**
    * Mirrors service broadcasts onto the controls, ignoring everything while the service is on
    * another playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingPlaylist()) {
            return;
         }
         if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
            intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
            // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
            // throws IllegalArgumentException.
            switch (AudioService.PlaybackState.valueOf(stateStr)) {
               // Preparing already shows the pause button and clears the position, so a new track
               // starts from 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updateControlButtons(true);
                  stopBlinking();

                  // reset seekbar if it's enabled
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               // The title is blanked on stop unless it already holds the no-track text, which is
               // left showing.
               case Stopped:
                  resetSeekBarText();
                  updateControlButtons(false);
                  stopBlinking();

                  // reset track title
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  updatePlaybackUi();
                  updateControlButtons(true);
                  stopBlinking();
                  break;

               // Pause shows the play button and starts the blink; Playing and Preparing stop it.
               case Paused:
                  updateControlButtons(false);
                  // blink only when paused
                  startBlinking();
                  break;

               default:
                  break;
            }

            // Every state change redraws the rows so per-row playing indicators follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         // The broadcast position drives the seek bar and time label between progressUpdater
         // ticks; a missing extra reads as 0.
         if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
            // update seekbar if it's enabled
            if (seekBar != null) {
               int currentPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
               seekBar.setProgress(currentPosition);
               setTimeText(TimeFormatter.format(currentPosition));
               return;
            }
            int currentPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(currentPosition));
            return;
         }
         // Empty or missing text becomes the no-track string. Non-empty text is blanked while the
         // service is stopped and the title isn't the no-track text, so a stopped player shows no
         // stale song.
         if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String songName = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
            if (songName != null && songName.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  songName = "";
               }
            }
            else {
               songName = getString(R.string.no_track);
            }
            setTrackTitle(songName);
            return;
         }
         // The condition is true only for ERROR; TRACK_CHANGED matches no branch and is ignored.
         if (!"com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Runs off the main thread, walking the playlist and correcting each downloaded item's cache
    * flag and state against the files on disk and the service's playback. It returns whether
    * anything changed, so onPostExecute can redraw the rows.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by cacheConnection before execute; the task reads playlist and services through it.
       */
      Radio171543 radio;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist syncPlaylist = radio.playlist;
         boolean workDone = false;
         if (syncPlaylist != null && radio.audioCacheService != null) {
            boolean isCachingEnabled = CacheSettings.isCachingEnabled();
            boolean isQueuingEnabled = CacheSettings.isAutoDownloadEnabled();
            if (radio.audioService != null) {
               // When the service plays another list, currentItem is AudioItem.empty();
               // isCurrentItem is used only together with isPlayingPlaylist, so it has no effect
               // then.
               boolean isPlayingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
               AudioItem currentItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
               int count = radio.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameItem(currentItem);
                     if (radio.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        // A flagged item loses its flag when caching is off or its file is gone.
                        if (cacheItem.cached) {
                           // cached but the file is missing
                           if (!(isCachingEnabled && radio.cachedFileExists(cacheItem.fileName))) {
                              radio.audioCacheService.setItemFlag(uri, false);
                              workDone = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (isCachingEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                              radio.audioCacheService.setItemFlag(uri, true);
                           }
                           else {
                              radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           workDone = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued downloadable non-stream items are started.
                        if (isQueuingEnabled && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              radio.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!isPlayingPlaylist || !isCurrentItem)) {
                           // the file is no longer playing
                           radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           workDone = true;
                        }
                     }
                     // The current item's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; in any other state it is left unchanged.
                     if (isPlayingPlaylist && isCurrentItem) {
                        CacheItem.CacheState newState;
                        if (radio.audioService.isPlaying()) {
                           if (radio.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!radio.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        radio.audioCacheService.setItemStatus(uri, newState);
                        workDone = true;
                     }
                  }
               }
            }
            else {
               int count = radio.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (radio.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (isCachingEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           radio.audioCacheService.setItemFlag(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (isCachingEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                              radio.audioCacheService.setItemFlag(uri, true);
                           }
                           else {
                              radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        workDone = true;
                     }
                  }
               }
            }
         }
         else if (radio.playlist != null) {
            AudioCacheService service = radio.audioCacheService;
         }
         return workDone;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean workDone = (Boolean) result;
         if (!isCancelled() && workDone && radio.recyclerView != null) {
            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   //endregion
}
