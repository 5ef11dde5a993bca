/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND rebuilds the loaded playlist with tracks from
 * string-array resources, and SAVE writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can answer from any Context without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The static
 * loadedPlaylist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it. CANCEL is
 * caught in onStartCommand so it can flag running work at once.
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
 * Loads, expands and saves playlists.
 */
public class Radio115030_PlaylistManager extends IntentService {
	/**
	 * Shared beginning of the action and broadcast strings used below; the extra keys use a
	 * shorter prefix without Radio115030.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.";
	}
	
	/**
	 * Loader for the current load or save, replaced on each one; volatile because onStartCommand
	 * and onDestroy run on the main thread and may mark it cancelled while the worker thread uses
	 * it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status set on this instance; broadcastError and the not-loaded broadcast send its name,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set it holds for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; the broadcast helpers depend on it, so they work only after the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recently loaded or expanded playlist; this is the playlist written by the save action.
	 */
	private static Playlist loadedPlaylist;
	

	public Radio115030_PlaylistManager() {
		super("Radio115030_PlaylistManager");
	}
	
	/**
	 * Creates an intent to fetch a playlist from a given filename.
	 * @param filename Name of the playlist file to load.
	 * @return Intent with appropriate action and extras.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent is explicit, naming this class, and its 0 max age differs from the one-day
		// default onHandleIntent uses when the extra is absent.
		Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.LOAD", null, context, Radio115030_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // A max age of 0 accepts a saved playlist of any age
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finishes neither cancelled nor failed and the data
	 * is young enough; otherwise it returns null, recording STALE, NOT_FOUND or ERROR_LOADING,
	 * except that a cancelled load that has not failed leaves the status for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			// Load the new playlist
			try {
				// The time is taken before loading; the age is its gap to the loader's timestamp
				// field after loading.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Loaded this playlist successfully
					long timeSinceLoad = timestamp - playlistStore.timestamp;
					// A max age of 0 or less skips the age test. Example: max age 86,400,000 and a
					// playlist saved 90,000,000 ms earlier give 90,000,000 > 86,400,000, so STALE
					// and null; a saved timestamp later than now gives a negative age and is stale
					// too.
					if (maxAgeMillisecs > 0 && (timeSinceLoad < 0 || timeSinceLoad > maxAgeMillisecs)) {
						// List data has gone stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// List data is still fresh
						playlist = playlistStore.getPlaylist(this);		
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					// Only a failed load lands here; a cancelled one falls through with no status
					// change.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or Java
				// rejects this branch as unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static, so the playlist outlives this service instance and is seen by getLoadedPlaylist
	 * callers and later SAVE and EXPAND intents.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise SAVING is recorded first, and SAVED plus a PLAYLIST_SAVED broadcast
	 * follow only when save returns without IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist to write and becomes playlistStore; onDestroy
			// leaves it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);	
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the stored preference together, keeping this instance and the static
	 * readers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// readStatus opens the same preference file name; changing one without the other would
		// break the static status checks.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step, such
				// as a broadcast, runs.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name; filename and playlist id are added only when non-null, so
	 * receivers must cope with their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving here too.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled unless the status is SAVING, so a
		// save in progress is not cut off; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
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
			if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and is reported as CANCELLED_LOADING rather than
					// not-loaded.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent _intent = new Intent();
						_intent.setAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						_intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", status.name());
						_intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(_intent);
					} else if (loadedPlaylist != null) {
						Intent _intent = new Intent();
						_intent.setAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_LOADED");
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success, so a failed load leaves
						// the previous one in place.
						setLoadedPlaylist(loadedPlaylist);
						_intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
						_intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcastManager.sendBroadcast(_intent);
					}		
				} else {
					// A null or empty filename is an error and the loader is never created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Works from the playlist left by an earlier LOAD or EXPAND; with none, it ends in
				// ERROR_EXPANDING and an error broadcast with no ids.
				final Playlist existingPlaylist = getLoadedPlaylist();
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					// Missing resource-id extras default to 0.
					int arrayId_Files = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", 0);
					int arrayId_Titles = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", 0);
					int arrayId_Descriptions = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int arrayId_TrackTypes = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save flag is read unless the filename is the empty string; a null
					// filename still reads it, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A CANCEL that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder takes id and title from the existing playlist, copies
							// its other descriptive fields, then adds tracks from the four string
							// arrays.
							expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(arrayId_Files);
								final String[] titles = resources.getStringArray(arrayId_Titles);
								final String[] descriptions = resources.getStringArray(arrayId_Descriptions);
								final String[] trackTypes = resources.getStringArray(arrayId_TrackTypes);
								expander.description = existingPlaylist.description;
								expander.author = existingPlaylist.author;
								expander.imageUrl = existingPlaylist.imageUrl;
								expander.category = existingPlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during building takes precedence over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first, then loadedPlaylist is replaced with
						// the new playlist and broadcast, and a requested save runs last.
						AudioService.onPlaylistExpanded(existingPlaylist);

						// Broadcast the Expand is done
						if (playlist != null) {
							Intent _intent = new Intent();
							_intent.setAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							_intent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							_intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(_intent);
						}
						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is loaded now; savePlaylist handles a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
				savePlaylist(getLoadedPlaylist(), filename);
			} else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL flags work already under
		// way; the CANCEL intent still reaches onHandleIntent, which ignores it.
		if (intent != null && "com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels active work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
