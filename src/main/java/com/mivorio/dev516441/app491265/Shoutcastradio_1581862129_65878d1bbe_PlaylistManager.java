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
 * Background service that loads, expands and saves playlists.
 *
 * Results are reported through local broadcasts, and the current status is kept in shared preferences so that it
 * can be queried with the static helpers of this class.
 */
public class Shoutcastradio_1581862129_65878d1bbe_PlaylistManager extends IntentService {
	/**
	 * Actions handled by this service
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.SAVE";

	/**
	 * Extras read from the intents sent to the service
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Broadcasts sent by this service
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.ERROR";

	/**
	 * Additional extras in playlist manager broadcasts
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_FILE = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	// Playlist most recently loaded or expanded
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled; // set from onStartCommand, read by the worker thread
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // written and read by different threads

	public Shoutcastradio_1581862129_65878d1bbe_PlaylistManager() {
		super("Shoutcastradio_1581862129_65878d1bbe_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without checking its age
	 *
	 * @param context  - used to get context for new intent
	 * @param filename - name of the file for the playlist
	 * @return - the new intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Build intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero skips the age check in loadPlaylist, so this intent loads the file
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis(); //when starting loading
				playlistLoader.load(this, filename);
				// A failed load sets ERROR_LOADING; a cancelled one sets no status here, so the
				// status stays LOADING unless the caller checks for cancellation afterwards.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					//If have max age, check age of file and do not load playlist if its too old
					if (maxAgeMillis > 0) {
						// The age is measured from when loading started, not when it finished. A
						// timestamp in the future gives a negative age and counts as stale, just
						// like one older than maxAgeMillis; with the default of 86400000 ms, a
						// file saved 25 hours earlier is rejected.
						long age = currentTimeMillis - playlistLoader.timestamp;
						if (age < 0 || age > maxAgeMillis) {
							// A stale playlist returns null without calling createPlaylist, so
							// onHandleIntent sends the not-loaded broadcast carrying STALE.
							updateStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistLoader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// The audio service is told about the playlist only when it was actually
					// created, never for stale, missing or failed loads.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast instead of saving.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// This return skips the error status and error broadcast below, which run only
					// if the save throws or the guard fails.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept in memory for this service and also written to preferences, so the
		// static is... helpers can read it from other components.
		saveStatusPreference(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Stores the status under the given key in the shared preferences
	 */
	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// synchronous write
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last, so updateStatus must run before this
		// call to report the right error.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}


	/**
	 * Checks if service is busy expanding a loaded playlist
	 *
	 * @return - true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Checks if service is busy loading or expanding a playlist
	 *
	 * @return true if the service is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the playlist manager is saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Reads status preference to return the playlist manager status
	 *
	 * @return the status read from the preferences or UNKNOWN value if not found
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			// valueOf throws if the stored text is not a PlaylistStatus name, so renaming an enum
			// constant breaks status values already stored.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any load or expansion still running when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded just as
					// cancel arrived is still reported as cancelled and not stored.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) { //avoid broadcasting loaded message if cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the playlist loaded message
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before broadcasting, so receivers that call
							// getLoadedPlaylist get this playlist.
							Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.loadedPlaylist = playlist; //kept for getLoadedPlaylist()
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(messageIntent);
						}
					} else { //playlist could not be loaded
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(messageIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.loadedPlaylist;

				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String sourcePlaylistId = sourcePlaylist.id;
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so it passes this test. savePlaylist
					// then rejects it with an error broadcast.
					boolean saveAfterExpanding = !"".equals(filenameToSaveAs)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) { //avoid broadcasting expanded message if cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								// A missing resource id extra falls back to zero, and
								// Resources.getStringArray throws for an id it cannot find.
								String[] descriptions = resources.getStringArray(descriptionsResId), files = resources
										.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.category = sourcePlaylist.category;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The source id is captured before expansion so error broadcasts can still
					// name the playlist being expanded.
					if (playlistExpander != null && playlistExpander.isCancelled()) { //avoid broadcasting expanded message if cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The audio service is passed the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						// Broadcast expanded message
						if (expandedPlaylist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.loadedPlaylist = expandedPlaylist; //kept for getLoadedPlaylist()
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(messageIntent);
						}
						if (saveAfterExpanding) {
							// Saving happens only after the expanded broadcast has gone out, so
							// receivers hear EXPANDED before any SAVED or save error.
							savePlaylist(expandedPlaylist, filenameToSaveAs);
						}
					} else { //failed to expand
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here first means an empty or
				// null filename still shows SAVING before the error.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Already handled when service started
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag and the loader and expander states are set right away, not queued, so
				// the intent being worked on can see them and stop.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any load or expansion still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
