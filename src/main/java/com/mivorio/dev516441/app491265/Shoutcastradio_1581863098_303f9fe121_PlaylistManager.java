/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action. loadPlaylist and savePlaylist do the file work through
 * Playlist.PlaylistLoader, and the expand branch rebuilds the current playlist from string-array
 * resources with Playlist.PlaylistBuilder. Each step records its status through setStatus, which
 * writes both a field and private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. The static currentPlaylist carries the result
 * from one request to the next, and cancel intents are acted on early in onStartCommand.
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

public class Shoutcastradio_1581863098_303f9fe121_PlaylistManager extends IntentService {
    // Actions.
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.LOAD";  // filename
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.SAVE";  // filename
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.EXPAND";  // Res IDs, filename, BOOL: save_after_expanding
    /**
     * Cancel intents still reach onHandleIntent, but all their work happens in onStartCommand, so
     * it takes effect while the queued request is still running.
     */
    private static final String ACTION_CANCEL_LOAD_OR_EXPAND = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.CANCEL";

    // Broadcast actions.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MODIFICATION_ERROR = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager";

    // Intent extras.
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME";
    /**
     * Each resource-ID extra is read with a default of 0 when the intent lacks it.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When a load intent lacks this extra, onHandleIntent falls back to one day; createLoadIntent
     * always puts 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives each service instance, which stops once its queue empties.
     * It is shared with callers through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel intent; nothing in this class clears it, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;


    /**
     * Returns the common prefix of the action and broadcast names, which is PREFERENCES_NAME plus
     * a trailing dot; the extra keys use a shorter prefix and do not start with it.
     */
    public static String getPrefix() { return "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager."; }

    public Shoutcastradio_1581863098_303f9fe121_PlaylistManager() {
        super("Shoutcastradio_1581863098_303f9fe121_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
     * saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent    intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Shoutcastradio_1581863098_303f9fe121_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the data is
     * fresh enough; every other outcome returns null and leaves the reason in status for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent reading does not count toward the age.
                final long fetchTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    // Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before fetchTime gives an age of 90,000,000, which exceeds the limit, so the
                    // result is STALE.
                    long age = fetchTime - loader.timestamp;
                    // A limit of zero or less turns the age check off; otherwise a negative age,
                    // from a timestamp later than fetchTime, also counts as stale.
                    if ((maxAgeMillis <= 0) ||
                        ((age >= 0) &&
                         (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                if (loader.hasFailed()) {
                    // A cancelled load leaves status as LOADING here; onHandleIntent detects the
                    // cancel and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other read errors; this
                // catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return  playlist;
    }

    /**
     * Unlike loadPlaylist, which leaves broadcasting to its caller, this method sends its own
     * saved or error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all fail without touching
        // storage; the error broadcast carries the filename only when it is non-null.
        if ((playlist == null) ||
            (filename == null) ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field; onDestroy skips cancelling it while status is
            // SAVING, so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Both copies must change together: the field feeds broadcast extras in this instance, and the
     * stored copy is what the static checks read from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field's name, not a parameter, so callers must call setStatus first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_MODIFICATION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The static checks read the stored status, so they report the last recorded step even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand request builds
     * a playlist and may then save it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is expected to be a
     * PlaylistStatus constant name, as saveStatus writes it.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the expand and save actions start from.
     */
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast goes through it, and onHandleIntent runs only after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // During a save the loader is left running so the file write completes; otherwise a
        // pending or running load is flagged as cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null)) {
            if (loader.isPending() ||
                loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() ||
                builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch records a starting status first, so the static checks see the request as in
        // progress from its start.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        86400000L);
                // A null or empty filename goes straight to ERROR_LOADING without any load
                // attempt.
                if ((filename != null) &&
                    !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first because a cancelled load also returns null and
                    // would otherwise be reported as not loaded; builder may still hold one from
                    // an earlier expand in this instance.
                    if (cancelled ||
                        ((loader != null) &&
                         loader.isCancelled()) ||
                         ((builder != null) &&
                          (builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else
                    if (playlist != null) {
                        // Only a fresh, successful load replaces the shared playlist; stale,
                        // missing or failed loads leave it as it was.
                        currentPlaylist = playlist;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // Status usually holds the reason set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so listeners can tell these cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding starts from currentPlaylist; if none is loaded, the request ends in
                // ERROR_EXPANDING and the error carries no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                Playlist filesPlaylist = currentPlaylist;
                if (filesPlaylist != null) {
                    String sourceId = filesPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // An empty filename always turns saving off, whatever the extra says; a null
                    // filename keeps the extra, and if it is true, savePlaylist then reports
                    // ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }
                    else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        filesPlaylist = null;
                        return;
                    }

                    if (filesPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent can reach it while addTracks
                            // and build run; the builder starts from the source playlist's id and
                            // title.
                            builder = new Playlist.PlaylistBuilder(filesPlaylist.id, filesPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's description, author,
                                // image URL and category.
                                builder.description = filesPlaylist.description;
                                builder.author = filesPlaylist.author;
                                builder.imageUrl = filesPlaylist.imageUrl;
                                builder.category = filesPlaylist.category;

                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                                          .build();
                            }
                        }
                    }

                    // A cancel during the build is checked before the result, so a playlist built
                    // under cancellation is neither stored nor broadcast.
                    if ((builder != null) &&
                        (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else
                    if (expandedPlaylist != null) {
                        // AudioService gets the source playlist here, before currentPlaylist is
                        // replaced by the expanded one below.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(filesPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The broadcast carries the expanded playlist's id, and sourceId is
                            // updated to match it.
                            currentPlaylist = expandedPlaylist;
                            sourceId = expandedPlaylist.id;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs last, after the expanded broadcast, and sends its own
                        // broadcast; status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds, whether it came from an earlier load, an
                // expand or setPlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else
            if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel can
     * reach the request the worker is handling now. It sets the flag, marks the loader's state,
     * cancels the builder and asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
