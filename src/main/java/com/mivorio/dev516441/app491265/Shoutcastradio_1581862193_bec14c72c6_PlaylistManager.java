/*
 * An IntentService that loads, expands and saves a Playlist on its one worker thread and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file
 * through PlaylistLoader, EXPAND rebuilds the static loadedPlaylist with tracks from four
 * string-array resources, and SAVE writes loadedPlaylist back through a PlaylistLoader. Every
 * status change goes through setStatus, which also persists it to SharedPreferences so the static
 * isLoading, isExpanding and isSaving checks can read it from other components. CANCEL is caught
 * in onStartCommand on the main thread, ahead of the queue. EXPAND and SAVE act on loadedPlaylist,
 * so a successful LOAD or a setLoadedPlaylist call must come first.
 */
package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app491265.Playlist.PlaylistBuilder;
import com.mivorio.dev516441.app491265.Playlist.PlaylistLoader;
import com.mivorio.dev516441.app491265.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581862193_bec14c72c6_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must
     * build keys from these constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app491265.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is kept under PREF_STATUS in this private preferences file as the enum constant's
     * name, which getStoredStatus reads back with valueOf.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    /**
     * Static, so it outlives any one service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; it is assigned only in broadcastPlaylistLoaded, broadcastPlaylistExpanded
     * and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so once set it stays true until a
     * new service instance is created.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1581862193_bec14c72c6_PlaylistManager() {
        super("Shoutcastradio_1581862193_bec14c72c6_PlaylistManager");
    }

    static Intent createLoadIntent(Context c,
                                   String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, c,
                                   Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // here accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other components recognise or build this service's action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper relies on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        // The expander is cancelled even during a save, because saving goes through the loader,
        // not the expander.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues every intent for one worker thread, so a CANCEL handled only in
        // onHandleIntent would wait behind the very job it should stop; it is acted on here, on
        // the main thread, as it arrives.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no id stops the service whatever start requests are still queued,
                // and onDestroy then runs.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing; createLoadIntent sets it
            // to 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              1000L * 60 * 60 * 24);  // One day.
            // A local that hides the static field; the static loadedPlaylist changes only if
            // broadcastPlaylistLoaded runs.
            Playlist loadedPlaylist = null;
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, from any source: the CANCEL flag, the
                // loader, or an expander left from an earlier EXPAND in this instance. It wins
                // even over a playlist that did load.
                if ((cancelled) ||
                        (((loader != null) && loader.isCancelled())) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the status it set
                    // (STALE, NOT_FOUND or ERROR_LOADING) travels in the broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion works on one playlist even if
            // setLoadedPlaylist replaces the static field meanwhile.
            Playlist playlist = loadedPlaylist;
            String playlistId = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                Playlist expandedPlaylist = null;
                playlistId = playlist.id;
                // The four ids default to 0 when absent; each must name an existing string-array
                // resource, or getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set the save
                // still runs and savePlaylist reports ERROR_SAVING; an empty filename skips the
                // save.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before building starts ends here, before any expander is
                // created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so onStartCommand and onDestroy can
                        // cancel it mid-build.
                        expander = new PlaylistBuilder(playlist.id,
                                                       playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            PlaylistBuilder builder = expander;
                            // The builder starts from id and title only, so description, category,
                            // image URL and author are copied over or the expanded playlist would
                            // not carry them.
                            builder.description = playlist.description;
                            builder.category = playlist.category;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            expandedPlaylist = builder.addTracks(files,
                                                                 titles,
                                                                 descriptions,
                                                                 trackTypes)
                                    .build();
                        }
                    }
                }

                // The cancel check comes first, so a build that finished but was cancelled is
                // reported as CANCELLED_EXPANDING and is neither broadcast nor saved.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success AudioService is told first, then broadcastPlaylistExpanded
                    // replaces the static loadedPlaylist with the expanded one, and only then is
                    // the save started.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expandedPlaylist, playlistId);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static loadedPlaylist holds right now; a null one ends as
            // ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
        // Replaces the field so onDestroy and CANCEL act on this load.
        loader = new PlaylistLoader();
        Playlist loadedPlaylist = null;
        try {
            if (loader != null) {
                // Taken before load, so time spent reading does not count toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // With the one-day default (86,400,000 ms), a file stamped 90,000,000 ms ago
                    // gives that age and is STALE; a timestamp later than now gives a negative age
                    // and is STALE too. A max age of 0 or less skips both tests. A stale file
                    // yields null, so the caller broadcasts NOT_LOADED.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // Null or empty arguments fail before a loader is created, so the loader field keeps its
        // previous value.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because this is also reached from EXPAND, where the status was EXPANDED; while
        // SAVING, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist to write and replaces any loader left from an earlier
        // load.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory copy is what the broadcasts report; the stored copy is what the static queries
     * read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist,
                                         String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is published here, so it is set only when a successful load is
        // broadcast.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist,
                                           String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // After an expansion the static field holds the expanded playlist, which a later SAVE then
        // writes.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which step failed or was
        // cancelled; filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key,
                            PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously on the worker thread, so the status
        // is stored before the matching broadcast goes out.
        SharedPreferences preferences = getSharedPreferences(Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.PREFERENCES_NAME,
                0);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.PREFERENCES_NAME,
                0);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            // The value is written only by saveStatus as an enum name, so valueOf maps it back; a
            // missing key leaves UNKNOWN.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
