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
 * Deals with background loading, expanding and saving of playlists.
 * Nothing is passed back directly. Instead the static variables and shared
 * preferences are checked to see what is happening and kept up to date, and
 * broadcast messages are used to send information back to clients.
 */
public class Radio115025_PlaylistManager extends IntentService {

	/** Prefix for actions and broadcasts */
	private static final String NAME_PREFIX = "com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.";
	/** Prefix for intent extras */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app491265.PlaylistManager.";
	/** Name of the shared preferences holding the status */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app491265.Radio115025.PlaylistManager";
	public static String getPrefix(){return NAME_PREFIX;}

	/**
	 * Set before each load or save so onStartCommand and onDestroy can mark the loader in use as
	 * cancelled; volatile because those run on the main thread while the work runs on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives this service, which stops itself once its queue is empty;
	 * load and expand replace it, and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist(){return currentPlaylist;}
	static void setPlaylist(Playlist value){currentPlaylist = value;}
	/**
	 * Kept in memory for the extras of error broadcasts, and mirrored to shared preferences by
	 * updateStatus so other components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so after a cancel every remaining intent handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Counts EXPANDING as loading because expanding replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper ctxWrap){
		PlaylistStatus ps = getStatus(ctxWrap);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper ctxWrap){
		PlaylistStatus ps = getStatus(ctxWrap);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving as well, since an expand can finish with a save.
	 */
	static boolean isSaving(ContextWrapper ctxWrap){
		PlaylistStatus ps = getStatus(ctxWrap);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}
		
	private static PlaylistStatus getStatus(ContextWrapper ctxWrap){
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Check the preference contains a status
		SharedPreferences settings = ctxWrap.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws if the stored text is not a PlaylistStatus name, so only updateStatus
			// should write this key.
			ps = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
	+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
	+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
	+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
	+ "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
	+ "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX
	+ "extra.STATUS";

	static final String BCAST_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BCAST_NOT_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_EXPANDED = NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_ERROR = NAME_PREFIX + "broadcast.ERROR";
	static final String BCAST_SAVED = NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Create an intent to load the specified filename
	 * 
	 * @param context
	 *            Calling context
	 * @param filename
	 *            Filename of playlist to load
	 * @return Intent to pass to startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio115025_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the age check, so a load started through this intent never
		// returns STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads the specified filename. If maxAgeMillisecs is zero or less, or
	 * the file is no older than maxAgeMillisecs, returns the loaded file,
	 * otherwise returns null
	 * 
	 * @param filename
	 *            Filename of file to load
	 * @param maxAgeMillisecs
	 *            Millisecs of age that is acceptable for the file (set to zero
	 *            to always load regardless of date)
	 * @return The loaded file, or null if it was older than the
	 *         maxAgeMillisecs, was cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		fileLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// A cancelled open leaves the status as LOADING and a failed one sets ERROR_LOADING;
				// both return null and the caller then reports the cancel or a not-loaded broadcast.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// A negative age means a modified time in the future. With a max age of
					// 86400000 (one day), a file modified 90000000 ms ago is stale.
					long age = now - fileLoader.timestamp;
					// If the maximum age has been set then check the modified
					// date
					if (maxAgeMillisecs > 0
							&& (age < 0 || (age > maxAgeMillisecs))) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// The service hears about the playlist before currentPlaylist is set and
						// the loaded broadcast is sent by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
		
	}

	/**
	 * Saves the passed playlist, updating the status along the way
	 * 
	 * @param playlist
	 *            Playlist to save
	 * @param filename
	 *            Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input skips the save and falls through to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from reaching the error path below.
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
	 * Broadcast playlist saved
	 * 
	 * @param filename
	 *            Filename the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction(BCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast an error
	 * 
	 * @param filename
	 *            Filename involved, or null
	 * @param playlistId
	 *            Id of the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Expands the passed playlist using the string array resources with the
	 * passed ids, optionally saving the result afterwards
	 */
	private void expandPlaylist(Playlist current, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String targetFilename,
			boolean saveAfterExpanding){
		// Get the playlist to expand
		Playlist playlist = current;
		// Read before the null check, so a null playlist throws here rather than reaching the
		// ERROR_EXPANDING branch; onHandleIntent only calls this with a non-null playlist.
		String playlistId = playlist.id;
		if (cancelled) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			playlist = null;
			return;
		}
		else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				// Create a new playlist to expand the existing one
				expander = new Playlist.PlaylistBuilder(
						playlist.id, playlist.title);
				if (expander != null) {
					// Create the new playlist from the list of files
					String files[] = resources.getStringArray(filesResId);
					String titles[] = resources
							.getStringArray(titlesResId);
					String descriptions[] = resources
							.getStringArray(descriptionsResId);
					String trackTypes[] = resources
							.getStringArray(trackTypesResId);
					
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.imageUrl = playlist.imageUrl;
					expander.category = playlist.category;
					playlist = expander.addTracks(files, titles,
							descriptions, trackTypes).build();
				}
				else {
					playlist = null;
				}
			}
			else {
				playlist = null;
			}
		}
		else {
			playlist = null;
		}
		// Checked even after the builder has produced a result, so a cancel during addTracks
		// discards the expanded playlist and nothing is saved.
		if (expander != null && expander.isCancelled()) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (playlist != null) {
			updateStatus(PlaylistStatus.EXPANDED);
			// The service is given the playlist from before the expansion, not the expanded one.
			AudioService.onPlaylistExpanded(current);

            // Send a broadcast
			if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BCAST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one before the broadcast, so receivers
                // see the new playlist.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(intent);
            }

			if (saveAfterExpanding){
				savePlaylist(playlist, targetFilename);
			}
		}
		else {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	private void updateStatus(PlaylistStatus value){
		status = value;
		// Written with commit so the status is stored before any broadcast that follows.
		saveStatusPreference("STATUS", value);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	public Radio115025_PlaylistManager() {
		super("Radio115025_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread because IntentService queues intents and would only
				// handle the cancel after the work in progress.
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Also passed on to super below, so the cancel intent still enters the queue,
				// where onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file is not left half written when the service
		// is destroyed.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null)
				&& (fileLoader.isPending()||fileLoader.isRunning())
				) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null){
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					
					// Do the loading
					Playlist value = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancel is checked before the result, so a playlist read just before the
					// cancel is dropped and not broadcast.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (value != null) {
						// Send a broadcast
						if (value != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = value;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, value.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Send a broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Get the passed in values
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(targetFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the playlist
					expandPlaylist(playlist, filesResId, titlesResId,
							descriptionsResId, trackTypesResId,
							targetFilename, saveAfterExpanding);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist so status readers see SAVING as soon as the
				// intent starts.
				updateStatus(PlaylistStatus.SAVING);
				String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, targetFilename);
			}
		}
	}
}
