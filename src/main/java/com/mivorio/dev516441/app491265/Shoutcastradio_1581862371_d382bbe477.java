/*
 * Shows a playlist of radio streams in a RecyclerView, drives playback through a bound
 * AudioService, and tracks download state through a bound AudioCacheService. onCreate either
 * builds the playlist from resource arrays or asks the playlist manager service to load it.
 * onStart binds both services and registers three local broadcast receivers; onStop saves the
 * playlist, cancels the cache task, unbinds and unregisters them. When the playback connection
 * arrives, the activity either gives the service its playlist or adopts the service's matching
 * one, then runs any pending auto-play. Audio broadcasts update the title, time, seek bar and
 * buttons, and playlist broadcasts swap in loaded or expanded lists.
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
 * Radio activity that plays a playlist of Shoutcast streams.
 */
public class Shoutcastradio_1581862371_d382bbe477 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

  /**
   * Runs on a background thread and brings the cache service's record for each playlist item in
   * line with the files on disk and with the audio service's current track. The creator must set
   * the activity field before execute(), as the cache connection does. doInBackground reads the
   * activity's playlist and both services without locking, and onPostExecute redraws the list only
   * when some record was rewritten.
   */
  final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be set before execute(); doInBackground dereferences it at once, so a null here would
     * throw on the worker thread.
     */
    Shoutcastradio_1581862371_d382bbe477 activity;

    @Override
    protected void onCancelled() {
    }  // onCancelled

    @Override
    protected Boolean doInBackground(final Void... params) {
      // Turns true as soon as any cache record is rewritten, and that decides whether
      // onPostExecute redraws the list.
      boolean updated = false;
      // Both the playlist and the cache service are needed. Without either, the task returns false
      // and the list is not redrawn.
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        final boolean cachingEnabled = CacheSettings.isCachingEnabled();
        final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        // With the audio service bound, the first loop also reconciles play states. Without it,
        // the second loop only checks cached files against the disk.
        if (activity.audioService != null) {
          // The current track is looked up only when the service is playing this activity's
          // playlist. Otherwise the empty placeholder item stands in for it, so every isSameItem
          // comparison is made against that placeholder.
          final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int n = activity.playlist.size();
          // isCancelled is checked before each item, so the cancel(true) issued in onStop ends the
          // loop between items rather than after the whole list.
          for (int i = 0; (i < n) && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String fromUri = item.uri;
              final boolean isCurrentTrack = item.isSameItem(currentTrack);
              // Only items the cache service reports as downloaded have their flags and states
              // reconciled here. The current-track status further down is written for every item.
              if (activity.cacheService.isDownloaded(fromUri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                // An entry flagged as cached is unflagged when caching is turned off or its file
                // is gone. For example, cached=true with a deleted file becomes cached=false and
                // marks the list for a redraw.
                if (cacheItem.cached) {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(fromUri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Recheck a downloaded entry against its file.
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    // The file exists and caching is on, so the entry is flagged as cached.
                    // Otherwise its state drops back to NONE.
                    activity.cacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                // The state is read from the CacheItem fetched before the updates above, so a
                // status that was just reset to NONE is not seen in this step.
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads are restarted only when auto-download is enabled, and only for
                // downloadable items that are not live streams.
                if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    // Restart this queued download.
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                  // Not the track being played any more, so mark it stopped.
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    // For example, an entry left as STREAMING from an earlier session becomes
                    // STOPPED once the service is on a different track or a different playlist.
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current track's status is written even when isDownloaded returned false for
              // it, so its row reflects live playback.
              if (isCurrentPlaylist && isCurrentTrack) {
                // A playing service gives STREAMING or PLAYING, depending on isStreaming, and a
                // paused one gives PAUSED. Any other state leaves the status unchanged and does
                // not set updated.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }  // for
        } else {
          // Without the audio service only file presence is checked. Each continue skips an item
          // whose record already agrees with the disk, so updated stays false for that item.
          final int n = activity.playlist.size();
          for (int i = 0; (i < n) && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String fromUri = item.uri;
              if (activity.cacheService.isDownloaded(fromUri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only after a flag or a status has been changed, because both no-change
                // cases leave through continue.
                updated = true;
              }
            }
          }
        }
      }
      // The Boolean goes to onPostExecute on the main thread, where it gates the adapter refresh.
      return updated;
    }  // doInBackground

    @Override
    protected void onPostExecute(final Boolean result) {
      // The whole list is redrawn because the task does not record which rows changed.
      if (!isCancelled() && result) {
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }  // onPostExecute

  }  // PlaylistCacheTask

  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarSwatch;
  /**
   * The last text passed to setTrackTitle. It is stored even when no title view exists, and saved
   * with the instance state so the title survives recreation.
   */
  private String statusText;
  /**
   * Set by playbackConnection and cleared in onDestroy. Binding is asynchronous, so callers check
   * it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by the cache connection callbacks and by onStop. onStart binds the cache
   * service only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task is created on each cache connection; onStop cancels it.
   */
  private PlaylistCacheTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog's text. It is saved across recreation and reset to 0
   * each time new info is shown; onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line stream status text built by setTrackInfo. It is empty for items that are not live
   * streams, which hides that section of the dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched for dialog 3. It is saved with the instance state, so
   * onCreate can tell that a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * The running info task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared when results arrive.
   */
  TrackInfoTask pendingTask;
  /**
   * Holds the html string reported by the last ShoutcastInfoTask error. isDifferentHtml compares
   * item URLs with it, and an equal URL skips a new fetch.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expanding by the playlist manager. It chooses between
   * loading through that service and building from resources, and whether onStop saves the
   * playlist.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch that did not come from a notification. It is cleared after the
   * first auto-play attempt by either the connection callback or refreshPlaylistAdapter.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, whose action view is expanded while expansion runs. It is null before
   * the menu is built and when refresh is not needed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a request to show refresh progress that arrived before the menu existed;
   * onCreateOptionsMenu replays it.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be up; the dialog's OK and cancel handlers clear it.
   */
  boolean trackInfoShowing;
  /**
   * The list shown by the adapter. It can be replaced by the service's matching instance or by the
   * playlist manager's loaded or expanded one.
   */
  private Playlist playlist;
  private PendingTask cacheWatcher;
  // UI elements:
  private SeekBar seekBar;
  /**
   * Looked up lazily by setTimeText; the blinker and progressTicker both work on it.
   */
  private TextView currentTimeView;
  /**
   * Nulled in onStop and playTrack, which makes the next syncPlaybackUi fetch the now-playing text
   * again.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not read yet. onCreate fills it from AppInfo.getThemeId, and it is passed to
   * AppInfo.getAppName when building fallback share text.
   */
  int defaultAccent = -1;
  /**
   * -1 means no ringtone request is waiting. Otherwise this holds the menu code 1 to 3, and the
   * next field holds the playlist index; both are kept while a permission dialog or the settings
   * screen is open.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Replaced in onStart by the player type stored in PodcastPreferences.
   */
  private PlayerType displayMode = PlayerType.STREAM;
  // Handle for Toasts so they can be reused.
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Cleared when the service disconnects and in onStop after unbinding.
   */
  private boolean serviceBound = false;
  /**
   * Stops onStart and playTrack from binding a second time while a connection is still pending;
   * onStop resets it after unbinding.
   */
  private boolean bindRequested = false;
  /**
   * With the three flags that follow, this decides which entries onCreateItemContextMenu adds and
   * which ones onContextItemSelected acts on.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareIconVisible = true;
  /**
   * Flipped on each blink tick. The next tick shows the time view when it is true and hides it
   * when it is false.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted from
   * task callbacks touch views on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Filled in onCreate from the default display's rotation.
   */
  private int displayRotation = -1;
  /**
   * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once by
   * whichever of the connection callback or refreshPlaylistAdapter first has both the playlist and
   * the service.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService from its binder and reconciles the service's playlist with this
   * activity's playlist before any auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      // The binder carries a reference to the service, and the result may be null; the checks
      // below allow for that.
      audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // Draws the service's current state at once, without waiting for the next state broadcast.
      syncPlaybackUi();
      if ((audioService != null) && isPlayingCurrentPlaylist()
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        // A service that is already paused on this playlist restarts the blinking time display.
        startBlinking();
      }
      if ((playlist != null) && (audioService != null)) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // When the lists match, the activity adopts the service's instance so that index changes
          // made by the service show in the adapter.
          if (playlist.matches(servicePlaylist)) {
            // Use the service's playlist so the adapter and the service
            // stay synchronized.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Set the service's playback context.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Auto-play only when it would not interrupt playback. For example, a stopped service
        // gives true, a service paused on another playlist gives true, and a service paused on
        // this playlist or playing gives false.
        final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // Is there an auto-play order?
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (canAutoPlay) {
            // With no explicit track, a fresh launch starts at the first row.
            playTrack(0);
          }
          // This should be a one-time operation, on startup.
          autoPlayPending = false;
        }
      }  // if
    }  // onServiceConnected

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      // bindRequested stays set here, so onStart does not bind again until onStop resets it.
      serviceBound = false;
    }  // onServiceDisconnected

  };  // PlaybackServiceConnection
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      // Unlike the playback side, this value is used without a null check by the calls that
      // follow.
      cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // The service is given its file names before the reconcile task starts, so the task's
      // lookups run against a configured service.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Shoutcastradio_1581862371_d382bbe477_cache.dat");
      // A new task is built on each connection because an AsyncTask instance can be executed only
      // once.
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = Shoutcastradio_1581862371_d382bbe477.this;
      cacheTask.execute();
    }  // onServiceConnected

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      cacheBound = false;
      // Together with cacheBound, this clears the cache-side state that belongs to the lost
      // connection.
      cacheWatcher = null;
    }  // onServiceDisconnected

  };  // AudioCacheServiceConnection
  /**
   * Blinks the current time when the audio is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      // Blinking only toggles visibility; the time text itself is still updated by progressTicker
      // and the position broadcasts.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // For example, a first tick with blinkVisible false hides the view and sets the flag to
        // true; the next tick shows the view again.
        blinkVisible = !blinkVisible;
      }
    }  // run

  });
  /**
   * Polls the service's position once per second and updates the seek bar and the time text. It
   * posts itself again only while isPlaying is true, so polling stops by itself on pause or stop.
   */
  private Runnable progressTicker = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int sp = audioService.getPosition();
          // A position of -1 means none, and it shows as 0:00.
          if (sp != -1) {
            seekBar.setProgress(sp);
            setTimeText(TimeFormatter.format(sp));
          } else {
            seekBar.setProgress(sp);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else {
          // Without a seek bar, only the text is updated, and the time view is used as the posting
          // target.
          final int sp = audioService.getPosition();
          if (sp != -1) {
            setTimeText(TimeFormatter.format(sp));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }  // run

  };

  /**
   * Builds "title (album, artist, year) uri" text for sharing. For example, title T with no album,
   * artist A and year Y gives "T (A, Y)", and a shareable URL is appended after a space. Without a
   * title, the URI alone is used. The result is wrapped in the listening_to string.
   */
  private String describeNowPlaying(final AudioItem item) {
    String where = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean hasAlbum = ((album != null) && (album.length() > 0));
        final boolean hasArtist = ((artist != null) && (artist.length() > 0));
        final boolean hasYear = ((year != null) && (year.length() > 0));
        // The parenthesis is added only when at least one of album, artist or year is present, so
        // a bare title stays unchanged.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isShareableUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        where = title;
      } else {
        // With no title the URI stands in, and it is used only when it is non-empty; otherwise
        // where stays empty.
        title = item.uri;
        if ((title != null) && (title.length() > 0)) {
          where = item.uri;
        }
      }
    }
    // Even when where is empty, the formatted resource text is returned. The share handler checks
    // for an empty result before using its app-name fallback.
    return getString(R.string.listening_to, where);
  }  // describeNowPlaying

  /**
   * type is the menu code: 1 for ringtone, 2 for notification, 3 for alarm. It is mapped to the
   * ringtone type setRingtoneFromTrack expects. The type is also sent as the permission request
   * code, so onRequestPermissionsResult can tell the three apart.
   */
  private void checkPermissionAndSetRingtone(final int type, final int track) {
    // Stored first, so the dialog callbacks, onActivityResult and onRequestPermissionsResult can
    // find which request is waiting.
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    // Storage write permission is checked before anything is handed to SetRingtoneService.
    final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    // The pending fields are cleared right away, because no permission callback will come.
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      // Menu code to ringtone type: 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and 3 gives
      // TYPE_ALARM. Any other code does nothing.
      switch (type) {
        case 1:
          setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    } else {
      // When the system says to explain first, a confirm dialog runs. Its OK button re-requests
      // with the stored type as the request code, and its cancel button or back clears the pending
      // fields.
      final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if (shouldShowRationale) {
        // Explain why the permission is needed, then if they choose OK,
        // ask for the permission. Otherwise forget it.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from the field at click time.
                // onRequestPermissionsResult maps it back to a ringtone type.
                ActivityCompat.requestPermissions(Shoutcastradio_1581862371_d382bbe477.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }  // onClick

        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }

        });
      } else {
        // Ask for the needed permission.
        // onRequestPermissionsResult will be called and can retry
        // setRingtoneFromTrack.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
  }  // checkPermissionAndSetRingtone

  /**
   * Can be called from task callbacks, so the UI work is posted to the main handler. The pending
   * fields are cleared first, so a late cancel of the progress dialog finds no task to cancel.
   */
  private void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public final void run() {
          // The progress dialog is removed before dialog 2 is shown. removeDialog also drops the
          // managed instance, so the next request creates a fresh progress dialog.
          removeDialog(3);
          setTrackInfo(item, info);
          // Reset so that new info starts at the top; onPrepareDialog scrolls to this value.
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          isDifferentHtml(item.uri);
        }  // run

      });
    }
  }  // showTrackInfo

  /**
   * Fills the dialog fields from stream status. For example, item title T and song S give a title
   * of T, two line separators, then S. The status text lists online or offline, current and unique
   * listeners, peak, max and bitrate, one per line.
   */
  private void setTrackInfo(final AudioItem item, final ResolvedTrack info) {
    String shoutcastText;
    // The empty placeholder is recognized by reference, so both null and ResolvedTrack.empty()
    // take the title-only branch.
    if ((info != null) && (info != ResolvedTrack.empty())) {
      final String divider = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + divider + divider + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // A non-zero status reads as online and zero as offline.
      shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
          divider +
          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
          divider +
          getString(R.string.metadata_peak_listeners, info.peakListeners) +
          divider +
          getString(R.string.metadata_max_listeners, info.maxListeners) +
          divider +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Stream items carry no tag metadata. These fields are blanked, so onPrepareDialog hides their
    // sections instead of showing values from an earlier item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }  // setTrackInfo

  /**
   * The mode is applied to both the activity's playlist and the service's playlist, because they
   * may be different instances. It is persisted under PLAYLIST_MODE, which getPlaylistMode reads
   * back.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    final SharedPreferences prefs = getPlaybackPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getPlaylistMode call right after sees the new value.
        edit.commit();
      }
    }
    // Menu paths pass null and show no toast; the shuffle button passes a message.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }  // setShuffleMode

  /**
   * The service is told through setRepeatMode, and the playlist's field is set directly. The mode
   * is persisted under REPEAT_MODE, which the repeat button and the playlist builders read.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    final SharedPreferences prefs = getPlaybackPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }  // setRepeatMode

  /**
   * Shows a dialog box with the given message.
   * Both buttons report to the same DialogInterface.OnClickListener.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share okListener, and the callers tell the buttons apart by the which
    // argument. cancelListener handles back or a tap outside the dialog.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }  // showConfirmDialog

  /**
   * Show or hide the play and pause buttons.
   * Only one is visible at a time.
   * @param playing
   */
  private void updatePlayPauseButtons(final boolean playing) {
    // A playing service on another playlist still shows the play button here, because only
    // playback of this list counts.
    final boolean isPlaying = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }  // updatePlayPauseButtons

  /**
   * A null or empty name returns false without touching the disk, as does a missing cache service.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }  // isCachedFileAvailable

  /**
   * Returns false for a null URL, or for one equal to the last error html, and callers then skip
   * fetching stream info.
   */
  private boolean isDifferentHtml(final String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }  // isDifferentHtml

  /**
   * From API 23 on, writing system settings needs the user to grant it on a system screen. That
   * screen's result returns to onActivityResult with request code 50, which retries the same
   * ringtone request from the pending fields.
   */
  private void requestWriteSettingsPermission(final int type, final int track) {
    // Need to get a special permission from the user to do this.
    pendingPermissionType = type;
    pendingPermissionTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings page for this app rather than the general list.
            intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }  // onClick

    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(final DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }

    });
  }  // requestWriteSettingsPermission

  /**
   * Gives newPlaylist to the service while keeping its current track. If the service's list is
   * neither identical to nor matching the new one, nothing changes. Otherwise the service's index
   * is kept when it still names the service's current item, else the item is found by equality,
   * then by URI. For example, a track at index 4 that moved to 2 after expansion is found at 2.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Called before the comparisons that follow; the comparisons rely on it.
        Playlist.ensureInitialized();
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Carry the current track over to the new playlist.
          int newIndex = servicePlaylist.getCurrentIndex();
          if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = newPlaylist.indexOf(currentItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's own current index as it is.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        // The service's state is copied, so the rows of the new list draw the right play state.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached whenever the service and newPlaylist exist, including when the service had no
      // playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }  // syncServicePlaylist

  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }  // showToast

  /**
   * Sets the colors of views based on theme colors.
   * @param themeSwatch
   */
  private void applyThemeColors(final int themeSwatch) {
    // A swatch of -1 means the foreground color is taken from the toolbar theme; any other value
    // is used as it stands. onCreate's 0xffffffff equals -1 as an int, so it takes this branch.
    if (themeSwatch == -1) {
      // Get the first color from the toolbar theme.
      final int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
        themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarStyle));
      }
    } else {
      themeColor = themeSwatch;
    }
    // Starts as the theme color and is replaced only when the toolbar style resolves to a non-zero
    // id.
    accentColor = themeColor;  // default
    final int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarStyle), themeColor);
    }
    final ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }
    final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(themeColor);
    }
    final ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }  // applyThemeColors

  /**
   * type here is the ringtone type given to SetRingtoneService. Live streams cannot be used. A
   * ringtone needs a phone radio, while notification and alarm sounds do not.
   */
  private void setRingtoneFromTrack(final int selected, final int type) {
    // The checks run in this order: storage mounted, playlist present, valid index, not a live
    // stream, and telephony for the ringtone type. For example, on a device whose phone type is
    // NONE, a TYPE_RINGTONE request only shows a toast while TYPE_ALARM proceeds.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(selected)) {
          item = playlist.getItem(selected);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (hasCellularTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", type);
            // The work happens in SetRingtoneService. Its RINGTONE_SET or ERROR broadcast reaches
            // SetRingtoneReceiver.
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }  // setRingtoneFromTrack

  /**
   * The view is looked up on first use, so calls made before the controls are inflated change
   * nothing.
   */
  private void setTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the current index, then needs both an adapter row at that index and the service. The play
   * intent starts the service so playback outlives the binding, and binding with the same intent
   * happens only while unbound.
   */
  private void playTrack(final int which) {
    if (playlist != null) {
      playlist.setCurrentIndex(which);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(which) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", which);
      startService(intent);
      // Clearing the cached title view makes syncPlaybackUi fetch and show the now-playing text,
      // because it sets the title only while this view is null.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Already bound, so the UI is redrawn directly; otherwise the connection callback redraws
        // it.
        syncPlaybackUi();
      }
    }  // if
  }  // playTrack

  /**
   * statusText is stored even when the view is missing, so the title is still saved and restored
   * with the instance state.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }  // setTrackTitle

  /**
   * Only the ringtone, notification and alarm types are valid. The menu code 3 must already have
   * been mapped to the alarm type before it reaches this method.
   */
  private String getRingtoneTypeName(final int type) {
    int nameId;
    switch (type) {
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
        // For example, passing the menu code 3 here instead of TYPE_ALARM throws.
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(nameId);
  }  // getRingtoneTypeName

  /**
   * Returns the name of this event for analytics.
   * @return the event name
   */
  private static String getEventName() {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers a freshly built playlist with the manager, then sends EXPAND with the four resource
   * array ids and the save file name, and asks it to save after expanding. The result comes back
   * as PLAYLIST_EXPANDED or ERROR through PlaylistManagerReceiver, and the refresh progress is
   * shown until then.
   */
  private void requestPlaylistExpansion() {
    final Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1581862371_d382bbe477_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Shoutcastradio_1581862371_d382bbe477/radio_playlist_13";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    // REPEAT_MODE falls back to OFF when nothing has been saved.
    builder.repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
    builder.id = getClass().getName();
    // Set before the service starts, so the manager can find the builder's settings when it
    // handles EXPAND.
    Shoutcastradio_1581862371_d382bbe477_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581862371_d382bbe477_track_files);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581862371_d382bbe477_track_titles);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581862371_d382bbe477_track_descriptions);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581862371_d382bbe477_track_types);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862371_d382bbe477_playlist.json");
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }  // requestPlaylistExpansion

  /**
   * Creates the adapter on first use and otherwise swaps in the new list, then restores the saved
   * scroll. With both the playlist and the service present, it runs the same auto-play rules as
   * the connection callback and clears autoPlayPending.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1581862371_d382bbe477));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Runs after the adapter has its data, so the saved row index refers to the list now shown.
    restoreListScroll();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          // No auto-play is waiting, so the flag is left as it is and nothing plays.
          return;
        }
        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }  // if
  }  // refreshPlaylistAdapter

  private SharedPreferences getPlaybackPrefs() {
    // The private preferences that hold PLAYLIST_MODE and REPEAT_MODE; every mode read and write
    // in this activity goes through it.
    return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Gets the playlist mode.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // The saved mode, SEQUENTIAL when none has been saved.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPlaybackPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    // With nothing stored, the result is SEQUENTIAL.
    return mode;
  }  // getPlaylistMode

  /**
   * Reads listIndex from this activity's own preferences; a missing value gives 0, which is the
   * top of the list.
   */
  private void restoreListScroll() {
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row; -1, meaning no row is fully visible, is saved as 0. It
   * also stores the playlist's state and current index, and the write is committed synchronously.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }  // saveListState

  /**
   * Visibility is restored, because the blinker may have stopped while the time view was hidden.
   */
  private void stopBlinking() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Zeroes both the seek bar and the time text when playback stops.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Services that play another list, and the state before binding, both count as not playing this
   * list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime check for writing settings, so the ringtone flow goes
   * straight to the storage permission.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }  // canWriteSettings

  /**
   * A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE gives false,
   * which hides the ringtone menu entry and blocks ringtone setting.
   */
  private boolean hasCellularTelephony() {
    final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }  // isExternalStorageMounted

  /**
   * Expanding the action view shows refresh progress. If the menu is not built yet, the request is
   * remembered for onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Also drops any remembered request, so a menu rebuilt later does not show stale progress.
   */
  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }

  /**
   * Does nothing unless the service plays this playlist. The title is set only while
   * trackTitleView is null, which happens at first use or after onStop or playTrack clears it. A
   * position of -1 shows 0:00, and while playing the ticker is started one second later.
   */
  private void syncPlaybackUi() {
    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && (currentTimeView != null)) {
          currentTimeView.postDelayed(progressTicker, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }  // if
  }  // syncPlaybackUi

  /**
   * Registers this playlist as the manager's current one before starting SAVE, so the manager
   * saves the list shown here. The PLAYLIST_SAVED reply is received but not acted on.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1581862371_d382bbe477_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862371_d382bbe477_playlist.json");
    // Use current playlist.
    Shoutcastradio_1581862371_d382bbe477_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as the -1 RecyclerView uses for a row with no adapter position, are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }  // onItemClick

  /**
   * Each entry's group id picks its branch in onContextItemSelected: 6 for info, 1 to 3 for
   * ringtone types and 4 for share. The item id carries the row position. The ringtone entry also
   * needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasCellularTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }  // onCreateItemContextMenu

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1581862371_d382bbe477_activity_title);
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
    // Class names of possible parent screens, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }  // getParentClassNamesArray

  @Override
  protected boolean isDetailActivity() {
    return false;
  }  // isDetailActivity

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // 50 is the request code requestWriteSettingsPermission uses. When permission is granted, the
    // waiting request is rerun, and checkPermissionAndSetRingtone clears the pending fields once
    // it finishes; otherwise they are cleared here.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
          checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    // Runs for every request code, including 50, so the base activity sees all results.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }  // onBackPressed

  /**
   * Play starts the playlist's current index. Pause and stop send service actions. Prev and next
   * go through the service when it plays this list, and otherwise move this list's current index
   * and redraw. Shuffle and repeat cycle their saved modes.
   */
  @Override
  public void onClick(final View v) {
    if (v != null) {
      final int button = v.getId();
      if (button == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist, playback starts at track 0.
          final int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", track);
          intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (button == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (button == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (button == R.id.prev) {
        // When the service is on another list or unbound, only this list's index moves, and
        // nothing starts playing.
        if (isPlayingCurrentPlaylist()) {
          final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (button == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (button == R.id.indicator_shuffle) {
        // The toggle follows the saved preference, not the playlist's field, so the two stay in
        // step through setShuffleMode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (button == R.id.indicator_repeat) {
        // Cycle through the repeat types.
        Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
        // step.
        switch (repeat) {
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
    }  // if
  }  // onClick

  /**
   * The item id carries the row position, and an id of -1 goes to super. Group 6 opens progress
   * dialog 3, whose onPrepareDialog starts the fetch. The other groups handle ringtones, share,
   * download, playback and cache actions for that row.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int which = item.getItemId();
    if (which != -1) {
      final int groupId = item.getGroupId();
      if (groupId == 6) {  // track info
        if (playlist != null) {
          final AudioItem trackInfoItem = playlist.getItem(which);
          if (trackInfoItem != null) {
            pendingItem = trackInfoItem;
            showDialog(3);
          }
        }
        return true;
      }
      boolean handled = false;
      Intent intent = null;
      switch (groupId) {
        case 1:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              // If settings are already writable, the flow goes straight to the storage permission
              // check. Otherwise the system settings screen comes first, and its result retries
              // the request.
              checkPermissionAndSetRingtone(1, which);
            } else {
              requestWriteSettingsPermission(1, which);
            }
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              checkPermissionAndSetRingtone(2, which);
            } else {
              requestWriteSettingsPermission(2, which);
            }
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              checkPermissionAndSetRingtone(3, which);
            } else {
              requestWriteSettingsPermission(3, which);
            }
          }
          break;
        case 4:
          if (shareAllowed) {
            if (playlist != null) {
              final AudioItem selectedItem = playlist.getItem(which);
              if (selectedItem != null) {
                String section = describeNowPlaying(selectedItem);
                // An empty description falls back to naming the app.
                if (section.length() == 0) {
                  section = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccent));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, section);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 11:  // download and play
          if (playlist != null) {
            final AudioItem itemToCache = playlist.getItem(which);
            if ((itemToCache != null) && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
              // Each PendingIntent gets its own request code. Intents that differ only in extras
              // would otherwise match an earlier PendingIntent and reuse it.
              final int requestId = RequestCodes.next();
              final Playlist p = playlist;
              final String title = itemToCache.title;
              final Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", which);
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
              if (p != null) {
                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", p.id);
              }
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862371_d382bbe477_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty())) {
                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
              }
              final Intent loadIntent = Shoutcastradio_1581862371_d382bbe477_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581862371_d382bbe477_playlist.json");
              // The load intent lets the played intent carry a way to reload this activity's saved
              // playlist file.
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  // When bound, the cache service is called directly. Otherwise it is started with
                  // the same data and an AUTOPLAY flag.
                  cacheService.download(itemToCache.uri, false, true, pendingIntent);
                } else {
                  final Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", itemToCache.uri);
                  serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:  // download
          if (playlist != null) {
            final AudioItem itemToDownload = playlist.getItem(which);
            if ((itemToDownload != null) && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
              if (cacheService == null) {
                final Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", itemToDownload.uri);
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                startService(serviceIntent);
              } else {
                cacheService.downloadFile(itemToDownload.uri);
              }
            }
          }
          break;
        case 13:  // cancel download
          if ((playlist != null) && (cacheService != null)) {
            final AudioItem itemToCancel = playlist.getItem(which);
            if (itemToCancel != null) {
              cacheService.cancelDownload(itemToCancel.uri);
            }
          }
          break;
        case 14:
        case 15:
          // Play
          playTrack(which);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause
          if ((audioService != null) && (playlist != null)
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
            // Pausing applies only when the row is the current track of this playlist on the
            // service; other rows are ignored.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          // Stop
          if ((audioService != null) && (playlist != null)
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          // Stop the track if it is playing and reset its cache entry.
          if ((audioService != null) && (playlist != null)) {
            // The current track is stopped first, and then its cache size is reset to 0. Other
            // rows only have their size reset, and the list is redrawn only when something
            // changed.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(which), 0);
              }
              handled = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(which), 0);
              handled = true;
            }
            if (handled) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Delete the cached file.
          if (playlist != null) {
            final AudioItem itemToDelete = playlist.getItem(which);
            if (itemToDelete != null) {
              if (cacheService == null) {
                final Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", itemToDelete.uri);
                startService(serviceIntent);
              } else {
                cacheService.deleteFile(itemToDelete.uri);
              }
            }
          }
          break;
        default:
          // Groups not handled here go to super, and its result is returned instead of true.
          return super.onContextItemSelected(item);
      }  // switch

      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Called when the activity is first created.
   *
   * @param savedInstanceState
   *          the state of the activity when it was last saved. May be null.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The controls, list, saved state and playlist are set up here. Service binding waits for
    // onStart.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Shoutcastradio_1581862371_d382bbe477_activity_title);

    // Inflate the music player controls.
    final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        // Failed to inflate.
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultAccent == -1) {
      defaultAccent = AppInfo.getThemeId(this);
    }

    // True when an info fetch was in progress at save time. Together with a showing dialog, it
    // makes the load request pass a max age of 0.
    boolean needTrackInfo = false;
    if (savedInstanceState != null) {
      // Restore state.
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys read here must match those written in onSaveInstanceState, including
      // LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needTrackInfo = true;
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
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean clickPlay = false;
    final Intent activityIntent = getIntent();
    if (activityIntent != null) {
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
      // A launch from a notification carries fromNotification, and such launches do not auto-play.
      clickPlay = activityIntent.getBooleanExtra("fromNotification", false);
    }
    // For example, a fresh launch from the launcher has a null state and no extra, which gives
    // true; a recreated activity gives false.
    autoPlayPending = savedInstanceState == null && !clickPlay;
    // Only when the manager is idle does this decide between loading the list through it and
    // building the list here.
    if (!Shoutcastradio_1581862371_d382bbe477_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check for an expandable list.
      playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862371_d382bbe477_track_types, R.array.Shoutcastradio_1581862371_d382bbe477_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAgeMillisecs = 86400000L;  // 24 hours
        if (trackInfoShowing || needTrackInfo) {
          // Zero is passed instead of a day's worth of milliseconds while track info is showing or
          // being fetched.
          maxAgeMillisecs = 0;
        }
        final Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1581862371_d382bbe477_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862371_d382bbe477_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expansion.
        startService(intent);
      } else {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1581862371_d382bbe477/radio_playlist_13";
        // A non-expandable list is built directly from the four resource arrays: files, titles,
        // descriptions and types.
        final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Shoutcastradio_1581862371_d382bbe477_track_files, R.array.Shoutcastradio_1581862371_d382bbe477_track_titles, R.array.Shoutcastradio_1581862371_d382bbe477_track_descriptions, R.array.Shoutcastradio_1581862371_d382bbe477_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        // audioService is still null in a new instance, so this only sets up the adapter, and
        // auto-play waits for the connection callback.
        refreshPlaylistAdapter();
      }
    } else {
      // The manager is busy, so no list is built here. The list arrives by broadcast once onStart
      // registers the receiver.
      if (savedInstanceState == null) {
        // Check for an expandable list.
        playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862371_d382bbe477_track_types, R.array.Shoutcastradio_1581862371_d382bbe477_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Shoutcastradio_1581862371_d382bbe477_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Volume keys change the music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // 0xffffffff is -1 as an int, so colors come from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch.
    applyThemeColors(0xffffffff);

  }  // onCreate

  /**
   * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
   * fetched; other ids go to super.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            trackInfoShowing = false;
          }  // onClick

        })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
              trackInfoShowing = false;
            }  // onCancel

          }).create();
        break;
      case 3:
        final ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(final DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running fetch, and removing the dialog
            // lets the next request create a fresh one.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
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
  }  // onCreateDialog

  /**
   * Share is pinned as an icon or removed. The refresh item is kept only when refreshNeeded is
   * true, and a remembered progress request is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareIconVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    final int id = item.getItemId();
    if (id == R.id.goto_current_track) {
      // In this activity the item only shows this toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.refresh) {
      // The scroll position is saved before expansion replaces the list; restoreListScroll reads
      // it back afterwards.
      saveListState();
      requestPlaylistExpansion();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == R.id.share) {
      String title = "";
      // The service's text is preferred unless it equals no_track, with the URL appended when it
      // is shareable. Without a current track on the service, the playlist's current item is
      // described. Empty text falls back to the app name.
      if (audioService != null && audioService.hasCurrentTrack()) {
        final String songTitle = audioService.getNowPlayingText();
        if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
          title = getString(R.string.listening_to, songTitle);
        }
        final AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareableUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        title = describeNowPlaying(playlist.getCurrentItem());
      }
      if (title.length() == 0) {
        title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccent));
      }
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(intent);
      handled = true;
    } else if (id == R.id.shuffle_mode_off) {
      // The shuffle items leave handled false, so super.onOptionsItemSelected also receives them.
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    }
    return handled || super.onOptionsItemSelected(item);
  }  // onOptionsItemSelected

  @Override
  public void onPause() {
    super.onPause();
    // Called on every pause, so the scroll position and play state are stored before the activity
    // can be killed.
    saveListState();
    retainingInstance = false;
  }  // onPause

  /**
   * For dialog 2, each optional section is shown only when its text is non-empty, with its
   * heading, line and text toggled together. For dialog 3, the fetch that suits the item is
   * started: ShoutcastInfoTask for live streams, AssetTrackInfoTask for assets, and RemoteInfoTask
   * otherwise.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (trackInfoShowing && trackInfoView != null) {
        final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title text.
          String title = getString(R.string.track_has_no_title);
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          }
          titleText.setText(title);
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout has measured the new text.
              scrollView.post(new Runnable() {

                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          final String url = item.uri;
          // A URL equal to the last error html skips the fetch, and the dialog shows the title and
          // description only.
          if (isDifferentHtml(url)) {
            pendingItem = item;
            final ShoutcastInfoTask.DownloadListener callback = new ShoutcastInfoTask.DownloadListener() {

              @Override
              public void onTrackResolved(final ResolvedTrack info) {
                showTrackInfo(item, info);
              }  // showResults

              @Override
              public void onError(final String html, final int status) {
                // Only the html is kept. The next request for a URL equal to it goes straight to
                // title-only info.
                lastBadHtml = html;
              }

            };
            final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] { url });
            return;
          }
          showTrackInfo(item, ResolvedTrack.empty());
          return;
        }
        pendingItem = item;
        final InfoCallback callback = new InfoCallback() {

          @Override
          public final void onInfoLoaded(final TrackMetadata info) {
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
            // Null info leaves every tag field empty, so only the title fallback and the
            // description show.
            trackInfoTitle = info != null ? info.title : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            trackInfoShowing = true;
            showDialog(2);
          }  // showResults

        };
        if (item.isAsset()) {
          final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
          pendingTask = task;
          try {
            final String fileName = item.uri;
            final String audioFolder = (playlist != null) ? playlist.folder : null;
            // For example, folder audio and URI a.mp3 give audio/a.mp3; a null or empty folder
            // uses the URI as it stands.
            final String path = ((audioFolder != null) && !"".equals(audioFolder)) ?
                audioFolder + "/" + fileName :
                  fileName;
            // openFd throws an IOException when the asset cannot be opened this way, for example a
            // compressed asset. The catch below handles that case.
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              // Posted to the main thread, this replaces the progress dialog with title-only info.
              handler.post(new Runnable() {

                @Override
                public final void run() {
                  removeDialog(3);
                  showTrackInfo(item, ResolvedTrack.empty());
                }  // run

              });
            }
          }
          return;
        }
        // Remote.
        final RemoteInfoTask task = new RemoteInfoTask(callback);
        pendingTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // Reached when there is no pending item; the progress dialog is dismissed and a toast is
      // shown.
      if (handler != null) {
        handler.post(new Runnable() {

          @Override
          public final void run() {
            removeDialog(3);
            Toast.makeText(Shoutcastradio_1581862371_d382bbe477.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }  // run

        });
      }
    }
  }  // onPrepareDialog

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }  // onPrepareOptionsMenu

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // The request code is the menu type passed to requestPermissions. 3 means alarm and maps to
    // the alarm type. The pending fields are cleared whatever the answer.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses the stored track, because the permission result does not carry it.
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every request code, whatever the answer, so a later result cannot replay an old
    // request.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }  // onRequestPermissionsResult

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }  // onRestart

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }  // onResume

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Every key written here is read back in onCreate under the same name.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Read live from the dialog, because the field holds only the offset captured the last
        // time it was saved or reset.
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
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }  // onSaveInstanceState

  /**
   * Binds the playback service with a START intent; bindRequested prevents a second bind while the
   * first is pending. The cache service is bound whenever it is not bound. Each receiver is
   * registered with the local broadcast manager only while its field is null, and onStop
   * unregisters it and nulls the field.
   */
  @Override
  public void onStart() {
    super.onStart();
    displayMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent startIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Draws the current state when the service reference is already set and playing this list.
    syncPlaybackUi();
  }  // onStart

  /**
   * Saves an expandable list unless the manager is already saving or expanding. It then cancels
   * the cache task, unbinds both services and unregisters the receivers. View fields are nulled so
   * they are looked up again after restart.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Shoutcastradio_1581862371_d382bbe477_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    stopBlinking();
    // Nulling this makes the next syncPlaybackUi set the title again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();

  }  // onStop

  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int swatch) {
    // A background color of -1 leaves the control bar's color unchanged; the swatch is applied
    // either way.
    if (backgroundColor != -1) {
      toolbarSwatch = backgroundColor;
      final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatch);
      }
    }
    applyThemeColors(swatch);
  }  // onToolbarSwatchReady

  @Override
  protected void onUserLeaveHint() {
  }  // onUserLeaveHint

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Both ringtone result actions are recognized, and neither leads to any action here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {

      }  // if
    }  // onReceive

  }  // SetRingtoneReceiver

  /**
   * LOADED adopts the manager's list and reapplies the saved modes, then syncs the service,
   * refreshes the list, saves and redraws. NOT_LOADED asks for expansion. EXPANDED adopts the list
   * like LOADED but does not save, and hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced, so it compares against the old list. A service
        // with no playlist also counts.
        final boolean playingCurrentPlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode rp = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist p = Shoutcastradio_1581862371_d382bbe477_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = rp;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          // Saved right after loading, so the file matches the list with its reapplied modes.
          savePlaylist();
          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          if ((audioService != null) && isPlayingCurrentPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }  // if
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved list to load, the resource arrays are expanded instead.
        requestPlaylistExpansion();
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean playingCurrentPlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode rp = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist p = Shoutcastradio_1581862371_d382bbe477_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = rp;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Hidden even when the manager returned no playlist, so the progress never stays stuck.
        hideRefreshItem();
      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String playlistStatus = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // Only ERROR_EXPANDING hides the refresh progress; other statuses are ignored.
          final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }  // if
    }  // onReceive

  }  // PlaylistManagerReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Receives without acting on anything.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }  // onReceive

  }  // AudioCacheServiceReceiver

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this activity's playlist, so another
      // playlist's events do not change this screen.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // While preparing, the pause button shows and the time resets to 0:00.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping clears the title unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the list, so row play indicators follow the service.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra counts as position 0.
          final int currentPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          final int currentPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(currentPosition));
        }
      } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While stopped, a non-empty text is blanked unless the
        // title shows no_track; for example, statusText Song with state Stopped gives an empty
        // title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
        // A null message leaves the title unchanged.
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }  // if
    }  // onReceive

  }  // AudioServiceReceiver

}  // Shoutcastradio_1581862371_d382bbe477
