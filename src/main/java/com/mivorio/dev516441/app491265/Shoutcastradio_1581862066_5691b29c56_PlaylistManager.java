/*
 * Loads a saved playlist, builds an expanded playlist from string-array resources, and saves the
 * current playlist, reporting each outcome through local broadcasts. LOAD, EXPAND and SAVE intents
 * are handled one at a time on the IntentService worker thread, while CANCEL is acted on at once
 * in onStartCommand on the main thread; the loader, builder, status and cancel flag are volatile
 * because both threads touch them. Each status change is also written to private SharedPreferences
 * for the static status checks. The result is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so it must be set before either runs.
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

public class Shoutcastradio_1581862066_5691b29c56_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored value, and the
     * broadcasts report this copy.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; set after a successful load or expand, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
        return "com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app491265.PlaylistManager.extra.";

    /**
     * Broadcast names share the action prefix plus "broadcast.", while extras use the separate
     * EXTRA_PREFIX.
     */
    private static final String BROADCAST_PREFIX = getActionPrefix()+"broadcast.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX+"action.EXPAND";
   
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX+"action.SAVE";
   
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX+"action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+("PLAYLIST_ID");
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    /**
     * Preference key under which the status enum's name is stored.
     */
    public static final String STATUS_KEY = "STATUS";

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the age check in
     * loadPlaylist, so any file that reads without failing counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistName)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Shoutcastradio_1581862066_5691b29c56_PlaylistManager.class);
       intent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME, playlistName);
        intent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Shoutcastradio_1581862066_5691b29c56_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Shoutcastradio_1581862066_5691b29c56_PlaylistManager");
        this.expander = null;
        this.loader = null;
        // UNKNOWN is held only in memory until the first setStatus writes a status.
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelled = false;
    }

    /**
     * Updates the field first and then persists it, so broadcasts and readers of the preferences
     * see the same value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a status check made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file reads without failing or being cancelled and is
     * fresh enough; other outcomes return null and leave the reason in status for the caller to
     * report.
     */
    private Playlist loadPlaylist(String fileName, final long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving meanwhile can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the file is read, so the read's own duration is not
                // counted in the age.
                final long now = System.currentTimeMillis();
                loader.load(this,fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.timestamp;
                    // Example with the one-day default of 86400000 ms: a timestamp 2 hours old
                    // gives an age of 7200000, which is FRESH; one 25 hours old, or a timestamp
                    // later than now giving a negative age, is STALE and returns null. A maxAge of
                    // 0 or less accepts any age.
                    if ( (maxAge <= 0L) || (age >=0L && age <= maxAge) )
                    {
                        playlist = loader.getPlaylist(this);
                        // A cancelled open leaves the status at LOADING and returns null; a
                        // failed one sets ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                     }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a loader wrapping the playlist; a null playlist or a null or empty name goes
     * straight to ERROR_SAVING with an error broadcast, and success sends PLAYLIST_SAVED with the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, which onDestroy leaves alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this,fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } 
                catch (IOException e)
                {
                   e.printStackTrace();
                   setStatus(PlaylistStatus.ERROR_SAVING);
                   broadcastError(fileName,null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the file name
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_STATUS,status.name());
        if (fileName != null)
        {
            intent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistID != null)
        {
            intent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the stored status rather than the field, so any component can call them
     * while no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                // Only names written by saveStatus are expected here; Enum.valueOf throws for any
                // other string.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished loading unless status is SAVING, so a running save is left alone, and
     * cancels any unfinished expansion.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Set before the file name is checked, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING and no load is
                // attempted.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    playlist = loadPlaylist(fileName, maxAge);
                    // we might have been cancelled while loading
                    if (cancelled || (loader!=null && loader.isCancelled()) 
                            || (expander != null && expander.isCancelled()) )
                    {
                        // Cancellation wins over any result, even a playlist that did load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadedIntent;
                                loadedIntent = new Intent();
                                loadedIntent.setAction(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                Shoutcastradio_1581862066_5691b29c56_PlaylistManager.setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // A null result without cancellation carries its reason, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, in this broadcast.
                            Intent notLoadedIntent;
                            notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Expansion works from the current playlist, so a LOAD or setCurrentPlaylist must
                // have run first; otherwise it ends in ERROR_EXPANDING with no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Shoutcastradio_1581862066_5691b29c56_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    // Captured here so error broadcasts after building still carry the source ID.
                    final String playlistID = sourcePlaylist.id;

                    int filesResID = intent.getIntExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
                    String fileName = intent.getStringExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than ""; a null name still
                    // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // we might have been cancelled before expanding started
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The builder keeps the source ID and title, copies author, image,
                                // description and category, then takes the four resource arrays of
                                // file names, titles, descriptions and track types.
                                expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,sourcePlaylist.title);
                                if (expander != null)
                                {
                                    final String[] fileNames = resources.getStringArray(filesResID);
                                    final String[] titles = resources.getStringArray(titlesResID);
                                    final String[]  descriptions = resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    expander.author = sourcePlaylist.author;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.description = sourcePlaylist.description;
                                    expander.category = sourcePlaylist.category;
                                    playlist = expander.addTracks(fileNames,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                    }
                    // A CANCEL that arrives during building is caught here through the builder's
                    // own flag.
                    if (expander != null &&  expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, not the newly built one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null)
                        {
                            Intent expandedIntent;
                            expandedIntent = new Intent();
                            expandedIntent.setAction(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced as current before the broadcast, as in the load path.
                            Shoutcastradio_1581862066_5691b29c56_PlaylistManager.setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
                            // EXPANDED does not stay stored.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist sourcePlaylist = Shoutcastradio_1581862066_5691b29c56_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(sourcePlaylist,fileName);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent,flags,startID);
    }
}
