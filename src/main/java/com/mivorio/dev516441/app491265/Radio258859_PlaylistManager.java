/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request moves a shared status through stages such as
 * LOADING, FRESH, EXPANDING or SAVED. updateStatus keeps that status both in a field and in
 * private shared preferences, so the static isLoading, isSaving and isExpanding checks can read it
 * without a service instance. The last loaded or expanded playlist is kept in a static field that
 * other code reads and writes through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent
 * is acted on in onStartCommand, before it is queued, by flagging the service and cancelling the
 * active loader or expander.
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

public class Radio258859_PlaylistManager extends IntentService {

    /**
     * Serves both loading and saving: savePlaylist replaces it with a loader built from the
     * playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives the service instance and is shared with every caller of the static
     * accessors; it is set when a load or expand succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; once set it is never reset for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by updateStatus; broadcastError and broadcastNotLoaded copy
     * its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio258859_PlaylistManager() {
        super("Radio258859_PlaylistManager");
    }
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app491265.Radio258859.PlaylistManager.";
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist; without this
     * extra the worker would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio258859_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    /**
     * Reads the persisted status, so it reports on whichever run last wrote it; EXPANDING also
     * counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return
                playlistStatus == PlaylistStatus.LOADING ||
                        playlistStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * Counts EXPANDING too, because an expand request with the save flag set ends by calling
     * savePlaylist in the same worker call.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return
                playlistStatus == PlaylistStatus.SAVING ||
                        playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from saveStatus via
     * name(), so valueOf maps them back to a constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper sends through it, and the worker runs only
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Skips the loader while saving, because savePlaylist reuses the loader field for the
        // write and a save in progress should not be marked cancelled.
        if (
                status != PlaylistStatus.SAVING &&
                        loader != null && (loader.isRunning() || loader.isPending())
                ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; the
        // action string selects LOAD, EXPAND, SAVE or CANCEL.
        if (intent != null) {
            final String action = intent.getAction();

            String filename;

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // passes 0, which disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename ends the request as ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation takes priority over a result: even if a playlist came back, a
                    // set flag or a cancelled loader or expander reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist without cancellation carries whatever status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a load or setCurrentPlaylist
                // must supply it first; otherwise the outer else reports ERROR_EXPANDING with no
                // playlist id.
                Playlist playlist = currentPlaylist;

                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each extra names a string-array resource, and the four arrays are passed to
                    // addTracks together.
                    int filesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistName = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not the empty string, so with the flag set the
                    // request still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the expand before anything is
                    // built.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the source playlist's id and title, and the
                            // following lines copy the remaining metadata before tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander's cancelled state is checked after build, so a cancel during
                    // building reports CANCELLED_EXPANDING even if a playlist was returned.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before the broadcast, which stores the
                        // expanded playlist as current; any save comes last, so it writes the
                        // expanded tracks.
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");

                // Saves the shared current playlist; savePlaylist reports ERROR_SAVING when the
                // playlist or filename is null.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, failed or cancelled;
     * the status is updated for every outcome except cancellation, which onHandleIntent detects
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request rather than from the end of the read.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example with a one-day limit of 86400000 ms: a timestamp 3600000 ms old
                    // passes, one 90000000 ms old is stale, and one dated after now gives a
                    // negative age and is also stale; a limit of 0 skips the check.
                    long ageMillisecs = now - loader.timestamp;
                    // with a positive max age, a playlist that is too old or dated in the future is stale
                    if (maxAgeMilliSecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // AudioService is notified only after a fresh load.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                updateStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                updateStatus(status);
            }

        }
        return playlist;
    }

    /**
     * Only success returns early; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy and onStartCommand reach the loader that
            // is doing the write.
            loader = (playlist != null ? new Playlist.PlaylistLoader(playlist) : null);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every outcome passes through here, which keeps the field and the stored copy in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app491265.Radio258859.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit writes synchronously, so a static is* check made right afterwards sees
                // the new status.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again anything still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so receivers that call
            // getCurrentPlaylist see it.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }



    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller updates the status first, so the error names the specific failure, such as
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored as current before sending, so receivers see the expanded playlist rather than
            // the source.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
