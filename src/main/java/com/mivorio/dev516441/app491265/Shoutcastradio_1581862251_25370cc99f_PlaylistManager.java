/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. A load reads a named playlist, rejects it if it is
 * older than a maximum age, and keeps it in the static lastPlaylist. An expand builds a new
 * playlist from that one plus string-array resources, and a save writes lastPlaylist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static is*
 * queries work from any context. Cancel requests are caught on the main thread in onStartCommand
 * so they can reach a job that is already running.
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

public class Shoutcastradio_1581862251_25370cc99f_PlaylistManager extends IntentService {

	/**
	 * Action, broadcast and extra names share these prefixes so they don't clash with other
	 * components' intents.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.action.";
	private final static String BROADCAST_PREFIX = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev516441.app491265.PlaylistManager.extra.";
	/**
	 * Also names the shared-preferences file that holds the persisted status, and is the base of
	 * getPrefix().
	 */
	private final static String COMPONENT_NAME = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager";

	// Constants -------------------------------------------------------------------------------

	// Broadcast types
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Actions
	private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Static members ----------------------------------------------------------------------------

	private static Playlist lastPlaylist;

	// Constructor -------------------------------------------------------------------------------

	public Shoutcastradio_1581862251_25370cc99f_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Shoutcastradio_1581862251_25370cc99f_PlaylistManager");
	}

	// Create load intent
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent: the action picks the branch taken in onHandleIntent.
		Intent load = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581862251_25370cc99f_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the stale check is
		// skipped; without this extra, the default of 86400000 ms (24 hours) would apply.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never expire

		return load;
	}

	// Public members --------------------------------------------------------------------------

	public static String getPrefix() {
		return COMPONENT_NAME + ".";
	}

	// Package private members -----------------------------------------------------------------

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than a live field, so it gives the last status any
		// instance wrote, even after the service has stopped.
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * lastPlaylist is shared between jobs: a load sets it, an expand reads and then replaces it,
	 * and a save writes it out; callers can also set it directly here.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	// Android lifecycle ---------------------------------------------------------------------

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because these are written on the worker thread and read or cancelled from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for every later job handled by
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Perform graceful cancel on loading or expanding
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// See if the intent was to cancel running process
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// Cancel intents still reach the queue, and onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Check for load flag
			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before the filename is checked, so
				// isLoadingOrExpanding is true while the job runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Load and broadcast
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// If loading was cancelled, broadcast error
					if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					// Check if loaded okay
					else if (playlist == null) {
						// The status set by loadPlaylist, for example NOT_FOUND or STALE, is sent
						// so receivers can tell the cases apart.
						Intent loadFailed = new Intent();
						loadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailed.putExtra(EXTRA_STATUS, status.name());
						loadFailed.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(loadFailed);
					}

					// Playlist was loaded
					else {
						if (playlist != null) {
							Intent loadSuccess = new Intent();
							loadSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
							loadSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist; // Save for expand call
							loadSuccess.putExtra(EXTRA_FILENAME, filename);
							// Receivers get only the id; the playlist itself is reached through
							// getLastPlaylist.
							loadSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(loadSuccess);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a prior load or setLastPlaylist; with neither, it fails with
				// ERROR_EXPANDING.
				Playlist source = lastPlaylist;

				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String sourceId = source.id;
					Playlist expanded = null;

					// Get resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with the flag set, a filename of "" gives save false. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// See if we've been cancelled first
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						// Returns before building, so no expander is created and the cancel check
						// below is never reached.
						return;
					} else {
						Resources res = getResources();

						if (res != null) {
							// Expand the playlist
							expander = new Playlist.PlaylistBuilder(source.id, source.title);

							if (expander != null) {
								// Get the string arrays for expansion
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Load certain fields from source playlist onto the new, expanded one
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;

								// Expand and get new playlist
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Process cancel state
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else {
						// If playlist was built fine, finish processing it and broadcast success
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the source playlist, before lastPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(source);

							if (expanded != null) {
								Intent expandSuccess = new Intent();
								expandSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandSuccess.addCategory(Intent.CATEGORY_DEFAULT);
								// After this, a SAVE with no new load writes the expanded
								// playlist.
								lastPlaylist = expanded;
								expandSuccess.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

								broadcaster.sendBroadcast(expandSuccess);
							}

							// If flagged, save new playlist to file
							if (save) {
								// Runs in the same job, so the status moves from EXPANDED to
								// SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	// Private utility functions ----------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field so that onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try {
			if (loader != null) {
				// now is taken before load, so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Was cancelled or failed?
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

				// Not cancelled
				else {
					long age = now - loader.timestamp;

					// Check for max age expiry
					boolean stale = false;

					// Example with maxAgeMillis 86400000: a timestamp 25 hours old gives an age of
					// 90000000, which is over the limit, so the playlist is STALE. A negative age,
					// from a timestamp later than now, is stale too. A zero or negative
					// maxAgeMillis turns the check off.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						stale = true;
					}

					if (stale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it is caught first to get its own
			// status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist source, String filename) {
		boolean error = false;

		// A null source or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (source == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy leaves it alone while SAVING.
			loader = new Playlist.PlaylistLoader(source);

			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);

					// Success! Broadcast
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		// One error path serves both bad input and a failed write.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus on another thread sees the new value as soon
		// as this returns.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed; the filename and playlist id
		// are added only when known.
		error.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(error);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);

		if (prefs != null) {
			String key = "STATUS";

			if (prefs.contains(key)) {
				// valueOf needs an exact enum name, and saveStatus stores value.name().
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

}
