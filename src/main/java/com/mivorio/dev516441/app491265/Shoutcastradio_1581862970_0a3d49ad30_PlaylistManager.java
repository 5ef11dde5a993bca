/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it when
 * it is older than a maximum age, and keeps the result in the static loadedPlaylist. An EXPAND
 * rebuilds that playlist with tracks from string-array resources, and a SAVE writes it back out.
 * Every status change goes through setStatus, which keeps the PlaylistStatus in a field and in
 * shared preferences, so the static isLoading, isExpanding and isSaving checks can read it from
 * any context. A CANCEL is caught on the main thread in onStartCommand and stops the running
 * loader or builder through the volatile fields.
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

public class Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load, or of the current save, since savePlaylist replaces it; a CANCEL
     * marks its state CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the current expansion, kept in a field so a CANCEL arriving on the main thread
     * can call cancel() on it while it builds.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL and never cleared, so LOAD and EXPAND requests handled later by this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    // Shared between requests: the expand and save actions work on the playlist that was loaded last.
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate, and every outcome broadcast goes through it, so broadcasts stay inside the
     * app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names through this method.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app491265.Shoutcastradio_1581862970_0a3d49ad30" + ".PlaylistManager.";
    }

    /**
     * Builds a LOAD request whose max age of 0 turns off the staleness test in loadPlaylist, so
     * the file is used however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", playlistFileName);
        loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager() {
        super("Shoutcastradio_1581862970_0a3d49ad30" + "_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, so a CANCEL
     * takes effect at once instead of waiting behind the request in progress. The cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String cancelAction = getActionPrefix() + "action.CANCEL";
            if (cancelAction.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent contains name and flags.
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
        // overlap; they share state only through loadedPlaylist and the status.
        if (intent != null) {
            final String action = intent.getAction();
            final String loadAction = getActionPrefix() + "action.LOAD";
            if (loadAction.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                // When the extra is missing this defaults to 86,400,000 ms, which is 24 hours;
                // createLoadIntent sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                // A null or empty name ends the request with ERROR_LOADING before any loader is
                // made, and for a null name the ERROR broadcast carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // Broadcasts an ERROR_LOADING message.
                    return;
                }

                // Checked after the load returns because a CANCEL may arrive while it runs; a
                // cancelled loader has already set ERROR_LOADING inside loadPlaylist, and this
                // step overwrites that with CANCELLED_LOADING. A cancelled expander left from an
                // earlier request in this instance counts too.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // Broadcasts a CANCELLED_LOADING message.
                    return;
                }

                if (playlist != null) {
                    // Broadcast a message to the activity that the playlist is loaded. Includes the filename and the
                    // playlist's ID property as extras.
                    sendPlaylistLoadedBroadcast(playlist, filename); // Broadcasts a PLAYLIST_LOADED message.
                } else {
                    // Broadcast a message to the activity that the playlist has not been loaded. Includes the status as
                    // an extra.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist last set, such as NOT_FOUND, STALE
                    // or ERROR_LOADING, which tells receivers why nothing was loaded.
                    notLoadedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                final String expandAction = getActionPrefix() + "action.EXPAND";
                if (expandAction.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist playlist = null;
                    // Works on the static playlist from the last LOAD or EXPAND; with none, the
                    // request ends with ERROR_EXPANDING and an ERROR broadcast with neither
                    // filename nor id.
                    Playlist playlistToExpand = loadedPlaylist;
                    if (playlistToExpand != null) {
                        final String playlistId = playlistToExpand.id;
                        // Each of the four ids names a string-array resource, and the four arrays
                        // go to addTracks together; a missing extra gives id 0.
                        final int filesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String saveFilename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                        // Saving needs the flag and a filename that is not empty; a null filename
                        // passes this test, and savePlaylist then turns it into ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        // A CANCEL that arrived before this request stops the expansion before any
                        // resource is read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            return;
                        } else if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so onStartCommand can cancel
                                // it while addTracks runs.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistBuilder builder = playlistExpander;
                                    // The new playlist keeps the id, title, description, author,
                                    // image URL and category of the loaded one, while its tracks
                                    // come from the resource arrays.
                                    builder.description = playlistToExpand.description;
                                    builder.author = playlistToExpand.author;
                                    builder.imageUrl = playlistToExpand.imageUrl;
                                    builder.category = playlistToExpand.category;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Cancellation during addTracks is checked before the result is used, so a
                        // cancelled build is reported as CANCELLED_EXPANDING even when build()
                        // returned a playlist.
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId); // Broadcasts a CANCELLED_EXPANDING message.
                            return;
                        }

                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            // Broadcast a message to the activity that the playlist is expanded. Includes the playlist's
                            // ID property as an extra.
                            sendPlaylistExpandedBroadcast(playlist);

                            // The expanded playlist is the one saved, and EXPANDED is broadcast
                            // before the save starts, so receivers see EXPANDED and then SAVED or
                            // ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFilename); // Broadcasts a SAVED message.
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId); // Broadcasts an ERROR_EXPANDING message.
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null); // Broadcasts an ERROR_EXPANDING message.
                    }
                } else {
                    final String saveAction = getActionPrefix() + "action.SAVE";
                    if (saveAction.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever loadedPlaylist holds; if nothing has been loaded,
                        // savePlaylist reports ERROR_SAVING.
                        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME"));
                    } else {
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                            // Cancel requests are handled in onStartCommand.
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops work still pending or running when the service ends. The loader is left alone while
     * the status is SAVING, because savePlaylist reuses the playlistLoader field for the write,
     * and this keeps a save in progress from being marked CANCELLED.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service; EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while EXPANDING as well as while SAVING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on any failure after setting a status that says why: ERROR_LOADING, STALE or
     * NOT_FOUND. FRESH means a playlist was returned.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                final long nowMillis = System.currentTimeMillis();
                playlistLoader.load(Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager.this, playlistFileName);
                // A loader that is already cancelled or failed at this point gives no playlist,
                // and the status becomes ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long ageMillis = nowMillis - playlistLoader.timestamp;
                // With maxAgeMillis 86,400,000, a timestamp 90,000,000 ms before now gives an age
                // of 90,000,000 and is STALE; a timestamp in the future gives a negative age and
                // is STALE too; a max age of 0 or less skips the test.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is fetched only after it passes both checks, and AudioService is
                // told after FRESH is set.
                playlist = playlistLoader.getPlaylist(Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader and reports SAVED or ERROR_SAVING by broadcast; a
     * null playlist or a null or empty name fails before any loader is made.
     */
    private void savePlaylist(final Playlist playlist, final String saveFileName) {
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null); // Broadcasts an ERROR_SAVING message.
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field's loader, so a later CANCEL marks this save loader CANCELLED,
            // while onDestroy spares it during SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager.this, saveFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFileName);
                }
                catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFileName, null); // Broadcasts an ERROR_SAVING message.
                }
            }
        }
    }

    private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast goes out, so a receiver reacting to it already finds the
            // playlist through getLoadedPlaylist.
            loadedPlaylist = playlist; // Keeps a reference so the expansion process can get at the playlist without transmitting it in an Intent extra.
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one, so a following SAVE or EXPAND
            // works on the expanded tracks.
            loadedPlaylist = playlist; // Keeps a reference so later requests can get at the playlist without transmitting it in an Intent extra.
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field at send time, so every caller sets the status first; this one ERROR
     * action covers load, expand and save failures and cancellations, told apart by the STATUS
     * extra.
     */
    private void broadcastError(final String fileName, final String id) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String preferenceKey, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862970_0a3d49ad30.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862970_0a3d49ad30.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final String preferenceKey = "STATUS";
            if (settings.contains(preferenceKey)) {
                result = PlaylistStatus.valueOf(settings.getString(preferenceKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The playlist shared across requests; setLoadedPlaylist lets other code supply the playlist a
     * later EXPAND or SAVE will use.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
