/*
 * Runs playlist loading, expanding and saving as queued work on the one worker thread of an
 * IntentService, driven by action intents, and reports each outcome through local broadcasts that
 * carry the file name, playlist id or status name. The last playlist that was loaded or expanded
 * is held in a static field. Load and expand write it; expand and save read it, so those two only
 * work once a playlist is in place. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, which the static query methods read without an instance. A
 * cancel intent is acted on in onStartCommand, ahead of the queue, by flagging the running loader
 * or expander.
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

public class Shoutcastradio_1581862371_d382bbe477_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance. It is written after a successful load or
	 * expand, or by setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent replaces loader on each load and save, and expander on each expand, on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, any later load or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value that setStatus last stored in preferences; sendErrorBroadcast sends its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Every action and broadcast name below is this prefix plus a suffix.
	 */
	public static String getActionPrefix(){
		return  "com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager.";
	}	
	private static final String prefix = "com.mivorio.dev516441.app491265.";
			
	// Actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Intent Extras
	private static final String EXTRA_FILENAME = prefix + "PlaylistManager" + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = prefix + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = prefix + "PlaylistManager" + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = prefix + "PlaylistManager" + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = prefix + "PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = prefix + "PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = prefix + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = prefix + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = prefix + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	public Shoutcastradio_1581862371_d382bbe477_PlaylistManager() {
		super("Shoutcastradio_1581862371_d382bbe477_PlaylistManager");
	}

	// Intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581862371_d382bbe477_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every outcome is sent through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled = true; // Set a global flag
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel the loader
				}
				if(expander != null){
					expander.cancel(); // Cancel the expander
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left running so a save finishes. The expander is
		// cancelled whatever the status.
		if(status != PlaylistStatus.SAVING){ // Allow saving to finish unconditionally
			if(loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel the loader
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel(); // Cancel the expander
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Load playlist if it is newer than 24 hours. Set to 0 to do unconditional load.
				// A null or empty name fails before any loader is created. The error broadcast
				// then has no file name extra for null, and an empty one for "".
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);					
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// If load was canceled or an error occurred, notify the user of the result.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);					
					return;
				} else if(newPlaylist == null){
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
					return;		
				}
				// Send a broadcast intent to notify the UI
				if(newPlaylist != null){
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save the playlist in a static variable
					currentPlaylist = newPlaylist;
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
				}
			} else if(ACTION_EXPAND.equals(action)){
				// Expand builds a new playlist from the current one's metadata plus tracks from
				// four string-array resources whose ids come in the extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist = currentPlaylist;
				if(srcPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);					
					return;
				}
				String id = srcPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A null name leaves the choice to the extra,
				// and savePlaylist then rejects null with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				// If expanding was canceled, notify the user of the result.
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, srcPlaylist.id);					
					return;
				} else if(srcPlaylist != null){
					Resources res = getResources();
					if(res != null){
						// The builder starts with the source id and title. Author, description,
						// category and image URL are then copied, and addTracks receives the four
						// arrays in this order.
						expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
						if(expander != null){					
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = srcPlaylist.author;
							expander.description = srcPlaylist.description;
							expander.category = srcPlaylist.category;
							expander.imageUrl = srcPlaylist.imageUrl;
							// Fill the playlist with PlaylistItems from string arrays
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// If expanding was canceled or an error occurred, notify the user of the result.
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);					
					return;
				} else if(newPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast and before currentPlaylist
					// changes.
					AudioService.onPlaylistExpanded(srcPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);					
					return;
				}
				// Send a broadcast intent to notify the UI
				if(newPlaylist != null){
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save the playlist in a static variable
					currentPlaylist = newPlaylist;
					newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
				}				
				// Saving runs inline on the same worker thread after the expanded broadcast, and
				// sends its own saved or error broadcast.
				if(saveAfterExpanding){
					savePlaylist(newPlaylist, filename);
				}
			} else if(ACTION_SAVE.equals(action)){
				// Saves whatever currentPlaylist holds when this intent is handled; a null
				// playlist or a missing name ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist srcPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(srcPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)){
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * A new loader is stored in the shared field so cancel can reach it, then the file is loaded
	 * synchronously. A cancelled load returns null without changing the status, which stays
	 * LOADING until the caller sets CANCELLED_LOADING; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// now is taken before loading, so time spent in load does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()){
					if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					newPlaylist = null;
				} else {
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
					// 90,000,000 > 86,400,000, so the result is STALE and null. A negative age,
					// from a timestamp after now, also counts as stale.
					long lastModified = now - loader.timestamp;
					if(maxAgeMillis > 0 && (lastModified < 0 || lastModified > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				newPlaylist = null;
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				newPlaylist = null;
			}
		}
		return newPlaylist;		
	}

	/**
	 * Wraps the playlist in a new loader held in the shared field, so onDestroy sees it but leaves
	 * it alone while the status is SAVING. Success returns after the saved broadcast. Invalid
	 * input, or an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist srcPlaylist, String filename){
		if(srcPlaylist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(srcPlaylist);
			if(loader != null){						
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}						
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);					
    }

	// Save the PlaylistManager state in the prefs
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(SHARED_PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status){
		// The file name must match the one in readStatus, or the static queries would never see
		// the status.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager", MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null){
            	ed.putString(key, status.name());
            	// commit writes synchronously, so the status is stored before the next step runs.
            	ed.commit();
            }
         }
	}
	
	// Static methods that work statically to access the current state of the PlaylistManager
	// Takes a ContextWrapper in order to access getSharedPreferences().
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist){
		Shoutcastradio_1581862371_d382bbe477_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A missing key gives UNKNOWN. A stored name matching no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862371_d382bbe477.PlaylistManager", MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(SHARED_PREF_STATUS)){
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
				// Status is either a running state or a last-known state
			}
        }
		return status;
	}	
	
	// Intent messages
	private void sendPlaylistSavedBroadcast(String filename){
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}
	
	// Intent messages
	private void sendErrorBroadcast(String filename, String id){
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name()); // May have changed
		if(filename != null) newIntent.putExtra(EXTRA_FILENAME, filename);
		if(id != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(newIntent);
	}
}
