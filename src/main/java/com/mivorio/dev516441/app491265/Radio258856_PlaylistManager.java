/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It keeps the shared playlist in a static field and reports each outcome through local
 * broadcasts. Status is held both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any ContextWrapper without a
 * service instance. LOAD reads a file through a PlaylistLoader and drops it when it is older than
 * the max age; EXPAND rebuilds the current playlist's tracks from four string-array resources and
 * may save the result; SAVE writes the current playlist. CANCEL is caught in onStartCommand on the
 * main thread so it can flag and stop a job already running on the worker.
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

public class Radio258856_PlaylistManager extends IntentService {

    /**
     * Loader for the active load or save, replaced by loadPlaylist and savePlaylist on the worker
     * thread; volatile because onStartCommand and onDestroy read and cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Builder created by expandPlaylist; cancelled from the main thread by CANCEL or onDestroy,
     * and its cancelled state is checked after the expand returns.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Last status this instance set; the broadcast methods copy its name into the STATUS extra,
     * and onDestroy checks it to let a save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only when a CANCEL intent arrives; onHandleIntent checks it after a load and before an
     * expand starts.
     */
    private volatile boolean cancelRequested;

    /**
     * Playlist shared with other classes through the static accessors; replaced by broadcastLoaded
     * and broadcastExpanded, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate, which runs before any intent is handled, and used by every broadcast
     * method.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio258856_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Radio258856_PlaylistManager");
    }

    /**
     * Every action and broadcast string in this class begins with this prefix, followed by
     * "action." or "broadcast." and a name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio258856_PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return Radio258856_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status from the same preferences file saveStatus writes; if the key was never
     * written the result is UNKNOWN, otherwise the stored enum name is turned back into a
     * constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, used in broadcasts, and the stored copy, used by the static
     * checks, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both checks
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static Intent createLoadIntent(Context ctx, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without
        // the extra falls back to 86400000 ms, which is 24 hours.
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.LOAD", null, ctx, Radio258856_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Init broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is marked cancelled only when the status is not SAVING, so a save in progress can
     * finish; the expander is cancelled in every case when it is pending or running.
     */
    @Override
    public void onDestroy() {
        // Unless we're saving, kill any current loader
        // If we're saving, leave it to finish saving to preserve data integrity
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelRequested = true;
                // Calling stopSelf causes onDestroy to be called, which cancels the
                // loader and expander as well, but we may as well cancel them here too.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                        ".FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                        ".MAX_AGE_MILLISECS", 86400000L);
                Playlist p = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist that finished
                    // loading just as CANCEL arrived is still reported as cancelled, even though
                    // loadPlaylist may already have marked it FRESH and passed it to AudioService.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        broadcastLoaded(filename, p);
                    } else {
                        // With no playlist and no cancel, the status loadPlaylist left (STALE,
                        // NOT_FOUND or ERROR_LOADING) goes out in the STATUS extra; if the loader
                        // was cancelled without failing, the status stays LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so the same playlist is expanded, reported and passed to
                // AudioService even if the static field changes meanwhile.
                Playlist currentPlaylist = Radio258856_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist result = null;
                    String playlistId = currentPlaylist.id;
                    // Missing resource extras default to 0 and are handed on to getStringArray
                    // unchanged.
                    int filesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                            ".FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                            ".TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                            ".DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                            ".TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                            ".FILENAME");
                    // A null filename passes this test, because "" does not equal null, and
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
                            ("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If already cancelled, the expand ends here with CANCELLED_EXPANDING.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        result = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }
                    // A cancelled expander wins over any result it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the audio service know the playlist was expanded
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastExpanded(result);
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist holds at this moment; savePlaylist sets
                // SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra" +
                        ".FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand handles CANCEL so it can respond immediately
            }
        }
    }

    /**
     * Returns a playlist only when it loaded without failing or being cancelled and is no older
     * than maxAge; every other path returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {
                    // Example: a start time of 5000 and a loader timestamp of 1000 give 4000 ms,
                    // accepted when maxAge is at least 4000; a negative result, with the timestamp
                    // after the start, is rejected unless maxAge is 0 or less.
                    long duration = startMilliSecs - playlistLoader.timestamp;
                    if (maxAge <= 0 || (duration >= 0 && duration <= maxAge)) {
                        // Only build the Playlist object if it isn't stale
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Add playlist to service
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Builds a new playlist with the same id and title whose tracks come from four string-array
     * resources; it returns null when the playlist or the Resources are null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int
            descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Description, author, image and category are copied so only the track list
                    // differs between the old and expanded playlist.
                    playlistExpander.description = playlist.description;
                    playlistExpander.author = playlist.author;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.category = playlist.category;
                    // The four arrays are passed together as one set of track data; build produces
                    // the expanded playlist returned to onHandleIntent.
                    result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so a null playlist, a null or empty filename, or an IOException all end
        // in ERROR_SAVING with an error broadcast.
        boolean errored = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                // The saving loader replaces the field, so onDestroy finds it, sees the SAVING
                // status and leaves it running.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                errored = false;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (errored) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(String filename, Playlist result) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_LOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before the broadcast is sent, so receivers that call
        // getCurrentPlaylist get the new one.
        Radio258856_PlaylistManager.currentPlaylist = result;
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", result.id);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastExpanded(Playlist result) {
        if (result != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio258856_PlaylistManager.currentPlaylist = result;
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", result.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must cope
     * with either being absent; the STATUS extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sent only after save returned without an IOException and the status became SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

}
