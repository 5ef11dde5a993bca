/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a private
 * preferences file, so the static isLoading, isSaving and isExpanding checks can read progress
 * from any component without a reference to the running service. The loaded or expanded playlist
 * is kept in one static field that load, expand, save and setLoadedPlaylist all share. As a
 * result, EXPAND and SAVE only work on whatever an earlier LOAD or setLoadedPlaylist left there.
 * CANCEL is acted on in onStartCommand, not in the queue, so it can reach work that is already
 * running.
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

/**
 * The station's playlist manager, which the first commit lacks, in its siblings' form: an
 * IntentService that loads, expands and saves the station's playlist on a separate handler thread
 * and answers with local broadcasts under the station's own prefix.
 */
public class Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager extends IntentService {

    /**
     * The last status set by updateStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread. broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent, so
     * it must be volatile to be seen across threads.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save. onDestroy and CANCEL mark whichever loader is current
     * as CANCELLED.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call. Every broadcast helper
     * depends on that order.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives single service instances and is reachable from the static accessors.
     * It is written after a successful load, after an expand, or by setLoadedPlaylist. EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager() {
        super("Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager");
    }

    /**
     * Creates a new intent to load a playlist from the
     * specified local filename.
     *
     * @param context
     * @param localFileName
     */
    static Intent createLoadIntent(Context context, String localFileName) {
        // Explicit component plus ACTION_LOAD, so only this service receives it.
        final Intent intent = new Intent(Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_LOAD, null, context, Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.class);
        intent.putExtra(Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_FILENAME, localFileName);
        // Passing 0 makes the maxAgeMillis > 0L test in loadPlaylist fail, so even a week-old file
        // loads. Without this extra, onHandleIntent would default to 24 hours.
        intent.putExtra(Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // implying 'always'
        return intent;
    }

    /**
     * Loads a playlist from the specified local file name. Returns <code>null</code>
     * if loading failed or the stored playlist is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(final String localFileName, final long maxAgeMillis) {
        // Null is the failure result. By the time it is returned, the status already says why, or
        // is still LOADING when the loader was cancelled.
        final Playlist pls = null;

        // load
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so time spent reading the file does not
                // count toward the playlist's age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, localFileName);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadedAtMillis = playlistLoader.timestamp;
                    long ageMillis = nowMillis - loadedAtMillis;
                    // Example with the 24h default of 86400000: a file stamped 25h ago has an age
                    // of 90000000, so it is STALE. A timestamp in the future gives a negative age
                    // and is also treated as STALE, but only while the age check is on.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist result = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // FRESH is persisted before AudioService is told, so a status check made
                        // during that call already reads FRESH.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pls;
    }

    public static String getActionPrefix() {
        return Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.  External callers may call this method to
     * "load" an existing in-memory playlist object too. The instance supplied
     * will remain accessible via {@link #getLoadedPlaylist()}.
     *
     * @param value A Playlist instance or <code>null</code>.
     */
    static void setLoadedPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(final Playlist pls, final String localFileName) {

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (pls != null && localFileName != null && !"".equals(localFileName)) {
            // save
            updateStatus(PlaylistStatus.SAVING);
            // The saving loader is stored in the field so onDestroy can see it. onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new PlaylistLoader(pls);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, localFileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(localFileName);
                // Returning here keeps a successful save from reaching the error reporting below.
                return; // normal exit
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Reached either because of bad arguments or because save threw IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(localFileName, null);
    }

    private void updateStatus(PlaylistStatus value) {
        this.status = value;
        // Persisting every change lets the static status checks, which read only the preferences
        // file, follow this instance's progress.
        persistStatus(TAG_STATUS, status);
    }

    private void broadcastPlaylistSaved(String localFileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, localFileName);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast. The asynchronous apply would not guarantee that.
                editor.commit();
            }
        }
    }

    private void broadcastError(String localFileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so receivers learn the reason, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (localFileName != null) {
            intent.putExtra(EXTRA_FILENAME, localFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * This reads the persisted status, not a live service. It may therefore report a value left
     * over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Returns true for SAVING and also for EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * UNKNOWN is returned when the key has never been written. Otherwise valueOf turns the name
     * stored by persistStatus back into the enum constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(TAG_STATUS)) {
            String value = prefs.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Cancel a loader that is still pending or running
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if(playlistExpander != null &&(playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once, with no status change and no broadcast.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than 24 hours are rejected as STALE.
            // createLoadIntent always passes 0 to disable that check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancelled loader makes loadPlaylist return null. Checking for cancellation
                // first reports CANCELLED_LOADING instead of a not-loaded broadcast.
                if(cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast
                                .setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers calling
                        // getLoadedPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // The id lets receivers tell which playlist getLoadedPlaylist now returns.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Broadcast negative
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers get the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // Filename is bad
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // The static playlist is copied into a local once, so a concurrent setLoadedPlaylist
            // cannot swap the base partway through.
            Playlist base = currentPlaylist;
            Playlist expanded = null;

            if(base == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String baseId = base.id;
            // Each resource id defaults to 0 when its extra is absent.
            int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String expandedPlaylistFilenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A missing one passes this test, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(expandedPlaylistFilenameToSave)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before any resources are read, so a CANCEL that arrived earlier skips the
            // expansion work.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            } else if (base != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new PlaylistBuilder(base.id, base.title);
                    if (playlistExpander != null) {
                        // The four parallel arrays go to addTracks. Expanding does not load from a
                        // file; all track data comes from these string-array resources.
                        String[] fns = resources.getStringArray(fileNamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descrs = resources.getStringArray(descrsResId);
                        String[] types = resources.getStringArray(trackTypesResId);

                        // The metadata is copied from the base, so the expanded playlist keeps its
                        // id, title, description, author, image and category.
                        playlistExpander.description = base.description;
                        playlistExpander.author = base.author;
                        playlistExpander.imageUrl = base.imageUrl;
                        playlistExpander.category = base.category;

                        expanded = playlistExpander
                                .addTracks(fns, titles, descrs, types)
                                .build();

                    }
                }
            }

            // A cancel that reached the builder while it was building wins over any result.
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
                return;
            }

            if (expanded != null) {
                updateStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(base);

                {
                    // Broadcast positive
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before sending, so receivers calling
                    // getLoadedPlaylist get the expanded playlist.
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                // Saving runs only after the expanded broadcast is sent. Receivers therefore see
                // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                if(saveAfterExpanding) {
                    savePlaylist(expanded, expandedPlaylistFilenameToSave);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The local filename
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // SAVING is persisted here, before the argument checks in savePlaylist, so a bad
            // filename still passes through SAVING on its way to ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            Playlist pl = currentPlaylist;
            savePlaylist(pl, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would queue CANCEL behind the running work. That is why cancellation
            // is flagged here.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent. A queued CANCEL reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Service Broadcasts
    public static final String ACTION_ERROR_BROADCAST
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Service Actions
    public static final String ACTION_LOAD
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

    // Service Action parameters
    /**
     * The name of the file to load or save to or from.
     */
    public static final String EXTRA_FILENAME
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, which PlaylistStatus.valueOf can turn back into the enum
     * constant.
     */
    public static final String EXTRA_STATUS
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";

    /**
     * The maximum age in milliseconds of the stored playlist; older playlists
     * are not loaded. Defaults to 24h. Zero or negative values disable the age
     * check. Applicable only to ACTION_LOAD.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Actions carry the station-specific prefix, while extras use the shared EXTRA_PREFIX below.
     * These are constant expressions, so the earlier qualified references to them get the full
     * strings, not null.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev516441.app491265.PlaylistManager.";
    /**
     * The same private file is used by persistStatus and readStatus, so status is kept separately
     * for each station.
     */
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager";

    /**
     * The single key under which the status name is stored.
     */
    private static final String TAG_STATUS = "STATUS";
}
