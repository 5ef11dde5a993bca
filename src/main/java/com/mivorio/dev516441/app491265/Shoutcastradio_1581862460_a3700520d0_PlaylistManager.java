/*
 * Runs playlist loading, expanding and saving as queued background work, reporting each outcome as
 * a local broadcast and storing the latest PlaylistStatus in a private SharedPreferences file that
 * the static isLoading, isSaving and isExpanding queries read. onHandleIntent dispatches on the
 * action: LOAD reads a file and checks its age, EXPAND rebuilds the current playlist with tracks
 * from four string-array resources and may chain a save, and SAVE writes the current playlist.
 * EXPAND and SAVE act on the static currentPlaylist, so a playlist must be loaded or set first.
 * Cancellation arrives in onStartCommand on the main thread while work runs on the worker thread.
 */
package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581862460_a3700520d0_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = getPackagePrefix() + "action." + "LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action." + "EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action." + "SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action." + "CANCEL";

	/** extra for service actions specifying user-modifiable filename */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME";

	/** extra for service actions specifying max age of the stored file */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** extra for expand actions specifying res id of array for files*/
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID";

	/** extra for expand actions specifying res id of array for titles*/
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID";

	/** extra for expand actions specifying res id of array for descriptions*/
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** extra for expand actions specifying res id of array for track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** extra for expand actions specifying file should be saved after having been generated */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** extra for broadcasts specifying current status */
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS";

	/** extra for broadcasts specifying the playlist id */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app's
	 * process get them, and each carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * LOAD uses this default when the intent has no max-age extra, but createLoadIntent always
	 * puts 0L, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours
	public Shoutcastradio_1581862460_a3700520d0_PlaylistManager() {
		super("Shoutcastradio_1581862460_a3700520d0_PlaylistManager");
	}
	/**
	 * Builds a LOAD intent for this service with a max age of 0, so loadPlaylist accepts the
	 * stored file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set on the main thread by onStartCommand and checked on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The current job's builder and loader are held here so that onStartCommand and onDestroy can
	 * cancel them.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Returns the playlist only if it is fresh enough. Otherwise it returns null with the status
	 * set to STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged if the loader
	 * failed or was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. Otherwise age must lie in 0..maxAge:
					// with maxAge 86400000, a file saved 90000000 ms before the load started is
					// STALE, and so is a timestamp later than now.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	public static String getPackagePrefix() {
		return "com.mivorio.dev516441.app491265" +
				"." + 
				"Shoutcastradio_1581862460_a3700520d0" +
				"." + 
				"PlaylistManager" +
				".";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Writes p to filename through a PlaylistLoader wrapping it, and on success sets SAVED and
	 * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates both the field and the preference, so static queries from other contexts see the
	 * same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVED);
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Error broadcasts carry the current status name, which tells receivers which step failed;
	 * filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent(ACTION_ERROR);
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as saving as well as loading, since an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Reads the persisted status and defaults to UNKNOWN when no key is stored; a stored string
	 * that is no PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending load is marked CANCELLED and
		// a running or pending build is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
	 * EXPAND and SAVE never overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation or loader failure outranks the result, even if a playlist
					// came back, and is reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.hasFailed()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// A null result without cancellation means stale, missing or unreadable,
						// and the status extra tells which.
						Intent broadcastIntent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						// Broadcast the fact that the playlist is loaded
						Intent broadcastIntent = new Intent(ACTION_PLAYLIST_LOADED);
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				final String playlistId = (playlist != null ? playlist.id : null);
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// The four ids name string arrays of files, titles, descriptions and track
					// types that addTracks receives together; a missing extra yields 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder copies the playlist's id, folder, name, description,
							// author and image URL.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (builder != null) {
								builder.name = playlist.title;
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								expandedPlaylist = builder.addTracks(resources.getStringArray(filesResId),
										resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId),
										resources.getStringArray(trackTypesResId))
										.build();
							}
						}
					}
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// Broadcast the fact that Playlist expanded
							Intent broadcastIntent = new Intent(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// and before the optional save, which writes this new playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * IntentService handles queued intents one by one, so a CANCEL would otherwise wait behind the
	 * current job; handling it here on the main thread reaches the running loader and builder at
	 * once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			// stopSelf ends the service, and onDestroy then cancels any loader or builder still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
