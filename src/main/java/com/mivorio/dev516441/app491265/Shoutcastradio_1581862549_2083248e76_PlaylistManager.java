/*
 * Runs playlist work on the IntentService worker thread. Each queued intent does one of three
 * jobs: it loads a playlist from a named file, expands the shared current playlist with tracks
 * from string-array resources, or saves the current playlist to a file. Progress is kept as a
 * PlaylistStatus in a field and is also committed to private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A CANCEL intent acts in
 * onStartCommand by flagging the loader and builder in use.
 */
package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581862549_2083248e76_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.LOAD";
  private static final String ACTION_CANCEL = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.EXPAND";
  private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_STATUS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String SHARED_PREFS_NAME = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Used as the age limit only when a LOAD intent has no max-age extra; 86400000 ms is 24 hours.
   * Intents from createLoadIntent put 0, which turns the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. This field mirrors the value persisted under PREF_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist set by one LOAD or EXPAND is what later EXPAND and SAVE intents work
   * on; other classes in the package read or replace it through the accessors below.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  

  
  /**
   * Returns the shared-preferences name with a trailing dot appended.
   */
  public static String getPrefix()
  {
    return SHARED_PREFS_NAME + ".";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Builds an explicit LOAD intent for this service. The max age is set to 0, which loadPlaylist
   * treats as accepting data of any age, so the one-day default does not apply.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581862549_2083248e76_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the persisted status, so it reflects the last setStatus call even when asked from
   * another component; EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper context)
  {
    final PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.LOADING
        || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    final PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here too, so during an expand both isLoading and isSaving return true.
   */
  static boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistStatus.SAVING
        || currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Falls back to UNKNOWN when the preference has never been written. valueOf throws
   * IllegalArgumentException if the stored string names no PlaylistStatus constant.
   */
  private static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null)
    {
      if (sp.contains(PREF_STATUS))
      {
        status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast below goes through this manager, so results reach only receivers registered
    // in this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  
  
  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is left alone; in any other state a pending or running
    // loader is marked cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (builder != null)
    {
      if (builder.isPending() || builder.isRunning())
      {
        // A pending or running builder is cancelled whatever the status is.
        builder.cancel();
      }
    }
    super.onDestroy();
  }

  public Shoutcastradio_1581862549_2083248e76_PlaylistManager()
  {
    // The name is given to the worker thread that IntentService creates.
    super("Shoutcastradio_1581862549_2083248e76_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives the one-day default, and a value of 0 or less disables the age
        // check in loadPlaylist.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty filename skips loading and reports ERROR_LOADING instead.
        if (filename != null && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading ends, through the service flag or the loader's
          // or builder's own state. A cancelled load reports CANCELLED_LOADING even if a playlist
          // came back, and that playlist is not stored in currentPlaylist.
          if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the shared current playlist before the broadcast
                // goes out, so receivers can fetch it with getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              // status holds whatever loadPlaylist last set, such as STALE, NOT_FOUND or
              // ERROR_LOADING, and is sent as EXTRA_STATUS so receivers can tell these cases
              // apart.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
        }
      } 
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The static reference is read once, so the whole expansion works on one playlist even if
        // currentPlaylist is replaced meanwhile. With no current playlist nothing is built, and
        // ERROR_EXPANDING is reported.
        final Playlist builderPlaylist = currentPlaylist;
        boolean saveAfterExpanding = false;
        String filename = null;
        String expandedPlaylistId = null;
        if (builderPlaylist != null)
        {
          expandedPlaylistId = builderPlaylist.id;
          // A missing resource id defaults to 0, and getStringArray throws
          // Resources.NotFoundException for it, so callers must supply all four ids.
          final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that arrives before the builder exists stops here and reports
          // CANCELLED_EXPANDING with the playlist id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, builderPlaylist.id);
            return;
          }
          else if (builderPlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // The builder is stored in the field so onStartCommand and onDestroy can cancel it
              // while addTracks runs.
              builder = new Playlist.PlaylistBuilder(builderPlaylist.id, builderPlaylist.title);
              if (builder != null)
              {
                final String[] files = resources.getStringArray(filesRes);
                final String[] titles = resources.getStringArray(titlesRes);
                final String[] descriptions = resources.getStringArray(descriptionsRes);
                final String[] trackTypes = resources.getStringArray(trackTypesRes);
                // Metadata is copied from the current playlist; only the tracks come from the four
                // resource arrays, which are passed to addTracks together.
                builder.description = builderPlaylist.description;
                builder.author = builderPlaylist.author;
                builder.imageUrl = builderPlaylist.imageUrl;
                builder.category = builderPlaylist.category;
                final Playlist.PlaylistBuilder builtPlaylist = builder.addTracks(files, titles, descriptions, trackTypes);
                playlist = builtPlaylist.build();
              }
            }
          }
        }
        // A cancel that arrives during building is detected through the builder's own state.
        if (builderPlaylist != null && builder != null && builder.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, expandedPlaylistId);
        }
        else
        {
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the playlist as it was before expanding, and only
            // afterwards is currentPlaylist replaced by the expanded one.
            AudioService.onPlaylistExpanded(builderPlaylist);
            if (playlist != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs inline on this worker thread, so status moves on from EXPANDED through
            // SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, expandedPlaylistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) 
      {
        // Saves whatever currentPlaylist holds. A null playlist or an empty filename ends in
        // ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } 
      else if (ACTION_CANCEL.equals(action)) 
      {
      }
    }
  }
  
  /**
   * Runs on the main thread for each start request, before the intent is handed to super and
   * queued, so a CANCEL can reach a load or expansion already running on the worker thread; the
   * queued CANCEL itself does nothing in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The LOAD and EXPAND paths check this flag; the loader's and builder's own cancelled
        // states are set as well, and those paths check them too.
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null)
        {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId); 
  }

  /**
   * Loads the file through a new PlaylistLoader, kept in the field so it can be cancelled, and
   * accepts the data only if it is recent enough. Along the way it sets FRESH, STALE, NOT_FOUND or
   * ERROR_LOADING, and it returns a playlist only in the FRESH case.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Captured before load so that the age is measured from when loading started.
        final long loadStartMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Age of the stored data. For example, a start time of 90000000 and a loader timestamp
          // of 10000000 give 80000000 ms, which is within the default of 86400000. A timestamp
          // later than the start gives a negative delta, and that counts as stale unless
          // maxAgeMillis is 0 or less.
          final long deltaMillis = loadStartMillis - loader.timestamp;
          if (maxAgeMillis <= 0 || deltaMillis >= 0 && deltaMillis <= maxAgeMillis)
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before the caller's cancellation check and
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          // A cancelled loader that has not failed falls through with status still LOADING; the
          // caller then reports the cancellation.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException ex)
      {
        // Caught before IOException because FileNotFoundException is a subclass of it, which gives
        // a missing file its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new PlaylistLoader that wraps it, then broadcasts
   * PLAYLIST_SAVED. An invalid argument or an IOException falls through to ERROR_SAVING and an
   * error broadcast naming the file.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field while status is SAVING, so onDestroy will not mark this
      // loader cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
        // Returning here keeps a successful save from reaching the error report below.
        return;
      }
      catch(IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }
  
  /**
   * Each status change goes into the field and is then committed to preferences synchronously, so
   * the static readers see it as soon as this call returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null)
    {
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS carries the current status, so callers must set the failure status first. The
   * filename and id are added only when non-null: LOAD and SAVE errors name the file, and EXPAND
   * errors name the playlist.
   */
  private void sendError(String filename, String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
    /**
     * Called only after loader.save has returned without throwing.
     */
    private void sendPlaylistSaved(String filename)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
