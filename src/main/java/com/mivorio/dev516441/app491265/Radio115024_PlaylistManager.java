/*
 * Loads a playlist from a file, builds an expanded copy of the current playlist from four
 * string-array resources, and saves a playlist to a file, with each request handled in turn on the
 * service's worker thread. Every step records its PlaylistStatus in the volatile field and in a
 * private preferences file, so the static isLoading, isExpanding and isSaving checks work from any
 * context without a service instance. Results go out as local broadcasts carrying a filename,
 * playlist id or status name. Loaded and expanded playlists become the static currentPlaylist that
 * EXPAND and SAVE read. CANCEL is intercepted in onStartCommand on the main thread and sets flags
 * the worker checks around its load or build.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio115024_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is mainly acted on in onStartCommand, and
	 * its queued copy does nothing in onHandleIntent.
	 */
	public static final String ACTION_LOAD    = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND  = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE    = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL  = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager so only receivers in this process get
	 * them.
	 */
	public static final String ACTION_PLAYLIST_LOADED     = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED      = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR               = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME               = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                 = "com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private final static String PREFIX = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.";
	/**
	 * Private preferences file holding the status under PREF_STATUS, shared by saveStatus and the
	 * static readers.
	 */
	private final static String PREF_FILE = "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager";

	private final static String PREF_STATUS = "STATUS";

    /**
     * Replaced on every load and every save, and kept in a field so onStartCommand and onDestroy
     * can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this service instance; set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any playlist that reads
	 * without error is accepted; without the extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		final Intent intent = new Intent(Radio115024_PlaylistManager.ACTION_LOAD, null, context, Radio115024_PlaylistManager.class);
		intent.putExtra(Radio115024_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio115024_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null, and the
	 * status records whether the playlist was stale, missing or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if(this.playlistLoader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				// If the loader was cancelled without failing, no status is set here; it stays
				// LOADING and null is returned, leaving onHandleIntent to report the cancel.
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long ageMillisecs = now - this.playlistLoader.timestamp;

					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the limit, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and also counts as stale.
					if(maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getPrefix() { return PREFIX; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio115024_PlaylistManager() {
		super("Radio115024_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// During a save, playlistLoader wraps the playlist being written, so it is not marked
		// cancelled; otherwise a running or pending loader is stopped by setting its state
		// directly.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {

		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

		if(prefs != null) {
			final SharedPreferences.Editor prefs_ed = prefs.edit();

			if(prefs_ed != null) {
				prefs_ed.putString(key, newStatus.name());

				prefs_ed.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored strings come only from saveStatus via
	 * name(), so valueOf gets a valid constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as saving too, because an expansion may end in a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked so readers see it at once; a
                // null or empty name then overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when no maximum age is supplied.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Check the filename supplied for validity.
				if(filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}

				// Load the specified playlist.
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation is checked after the load and outranks its result, so even a
				// playlist that was read is reported as CANCELLED_LOADING.
				if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(loadedPlaylist != null) {

					// The playlist was loaded so notify listeners that the playlist has been
					// loaded and send the loaded playlist as extra data.
					broadcastPlaylistLoaded(loadedPlaylist, filename);
				}
				else {

					// The playlist was not loaded.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source partway through the build.
				final Playlist sourcePlaylist = currentPlaylist;

				if(sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String universalPlaylistId = sourcePlaylist.id;

				// Every id defaults to 0 and each one is passed to getStringArray, so all four
				// extras must name real array resources.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; if the flag is set, savePlaylist then rejects
				// the null name and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Expand the current playlist.
				final Playlist expandedPlaylist;

				// A cancel that arrived before the build is reported with the source playlist's
				// id, and nothing is built.
				if(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if(sourcePlaylist != null) {

					final Resources resources = getResources();

					if(resources != null) {

						// A fresh builder for each expansion, stored in the field so a cancel or
						// onDestroy can reach it while it runs.
						this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

						if(this.playlistExpander != null) {

							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							final Playlist.PlaylistBuilder expander = this.playlistExpander;
							// The builder takes only id and title, so the remaining metadata is
							// copied from the source.
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.category = sourcePlaylist.category;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}

				// A cancel raised during the build outranks the built playlist, just as it does
				// for a load.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, universalPlaylistId);
				}
				else if(expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the source playlist; the broadcast on the next step then
					// makes the expanded playlist currentPlaylist.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					// The playlist was expanded so notify listeners that the playlist has been
					// expanded and send the expanded playlist as extra data.
					broadcastPlaylistExpanded(expandedPlaylist);

					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {

					// The playlist was not expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, universalPlaylistId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy with an earlier request.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			this.cancelled = true;

			if(this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}

			// With no start id, this stops the service at once, which runs onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The playlist itself is not put in the intent; receivers get its id and read the object
	 * through getCurrentPlaylist, which is set before sending.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {

		final Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if(playlist != null) {
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {

		final Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers whether the playlist was STALE, NOT_FOUND or
		// ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		final Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if(playlist != null) {
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status field, so callers set the status before calling this; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

		final Intent broadcast = new Intent();

		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if((playlist != null) && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistLoader while the status is SAVING keeps onDestroy from cancelling
			// this write.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;

				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
