/*
 * Runs a playlist screen for streamed and cached audio. It shows tracks in a RecyclerView, mirrors
 * the state that AudioService sends as local broadcasts, and turns taps and context-menu picks
 * into intents for AudioService, AudioCacheService, SetRingtoneService and
 * Radio115035_PlaylistManager. onStart binds both services and registers three receivers, and
 * onStop unbinds and unregisters them. The playlist is either built here from resource arrays or
 * loaded and expanded by the playlist manager, which returns it through a static current playlist
 * plus a broadcast. Repeat and shuffle modes are stored in shared preferences and copied onto both
 * the local and the service playlist.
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

@SuppressWarnings("unused")
public class Radio115035 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
  private static boolean sEnabled = true;

  /**
   * Found by id when a Stopped broadcast arrives and set to null in onStop. Every use checks it
   * for null, and progressRunnable switches to updating only timeCurrent when it is null.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private SeekBar seekBar;
  /**
   * Looked up on first use in setTimeText. The blink timer toggles its visibility while playback
   * is paused, so each path that stops the timer also sets the view back to VISIBLE; otherwise it
   * could stay hidden mid-blink.
   */
  private TextView timeCurrent;
  /**
   * Title view, looked up on first use in setTrackTitle. playTrack and onStop set it to null, and
   * updateNowPlaying rewrites the title only while it is null. A reset is therefore what lets the
   * next updateNowPlaying push the service's now-playing text.
   */
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int toolbarColor;

  /**
   * Pending permission flow. permissionRequest holds the service code 1, 2 or 3, which maps to
   * ringtone, notification or alarm in requestStoragePermission. permissionType holds the playlist
   * position. Both return to -1 once the request is carried out, denied or cancelled.
   */
  private int permissionRequest = -1;
  private int permissionType = -1;

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Obtained in onCreate. All three receivers are registered through it in onStart and removed
   * through it in onStop, so they only hear broadcasts sent within the app through the same
   * manager.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each receiver field is non-null only while its receiver is registered. onStart creates and
   * registers it when the field is null, and onStop unregisters it and nulls the field, so a
   * second onStart does not register it twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  // RecyclerView playlist
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * The playlist shown in the list. onServiceConnected replaces it with the service's own instance
   * when the two match, and the playlist manager receiver replaces it with the loaded or expanded
   * instance.
   */
  private Playlist playlist;
  /**
   * True when the resource arrays describe a playlist that the manager must expand. It decides in
   * onCreate between asking the manager to load and building the playlist from resources. It also
   * gates the save in onStop and the ad refresh in onRestart, and it is kept across recreation.
   */
  private boolean playlistExpandable;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created on first use and reused by showToast, so a quick series of mode changes
   * replaces the text on screen instead of queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Tint for the control icons and texts. applyToolbarTint overwrites it with the given tint or
   * with the toolbar theme's foreground color, and keeps this starting value only when neither is
   * available.
   */
  private int tintColor = 0xdfffffff;
  private int accentTint = 0xdfffffff;
  /**
   * The last text given to setTrackTitle, kept even when the title view is absent. It is saved and
   * restored across recreation. Comparing it with the no_track string decides whether a stop
   * clears the title.
   */
  private String statusText;

  private AudioService audioService;
  /**
   * serviceBound is true between a connection callback and onServiceDisconnected or onStop.
   * serviceBinding marks that a bind was requested, so onStart does not bind a second time while a
   * connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * One-shot auto-play request. autoPlayTrack comes from the launching intent's AutoPlayTrack
   * extra and is -1 when that extra is absent. autoPlayPending is set on a fresh launch that does
   * not come from a notification. Whichever of refreshAdapter or onServiceConnected first has both
   * a playlist and a service consumes them and clears both.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private boolean retainingInstance;

  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private PendingTask cacheServiceBinder;
  /**
   * Started each time the cache service connects and cancelled and nulled in onStop. The task
   * reads this activity's fields from its background thread.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Set when startProgress runs before the refresh menu item exists. onCreateOptionsMenu starts
   * the progress once refreshItem has been found. The value is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists, it
   * is saved across recreation, and onCreateOptionsMenu removes the item when it is false.
   */
  private boolean needRefresh;
  private MenuItem refreshItem;

  /**
   * Each flag gates both the context-menu entry and the matching branch of onContextItemSelected.
   * All start true.
   */
  private boolean allowRingtone = true;
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;

  private boolean showShareAction = true;

  /**
   * Phase of the blink. Each blink timer tick shows the time when this is true and hides it
   * otherwise, then flips the flag.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the thread that constructs the activity. Task callbacks post dialog changes
   * through it so they run on that thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Starts at -1 and is filled from AppInfo.getThemeId in onCreate. It is passed to
   * AppInfo.getAppName when share text falls back to the app name.
   */
  int themeColor = -1;
  /**
   * Contents of the track-info dialog (id 2). They are filled by setTrackInfo or by the metadata
   * callback and read by onPrepareDialog. They are saved in onSaveInstanceState, so a recreated
   * screen can show the same dialog. infoScrollY keeps the scroll offset of the dialog's scroll
   * view.
   */
  boolean showingTrackInfo;
  int infoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 is showing. It is saved as a
   * parcelable, so onCreate can tell that a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * The running info task. Cancelling the progress dialog and onDestroy cancel it, and each
   * completion path sets it to null.
   */
  TrackInfoTask infoTask;
  /**
   * Written in the ShoutcastInfoTask error callback and compared in differsFromLastBad. volatile
   * makes a write visible to reads on any thread.
   */
  volatile String lastBadHtml;
  /**
   * Inflated with dialog 2 in onCreateDialog. onPrepareDialog fills its child views, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View infoView;

  /**
   * Applies AudioService broadcasts to the controls: state, position, now-playing text and error
   * messages.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      // Every broadcast is dropped while the service plays a playlist that does not match the one
      // shown, so playback started from another playlist never changes these controls.
      if (!isPlayingPlaylist())
        return;
      if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for a name the enum lacks and
        // NullPointerException when the STATE extra is absent.
        switch (AudioService.PlaybackState.valueOf(stateString))
        {
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            // The blink runs only while paused. Entering Playing stops the timer and forces the
            // time visible, because the timer may have stopped on an invisible phase.
            if (Radio115035.this.blinkTimer != null && timeCurrent != null)
            {
              Radio115035.this.blinkTimer.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (Radio115035.this.blinkTimer != null)
              Radio115035.this.blinkTimer.start();
            break;
          case Stopped:
            // The seek bar may have been cleared in onStop, so it is looked up again before being
            // reset to zero.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (Radio115035.this.blinkTimer != null && timeCurrent != null)
            {
              Radio115035.this.blinkTimer.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            // The title is cleared only when it does not already read no_track, so a 'no track'
            // message survives the stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Preparing:
            // While preparing, the title shows the service's now-playing text, and the pause
            // button is shown before any audio is heard. The position is reset to 0:00.
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if (Radio115035.this.blinkTimer != null && timeCurrent != null)
            {
              Radio115035.this.blinkTimer.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          default:
            break;
        }
        // Every state change redraws all rows of the list. recycler is dereferenced without a null
        // check here.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action))
      {
        // The same SEEK_POSITION value drives the seek bar progress and the text from
        // TimeFormatter.format. Without a seek bar only the text changes, and a missing extra
        // gives 0.
        if (seekBar != null)
        {
          int pos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        else
        {
          int pos = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows no_track. While the service is stopped and the title reads
        // something other than no_track, the incoming text is replaced by an empty title, which
        // matches the Stopped case above.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          text = "";
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title. A missing message leaves the title as it was.
        String message = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Takes the playlists that Radio115035_PlaylistManager finished loading or expanding and shows
   * them. They go to the service when it has no playlist or one that matches. The receiver also
   * ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        final boolean setPlaylist;
        // Decided against the old playlist before it is replaced below. The result is false when
        // the service is null, so the setPlaylist calls further down never run on a null service.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
          setPlaylist = true;
        else
          setPlaylist = false;
        // Repeat and shuffle follow the modes kept in the preferences.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands over its result through a static current playlist, not through the
        // intent. A null result leaves the screen unchanged.
        Playlist loaded = Radio115035_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          // The repeat and shuffle modes from preferences overwrite whatever was stored with the
          // loaded playlist.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistTo(playlist);
          refreshAdapter();
          // A loaded playlist is saved straight back with the current modes. The expanded branch
          // below does not save, and expandPlaylist's request carries SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (setPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          Radio115035.this.updateNowPlaying();
          // If the service is paused on this playlist, the blink resumes so the paused time
          // flashes as it did before.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (Radio115035.this.blinkTimer != null)
              Radio115035.this.blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved playlist could be loaded, the list is rebuilt by expanding the resource
        // arrays; that also starts the refresh progress.
        expandPlaylist();
      }
      else if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        final boolean setPlaylist;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
          setPlaylist = true;
        else
          setPlaylist = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Radio115035_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistTo(playlist);
          refreshAdapter();
          if (setPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs whether or not a playlist came back, so the refresh spinner ends after every
        // PLAYLIST_EXPANDED broadcast.
        stopProgress();
      }
      else if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only ERROR_EXPANDING ends the progress. PlaylistStatus.valueOf throws for a status name
        // the enum lacks, and a missing extra is skipped.
        final String statusString = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Each tick flips the current-time view between visible and invisible. The Paused state starts
   * the timer, and Playing, Stopped, Preparing and onStop stop it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (Radio115035.this.timeCurrent != null)
      {
        Radio115035.this.timeCurrent.setVisibility(Radio115035.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Radio115035.this.blinkVisible = !Radio115035.this.blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time once, then reposts itself every 1000 ms as long as the service
   * reports playing, so the chain ends by itself once playback stops. A position of -1 means no
   * position, and the time then reads 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // onDestroy nulls audioService, which ends a chain that is still posted.
      if (audioService == null)
        return;
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
      else
      {
        int position = audioService.getPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");
        if (audioService.isPlaying())
          timeCurrent.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Connection to AudioService. It reconciles the service's playlist with the one shown and
   * consumes any pending auto-play request.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Marks the service bound and refreshes the controls before the playlists are reconciled
      // below.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();

      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (Radio115035.this.blinkTimer != null)
          Radio115035.this.blinkTimer.start();
      }

      // An empty or missing service playlist receives this screen's playlist, with auto play off.
      // A matching service playlist becomes the local one, so both share a single instance, and
      // the adapter is pointed at it. A different, non-empty service playlist is left alone.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
          if (playlistAdapter != null)
            playlistAdapter.setPlaylist(servicePlaylist);
        }
        // Auto play may only start when it would not take over the service: when the service is
        // stopped, or paused on another playlist. Example: the service is paused on this same
        // playlist and autoPlayTrack is 2, so nothing plays, but the request is still cleared.
        boolean mayAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // A track named by the launch intent wins over the generic auto play of track 0. Both
        // flags are cleared either way, so each request runs at most once.
        if (autoPlayTrack >= 0)
        {
          if (mayAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (mayAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared. audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is pointed at its data files. A new CacheSyncTask then brings
   * the cache records in line with the playlist on a background thread.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio115035_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads this activity's fields, so activity must be set before execute.
      cacheSyncTask.activity = Radio115035.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // The bound flag drops so the next onStart binds the cache service again.
      cacheBound = false;
      cacheServiceBinder = null;
    }
  };

  /**
   * Lower-cases the word before adding the suffix, so the result is radio_event.
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Before API 23 (M), writing system settings needs no runtime grant, so the method returns true.
   * From M on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Stores the pending request, then offers to open the system page that grants this package
   * write-settings access. The answer returns to onActivityResult with request code 50, which
   * continues with the storage permission. The negative button or a cancel drops the request.
   */
  private void requestWriteSettingsPermission(final int service, final int type)
  {
    permissionRequest = service;
    permissionType = type;
    final String message = getResources().getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package URI makes the settings page open directly on this app's entry.
                intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                startActivityForResult(intent, 50);
                break;
              }
              default:
                permissionRequest = -1;
                permissionType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequest = -1;
            permissionType = -1;
          }
        });
  }

  /**
   * Only the MEDIA_MOUNTED state counts. A read-only or absent volume returns false, and
   * setAsRingtone then refuses with a toast.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Counts as a phone when the device reports any phone type, and also when no TelephonyManager is
   * returned. Only PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks
   * setting a ringtone.
   */
  private boolean isMobileDevice()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
           telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True when the service's playlist matches the one shown, whatever the playback state. It is
   * false with no service or no playlist. Most updates coming from the service are gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    if (audioService == null || playlist == null)
      return false;
    return playlist.matches(audioService.getPlaylist());
  }

  /**
   * Request code 50 returns from the write-settings page. If access is now granted and a request
   * is still pending, the flow moves on to the storage permission for the same service and
   * position. Otherwise the request is dropped. Only canWriteSettings is consulted, not
   * resultCode.
   */
  @SuppressWarnings({"unchecked", "ConstantConditions"})
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        if (canWriteSettings())
        {
          if (permissionRequest != -1 && permissionType != -1)
            requestStoragePermission(permissionRequest, permissionType);
        }
        else
        {
          permissionRequest = -1;
          permissionType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True only for a non-null value that differs from lastBadHtml. A null value gives false.
   */
  private boolean differsFromLastBad(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Builds 'title (artist, album, year)' from the parts that are present and appends the uri for
   * shareable items. It falls back to the bare uri when there is no title. Example: title T,
   * artist A, album B, no year gives T (A, B). The text is always wrapped in the listening_to
   * string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String itemText = "";
    if (item != null && item.title != null && item.title.length() > 0)
    {
      String prefix = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasAlbum = (album != null && album.length() > 0);
      boolean hasYear = (year != null && year.length() > 0);
      if (hasArtist || hasAlbum || hasYear)
      {
        prefix += " (";
        if (hasArtist)
        {
          prefix += artist;
          if (hasAlbum)
            prefix += ", " + album;
          if (hasYear)
            prefix += ", " + year;
        }
        else if (hasAlbum)
        {
          prefix += album;
          if (hasYear)
            prefix += ", " + year;
        }
        else if (hasYear)
          prefix += year;
        prefix += ")";
      }
      itemText = prefix;
      // Shareable items get their uri after the text, separated by a space.
      if (item.isShareableUrl())
      {
        if (itemText.length() > 0)
          itemText += " ";
        itemText += item.uri;
      }
    }
    else if (item != null && item.uri != null && item.uri.length() > 0)
      itemText = item.uri;
    return getString(R.string.listening_to, itemText);
  }

  /**
   * Handles the control buttons and the shuffle and repeat indicators. Clicks on other views are
   * ignored.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;

    switch(v.getId())
    {
      // Play gives the service this screen's playlist and starts it at the playlist's current
      // index, or 0 without a playlist. Nothing happens before the service is bound.
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int playPos = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playPos);
          intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Prev and next go through the service only when it plays this playlist. Otherwise they just
      // move the local current index and redraw the list, without starting playback.
      case R.id.prev:
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the playlist's own
      // field.
      case R.id.indicator_shuffle:
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the mode stored in
      // preferences. Example: the stored mode is ONE_TRACK, so a tap sets ALL_TRACKS and shows
      // repeating_all_songs.
      case R.id.indicator_repeat:
        switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF")))
        {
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
      default:
        break;
    }
  }

  /**
   * Negative positions are ignored. Any other position goes to playTrack, which finds the item
   * through the adapter.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu item's id carries the playlist position and its group id carries the action, which
   * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
   * invalid position gives an empty menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    final AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    // The ringtone entry is offered only on devices with phone hardware. setAsRingtone repeats
    // that check.
    if (allowRingtone && isMobileDevice())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (allowNotification)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (allowAlarm)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (allowShare)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument. A cancel,
   * such as the back key, goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Carries out a ringtone-type request once WRITE_EXTERNAL_STORAGE is held. Without it, the
   * method shows a rationale dialog or the system request, using the service code as the request
   * code so onRequestPermissionsResult can map it back. With it, setAsRingtone runs at once and
   * the pending request is cleared.
   */
  private void requestStoragePermission(final int service, final int type)
  {
    permissionRequest = service;
    permissionType = type;
    if (ContextCompat.checkSelfPermission(this,
    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // We do not have the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        // For example, if the request has been denied previously.
        // Display an AlertDialog with an explanation and a button to trigger the request.
        final String message = getResources().getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code comes from the field, which still holds the service code
                  // stored at the top of the method unless the request was dropped in between.
                  ActivityCompat.requestPermissions(Radio115035.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequest);
                  break;
                default:
                  permissionRequest = -1;
                  permissionType = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              permissionRequest = -1;
              permissionType = -1;
            }
          });
      }
      else
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, service);
    }
    else
    {
      // Permission has already been granted
      switch (service)
      {
        // The service numbers 1, 2 and 3 map to the RingtoneManager types used in
        // onRequestPermissionsResult for ringtone, notification and alarm.
        case 1:
          setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(type, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequest = -1;
      permissionType = -1;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist position. An id of -1 and unknown groups go to the superclass.
    // Every handled group returns true, even when nothing could be done, such as with a null
    // playlist.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    switch (groupId)
    {
      default:
        return super.onContextItemSelected(item);
      // Stores the item and shows progress dialog 3. Its onPrepareDialog step starts the fetch and
      // later swaps in the info dialog.
      case 6:
        if (playlist != null)
        {
          final AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Write-settings access is checked first. Without it, the user is sent to the system page,
      // and storage is requested later from onActivityResult.
      case 1:
        if (allowRingtone)
        {
          if (canWriteSettings())
            requestStoragePermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (allowNotification)
        {
          if (canWriteSettings())
            requestStoragePermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (allowAlarm)
        {
          if (canWriteSettings())
            requestStoragePermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;
      case 4:
        if (allowShare)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              // getNowPlayingText wraps the text in listening_to. An empty result falls back to
              // the app name.
              String contentToShare = getNowPlayingText(audioItem);
              if (contentToShare.length() == 0)
                contentToShare = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentToShare);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      // For a downloadable item that is not a live stream, a download is queued, and the cache
      // gets a PendingIntent that plays this position in AudioService once the file is ready. The
      // play intent also carries a PendingIntent for the manager's load request. Without a bound
      // cache service, the same request goes as a DOWNLOAD intent with the autoplay extras.
      case 11:
        // Play the item once it is in the cache
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Fresh request codes from RequestCodes.next keep each PendingIntent apart from
            // earlier ones for the same action, because extras do not count when PendingIntents
            // are compared.
            int requestCode = RequestCodes.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            if (playlist != null)
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Radio115035_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
            Intent loadIntent = Radio115035_PlaylistManager.createLoadIntent(this, "Radio115035_playlist.json");
            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null)
            {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Downloads the item with no autoplay. This goes through a DOWNLOAD intent when the cache
      // service is not bound and through a direct call when it is.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService == null)
            {
              Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else
              audioCacheService.downloadFile(audioItem.uri);
          }
        }
        break;
      // Cancels a download only through a bound cache service. Without one, nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the position is the current track of the playlist that the
      // service is playing.
      case 16:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Stops the service if this position is its current track, and resets the item's cached size
      // to 0 when the cache service is bound. The list redraws only when something changed.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
              audioCacheService.setItemSize(playlist.getUri(position), 0);
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemSize(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file through a DELETE intent, or through a direct call when the cache
      // service is bound.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (audioCacheService == null)
            {
              Intent deleteIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
            else
              audioCacheService.deleteFile(audioItem.uri);
          }
        }
        break;
    }
    return true;
  }

  /**
   * Reads the mode saved under PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored.
   * Enum.valueOf throws IllegalArgumentException for a stored name the enum lacks.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "SEQUENTIAL"));
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed name, so every caller reads and writes the
   * same private file.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, which can be a separate
   * object. It then persists the mode so playlists built later start with it. commit writes
   * synchronously. A null or empty message shows no toast, as in the options-menu path.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * The service receives the mode through its own setter, the local playlist through its field,
   * and preferences keep it for the next build.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Empty messages are skipped. The shared Toast gets the new text and is shown again.
   */
  private void showToast(String message)
  {
    if (message == null || message.length() == 0)
      return;
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * A tint of -1 means none was given. The toolbar theme's foreground color is used when the theme
   * attribute resolves; otherwise tintColor keeps its current value. accentTint is derived from
   * the same theme. Play, pause and stop icons, the title and the time text take tintColor.
   */
  private void applyToolbarTint(int tint)
  {
    if (tint == -1)
    {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        tint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeId));
        tintColor = tint;
      }
    }
    else
      tintColor = tint;

    accentTint = tintColor;
    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0)
      accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), tintColor);

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(tintColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(tintColor);
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Maps the three RingtoneManager types to display names for messages. Any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resourceId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resourceId);
  }

  /**
   * The arguments come in the order position, then RingtoneManager type. The method needs mounted
   * external storage, a valid position and a track that is not a live stream. A ringtone can be
   * set only on a phone, while notification and alarm sounds are allowed anywhere.
   * SetRingtoneService receives the item, the folder and the type.
   */
  private void setAsRingtone(final int position, final int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      // Get the selected item
      if (playlist != null)
      {
        AudioItem track = null;
        if (playlist.isValidIndex(position))
          track = playlist.getItem(position);
        if (track != null)
        {
          // Don't allow live streams to be set as a ringtone
          if (track.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (isMobileDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * statusText is updated even when the title view cannot be found, so the text is still saved and
   * restored.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }

  private void setTimeText(String timeText)
  {
    if (timeCurrent == null)
      timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setText(timeText);
  }

  /**
   * The current index is set even without a service. The track is then taken from the adapter, so
   * nothing plays when the adapter has no item there. After the service starts, titleView is
   * cleared so updateNowPlaying rewrites the title. If the service is not bound, it is bound with
   * the same play intent.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem track = adapter != null ? adapter.getItem(position) : null;
    if (track != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int playPos = position;
        intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playPos);
        startService(intent);
        titleView = null;
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
          updateNowPlaying();
      }
    }
  }

  /**
   * Creates the adapter on first use and otherwise points it at the current playlist. It restores
   * the saved scroll position, then consumes any pending auto play under the same rule as
   * onServiceConnected: only when the service is stopped, or paused on another playlist.
   */
  @SuppressWarnings("ConstantConditions")
  private void refreshAdapter()
  {
    if (recycler == null)
      return;
    if (recycler.getAdapter() == null)
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115035));
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }
    restoreScrollPosition();

    if (playlist == null || audioService == null)
      return;

    if (autoPlayTrack >= 0)
    {
      boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !isPlaylistLoaded))
      {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayPending = false;
    }
    else if (autoPlayPending)
    {
      boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !isPlaylistLoaded))
      {
        playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row in the activity's own preferences, or 0 when no row is
   * fully visible. The playback state and current track are stored with it. restoreScrollPosition
   * reads listIndex back.
   */
  private void saveScrollPosition()
  {
    if (layoutManager == null)
      return;
    int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (scrollIndex == -1)
      scrollIndex = 0;
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", scrollIndex);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Scrolls to the stored row, or to row 0 when nothing was saved. Nothing happens without a
   * layout manager.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      final int scrollIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(scrollIndex);
    }
  }

  // Fills the track info fields from the item and, when available, its Shoutcast status
  private void setTrackInfo(AudioItem item, ResolvedTrack info)
  {
    String shoutcastText;
    // ResolvedTrack.empty() is compared by identity, so only that exact instance counts as no
    // info. With a song title, the title reads item title, a blank line, then the song title. The
    // status block lists online state, listeners, peak, maximum and bitrate, one per line.
    if (info != null && info != ResolvedTrack.empty())
    {
      String newline = System.getProperty("line.separator");
      trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      trackTitle = item.title;
      shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    // Artist, album and year stay empty for streams, so onPrepareDialog hides their rows.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Clears the fetch state right away. Then, on the handler's thread, it swaps progress dialog 3
   * for info dialog 2, with the scroll position at the top.
   */
  private void showShoutcastInfo(final AudioItem item, final ResolvedTrack info)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(item, info);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  private boolean isCachedFilePresent(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Sets up the controls and the list, restores saved dialog and progress state, and starts the
   * playlist either through the manager or from resources. Binding happens later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio115035_activity_title);

    // The controls layout is swapped into the stub before the lookups below, which need the
    // inflated buttons. NO_ID lets the inflated root keep its own id.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(android.view.View.NO_ID);
      View controls = stub.inflate();
      if (controls == null)
        stub.setVisibility(View.GONE);
    }

    // Controls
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

    // Setup recycler
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (themeColor == -1)
      themeColor = AppInfo.getThemeId(this);

    boolean needsInfo = false;
    // A saved pendingItem means an info fetch was still running. needsInfo records that so the
    // playlist load below does not apply the maximum age.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        needsInfo = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto play of track 0 is set only on a fresh launch that does not come from a notification. A
    // recreation, which has saved state, never sets it again.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // When the manager is idle, an expandable playlist is loaded from its JSON file by the manager
    // service, and any other playlist is built here from resource arrays. When the manager is
    // already busy, only the flags are set, and the progress resumes if it is expanding; the
    // result arrives by broadcast.
    if (!Radio115035_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio115035_track_types, R.array.Radio115035_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // A saved playlist older than a day is reloaded, unless track info is being restored
        long maxAge = 0;
        if (!showingTrackInfo && !needsInfo)
          maxAge = 86400000L;
        Intent startService = new Intent("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.LOAD", null, this, Radio115035_PlaylistManager.class);
        startService.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115035_playlist.json");
        startService.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startService);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio115035/radio_playlist_6";
        builder = builder.fromResources(this, R.array.Radio115035_track_files, R.array.Radio115035_track_titles,
            R.array.Radio115035_track_descriptions, R.array.Radio115035_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        builder.id = getClass().getName();
        playlist = builder.build();
        // The adapter is filled now, but auto play still waits for a bound service, so
        // onServiceConnected usually consumes it.
        refreshAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio115035_track_types, R.array.Radio115035_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio115035_PlaylistManager.isExpanding(this))
        startProgress();
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Passing -1 makes applyToolbarTint take the toolbar theme's foreground color.
    applyToolbarTint(-1);
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId)
    {
      // The title falls back to track_has_no_title. Each optional field (artist, album, year,
      // Shoutcast, description) shows its heading, divider and text only when it is non-empty and
      // hides all three otherwise.
      case 2:
        if (showingTrackInfo && infoView != null)
        {
          TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
          if (titleText != null)
            titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
          View heading = infoView.findViewById(R.id.artist_heading);
          View line = infoView.findViewById(R.id.artist_line);
          TextView textView = (TextView)infoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          heading = infoView.findViewById(R.id.album_heading);
          line = infoView.findViewById(R.id.album_line);
          textView = (TextView)infoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          heading = infoView.findViewById(R.id.year_heading);
          line = infoView.findViewById(R.id.year_line);
          textView = (TextView)infoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          heading = infoView.findViewById(R.id.shoutcast_heading);
          line = infoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          heading = infoView.findViewById(R.id.description_heading);
          line = infoView.findViewById(R.id.description_line);
          textView = (TextView)infoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after the pending layout, and it restores the
                // offset saved across recreation.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
        break;
      // Preparing the progress dialog is what starts the fetch. Live streams query Shoutcast
      // status unless differsFromLastBad says no, in which case empty info is shown. Asset items
      // read tags from the packaged file, and other items from their uri. A null item posts a
      // toast instead.
      case 3:
      {
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (differsFromLastBad(item.uri))
            {
              pendingItem = item;
              ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.DownloadListener()
              {
                @Override
                public void onTrackResolved(ResolvedTrack info)
                {
                  showShoutcastInfo(item, info);
                }

                @Override
                public void onError(String html, int status)
                {
                  // The failing uri is remembered, so differsFromLastBad skips it next time; the
                  // empty info follows.
                  lastBadHtml = html;
                }
              });
              infoTask = task;
              task.execute(new String[]{item.uri});
            }
            else
              showShoutcastInfo(item, ResolvedTrack.empty());
          }
          else
          {
            pendingItem = item;
            InfoCallback listener = new InfoCallback()
            {
              @Override
              public void onInfoLoaded(final TrackMetadata metadata)
              {
                infoTask = null;
                pendingItem = null;
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    // A null metadata gives the item's own title and empty album, artist and year,
                    // so those rows are hidden.
                    trackTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
                    trackAlbum = metadata != null ? metadata.album : "";
                    trackArtist = metadata != null ? metadata.artist : "";
                    trackYear = metadata != null ? metadata.year : "";
                    trackShoutcast = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            };
            if (item.isAsset())
            {
              AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
              infoTask = task;
              try
              {
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Joins the playlist folder and the uri, or uses the uri alone when the folder is
                // null or empty. Example: folder radio and uri a.mp3 give radio/a.mp3. If openFd
                // throws, the catch shows the dialog with the item's own title and description.
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
              catch (IOException e)
              {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                      setTrackInfo(item, null);
                      infoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            }
            else
            {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              infoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
              Toast.makeText(Radio115035.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
        break;
      }
    }
  }

  /**
   * Creates dialog 2 with a fresh info view and dialog 3 as an indeterminate progress dialog. Any
   * other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        infoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setView(infoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Closing the info dialog clears showingTrackInfo, so a recreation does not bring it
              // back.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3:
        // Show a progress indicator
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the running fetch and removes dialog 3, so the next showDialog(3)
            // builds it afresh and runs onPrepareDialog again.
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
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
  }

  /**
   * Share is pinned as an always-visible action with its icon, or removed. The refresh item is
   * kept only while needRefresh is true, and a progress request made before the menu existed is
   * carried out now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Repeat items need a playlist. Shuffle items are not marked handled, so they also reach the
   * superclass. Refresh saves the scroll position and expands the playlist again.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.refresh:
      {
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.share:
      {
        // Prefers the service's current track: its now-playing text, unless that reads no_track,
        // plus a shareable uri. Otherwise the playlist's current item is used, else the app name.
        // Example: a non-shareable item with text no_track leaves the text empty, so the app-name
        // fallback is used.
        String contentToShare = "";
        if (audioService != null && audioService.hasCurrentTrack())
        {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
            contentToShare = getString(R.string.listening_to, text);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareableUrl())
          {
            if (contentToShare.length() > 0)
              contentToShare += " ";
            contentToShare += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem audioItem = playlist.getCurrentItem();
          contentToShare = getNowPlayingText(audioItem);
        }
        if (contentToShare.length() == 0)
          contentToShare = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        shareText(contentToShare);
        handled = true;
        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Codes 1 to 3 are the service codes that requestStoragePermission passed as request codes. On a
   * grant, setAsRingtone runs with the stored position. The pending fields are cleared for every
   * code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(permissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
        break;
    }
    permissionRequest = -1;
    permissionType = -1;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio115035_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Binds AudioService with a START action and binds the cache service. It registers the three
   * local receivers and refreshes the controls. Each step is skipped when it has already been
   * done.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // The player type comes from PodcastPreferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null)
    {
      IntentFilter stateFilter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter stateFilter = new IntentFilter("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_LOADED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_SAVED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      stateFilter.addAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
    }
    updateNowPlaying();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves an expandable playlist unless a save is running, and cancels the cache sync task before
   * unbinding. It then unbinds both services, unregisters the receivers, restores the time view
   * and drops cached views so they are looked up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio115035_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (blinkTimer != null && timeCurrent != null)
    {
      blinkTimer.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
    titleView = null;
    seekBar = null;
    // Collapses the refresh spinner and clears progressWhenReady.
    stopProgress();
  }

  /**
   * Cancels any running info fetch. Nulling audioService ends a progress chain that is still
   * posted, because progressRunnable returns early without a service.
   */
  @Override
  public void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * The keys must match those read in onCreate, including LastBad7Html. The scroll offset is saved
   * only while the info dialog is showing and its scroll view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoView != null)
    {
      View view = infoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        infoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * The scroll position and playback state are saved on every pause, so a later refreshAdapter
   * returns to the same row.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A restart of an expandable-playlist screen refreshes the ads.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
      AdManager.refresh();
  }

  /**
   * Acts only for this screen's playlist. The title is set only after titleView has been reset.
   * The time shows the service position, or 0:00 when there is none or no current track. A playing
   * service starts the 1000 ms progress chain, and the buttons follow isPlaying.
   */
  private void updateNowPlaying()
  {
    if (audioService == null || !isPlayingPlaylist())
      return;

    if (audioService.hasCurrentTrack())
    {
      if (titleView == null)
        setTrackTitle(audioService.getNowPlayingText());
      int position = audioService.getPosition();
      if (position != -1)
        setTimeText(TimeFormatter.format(position));
      else
        setTimeText("0:00");
      if (audioService.isPlaying() && timeCurrent != null)
        timeCurrent.postDelayed(progressRunnable, 1000);
    }
    else
      setTimeText("0:00");
    updatePlayPauseButtons(audioService.isPlaying());
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The manager receives the playlist through its static current playlist, which is set before the
   * SAVE request starts.
   */
  private void savePlaylist()
  {
    // Save the playlist in the background
    Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.SAVE", null, this, Radio115035_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115035_playlist.json");
    Radio115035_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the new playlist to the audio service, keeping the current track selected
  private void setPlaylistTo(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service plays a different instance, the new playlist is accepted only if it
        // matches. The service's track is then found by its own index if that still points at its
        // current item, otherwise by item and then by uri. Example: the index misses and the uri
        // is found at 7, so index 7 becomes current.
        if (!servicePlaylist.isIdentical(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
                index = newPlaylist.indexOfUri(current.uri);
            }
            else
              index = -1;
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's playback state, so both report the same state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Expands the refresh item's action view if the item exists. Otherwise the request is kept in
   * progressWhenReady for onCreateOptionsMenu.
   */
  private void startProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else
      progressWhenReady = true;
  }

  private void stopProgress()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressWhenReady = false;
  }

  /**
   * Seeds the manager's current playlist with a playlist built without resources, carrying name,
   * id and modes. It then asks the manager to fill it from the four resource arrays and save it to
   * the JSON file. The result returns as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio115035_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio115035/radio_playlist_6";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
    builder.id = getClass().getName();
    Radio115035_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115035_track_files);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115035_track_titles);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115035_track_descriptions);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115035_track_types);
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115035_playlist.json");
    intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  /**
   * Runs in the background to bring the cache service's per-item records in line with the
   * playlist, the files on disk and the playback state. It returns true when any record changed,
   * so onPostExecute can redraw the list. It reads the activity's fields directly, and each loop
   * stops early when the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio115035 activity;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean updated = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null)
      {
        boolean enabled = CacheSettings.isCachingEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, the current item is AudioItem.empty(), and
          // the isCurrent branch below is blocked by isPlayingPlaylist as well.
          AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              final String uriString = item.uri;
              final boolean isCurrent = item.isSameItem(currentItem);
              if (activity.audioCacheService.isDownloaded(uriString))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                // The cached flag is cleared when caching is off or the file is gone. A DOWNLOADED
                // item without the flag gets it when the file exists and drops to NONE otherwise.
                // Example: caching disabled, DOWNLOADED item with its file present gives status
                // NONE.
                if (cacheItem.cached)
                {
                  if (!(enabled && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uriString, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (enabled && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uriString, true);
                  else
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                  updated = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading when auto download is on and they can be
                // downloaded. A PLAYING or STREAMING mark on any item other than the service's
                // current track goes back to STOPPED.
                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.audioCacheService.downloadFile(item.uri);
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isPlayingPlaylist || !isCurrent))
                {
                  activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isPlayingPlaylist && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                  updated = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              // Without the audio service only the cached files are checked
              final String uriString = item.uri;
              if (activity.audioCacheService.isDownloaded(uriString))
              {
                CacheItem cacheItem;
                cacheItem = activity.audioCacheService.getItem(uriString);
                if (cacheItem.cached)
                {
                  // Items that are already consistent are skipped with continue, so they do not
                  // set the updated flag.
                  if (enabled && activity.isCachedFilePresent(cacheItem.fileName))
                    continue;
                  activity.audioCacheService.setItemFlag(uriString, false);
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (enabled && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uriString, true);
                  else
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                }
                else
                  continue;
                updated = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return updated;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    protected void onPostExecute(Object result)
    {
      // Skips the redraw when the task was cancelled, nothing changed or the list is gone.
      final Boolean updated = (Boolean)result;
      if (isCancelled() || !updated || activity.recycler == null)
        return;
      RecyclerView.Adapter adapter = activity.recycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Sends the text as text/plain. startActivity throws ActivityNotFoundException when no app
   * handles the send.
   */
  private void shareText(String contentToShare)
  {
    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentToShare);
    startActivity(shareIntent);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * A color of -1 leaves the control background as it is. The tint is passed on, and -1 makes
   * applyToolbarTint use the theme's foreground color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int tint)
  {
    if (color != -1)
    {
      toolbarColor = color;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarTint(tint);
  }

  /**
   * Pause shows only when playing and the service's playlist is this one; otherwise play shows.
   * Example: the service plays another playlist, so play is visible and pause is gone.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlayingPlaylist)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlayingPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
}
