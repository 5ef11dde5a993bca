/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as isLoading can answer from any
 * ContextWrapper without a service instance. Results go out as local broadcasts carrying a status,
 * file name or playlist id. The static currentPlaylist is shared across calls: successful LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. A CANCEL intent is handled in onStartCommand on
 * the main thread, which flags and cancels the loader and builder that the worker thread checks.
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

public class Radio115035_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so messages stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to preferences; broadcastError and
     * broadcastPlaylistNotLoaded send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Max age 0 is treated by loadPlaylist as no limit, so a saved playlist of any age is
     * accepted; the 24-hour default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.LOAD", null, context, Radio115035_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio115035_PlaylistManager() {
        super("Radio115035_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left alone, so only a running or pending load is
        // marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the name stored by setStatus
     * is turned back into the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // assume unknown until told otherwise
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then commit writes synchronously, so static readers see the
        // new state as soon as this returns.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                // The default is used only when the extra is missing; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				/* 24 hours = 24*60*60*1000 = 86,400,000 milliseconds */
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // Cancellation is checked after loading, so a playlist read while a CANCEL
                    // arrived is discarded and CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, playlistFileName);
                        } else {
                            // A null result is reported with the status loadPlaylist left behind,
                            // such as STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(playlist, playlistFileName);
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources;
                String playlistID = null;
                PlaylistStatus errorStatus = null;
                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;
                    // Each id names a string-array resource; the four arrays are read together and
                    // passed to addTracks.
                    final int filesArrayResID = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResID = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResID = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResID = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                    // Saving after the build needs the flag and a name other than empty; a null
                    // name passes this test, so with FILENAME absent and SAVE_AFTER_EXPANDING
                    // true, savePlaylist(playlist, null) broadcasts ERROR_SAVING after the
                    // expanded broadcast.
                    final boolean savePlaylist = (!"".equals(fileName)) &&
                            (intent.getBooleanExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL already received stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else {
                        if ((currentPlaylist != null) && ((resources = getResources()) != null)) {
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (builder != null) {
                                String[] fileNames = resources.getStringArray(filesArrayResID);
                                String[] titles = resources.getStringArray(titlesArrayResID);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResID);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResID);
                                // The builder takes only id and title, so the remaining metadata
                                // is copied from the current playlist.
                                builder.description = currentPlaylist.description;
                                builder.author = currentPlaylist.author;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builder.category = currentPlaylist.category;
                                // addTracks returns the builder, so build() yields the expanded
                                // playlist in one chain; a null result falls through to
                                // ERROR_EXPANDING below.
                                playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder during the build wins over a finished
                    // playlist.
                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            // Status becomes EXPANDED before the broadcast; the optional save
                            // afterwards moves it on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            broadcastPlaylistExpanded(playlist);
                            if (savePlaylist) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            errorStatus = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(errorStatus);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; playlistID stays null,
                    // so the error broadcast carries only the status.
                    errorStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(errorStatus);
                    broadcastError(null, playlistID);
                }
            } else if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.CANCEL".equals(action)) {
                // action handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches tasks
        // onHandleIntent is still running; the intent still goes to super and is later ignored by
        // onHandleIntent.
        if ((intent != null) && ("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            // cancel any tasks
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent reading the file does not count
                // toward the playlist's age.
                long nowInMilliSecs = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long playlistAgeMilliSecs = nowInMilliSecs - loader.timestamp;
                    // Example: maxAge 86,400,000 with a timestamp 90,000,000 ms old gives STALE
                    // and null; a maxAge of 0 or less accepts any age; a timestamp later than now
                    // gives a negative age, which is STALE unless maxAge is 0 or less.
                    if ((maxAgeMilliSecs <= 0) || ((playlistAgeMilliSecs >= 0) && (playlistAgeMilliSecs <= maxAgeMilliSecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // ensure the Audio Service is passed the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Either identifier may be null and is then left out; the status extra always carries the
     * current state name.
     */
    private void broadcastError(String playlistFileName, String playlistID) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistID != null) {
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sent for a null load result; listeners read the reason from the status extra.
     */
    private void broadcastPlaylistNotLoaded(Playlist playlist, String playlistFileName) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", playlistFileName);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Makes the loaded playlist the static current one before broadcasting, so listeners can fetch
     * it with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
        if (playlist != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", playlistFilename);
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(msgIntent);
        }
    }

    /**
     * Replaces currentPlaylist with the expanded playlist, which is what a later SAVE writes.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", playlistFilename);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Replaces the loader field with one wrapping the playlist; while status is SAVING, onDestroy
     * does not mark this loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Common start of every action and broadcast name used here, for callers that build or match
     * them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app491265.Radio115035.PlaylistManager.";
    }
}
