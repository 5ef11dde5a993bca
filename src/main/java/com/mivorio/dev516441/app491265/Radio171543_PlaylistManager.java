/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent chooses the work by intent action. Load reads a
 * file through a Playlist.PlaylistLoader. Expand rebuilds the current playlist with tracks taken
 * from resource string arrays, using a Playlist.PlaylistBuilder. Save writes the current playlist
 * through a loader. A successful load or expand goes into the static currentPlaylist, which later
 * expand and save requests read. Every status change is kept in a field and also in shared
 * preferences, so isLoading, isExpanding and isSaving can read it through any context.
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

public class Radio171543_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and lasts beyond a single start of the service. A
	 * successful load or expand sets it; expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status this instance set. It is sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts. It is volatile because the worker thread writes it while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * onStartCommand sets this on the main thread, and the worker checks it after loading and
     * before expanding. This code only ever sets it to true, never back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so that a cancel request or onDestroy can mark
     * it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest expand, so that a cancel request or onDestroy can stop it. A
     * load request also checks it, so a builder cancelled earlier makes a later load report
     * CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public static final String ACTION_CANCEL = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.action.SAVE";

    public static final String BCAST_NOT_LOADED = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_LOADED = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_EXPANDED = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_ERROR = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the maximum age a load uses when the intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long PLAYLIST_STALENESS_MILLISECS = 1000 * 60 * 60 * 24; /* 1 day by default */

    /**
     * Names the shared preferences file that stores the status under KEY_STATUS.
     */
    public static final String MY_PREFERENCES = "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS";
    public static final String KEY_STATUS = "STATUS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the prefix shared by the action names, the broadcast names and MY_PREFERENCES. The
     * EXTRA_ names use a different prefix.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev516441.app491265.Radio171543.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Reads the status saved in preferences rather than a live instance, so it answers even when
     * the service is not running. EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
 
    /**
     * EXPANDING counts as saving as well, since an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING);
    }
 
    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Radio171543_PlaylistManager() {
        super("Radio171543_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio171543_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before onHandleIntent runs, because every branch there can send a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing. createLoadIntent always passes
                // 0 instead.
                long maxAgeMillis =
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STALENESS_MILLISECS);
                // A missing or empty file name fails at once. For a null name, broadcastError adds
                // no EXTRA_FILENAME.
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                Playlist resultingPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked only after loadPlaylist returns, because a cancel
                // arrives on the main thread while loading is under way. A cancelled loader is
                // caught here, so a null result below means NOT_FOUND, STALE or ERROR_LOADING.
                if (cancelled
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                if (resultingPlaylist == null) {
                	Intent loadFailedIntent = new Intent();
                	loadFailedIntent.setAction(BCAST_NOT_LOADED);
                	loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// status still holds what loadPlaylist set, so receivers can tell a missing
                	// file from a stale or failed one.
                	loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                	loadFailedIntent.putExtra(EXTRA_FILENAME, fileName);
                	broadcastManager.sendBroadcast(loadFailedIntent);
                } else {
	                if (resultingPlaylist != null) {
		            	Intent bcast = new Intent();
		            	bcast.setAction(BCAST_LOADED);
		            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Stored before the broadcast is sent, so receivers can fetch the playlist
		            	// through getCurrentPlaylist.
		            	currentPlaylist = resultingPlaylist;
		            	bcast.putExtra(EXTRA_FILENAME, fileName);
		            	bcast.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
		            	broadcastManager.sendBroadcast(bcast);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Works on a local copy, so a setCurrentPlaylist call during the expand does not
            	// change the source halfway through.
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist expandedPlaylist = null;
            	String playlistId = playlist.id;
            	
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. With a null name the extra still decides,
                // and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                    	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    	if (expander != null) {
		                    // These four parallel arrays are passed together to addTracks.
		                    String[] files = resources.getStringArray(filesResId);
		                    String[] titles = resources.getStringArray(titlesResId);
		                    String[] descs = resources.getStringArray(descsResId);
		                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    expander.description = playlist.description;
		                    // Carry over the source playlist's metadata, which the builder does
		                    // not take.
		                    expander.author = playlist.author;
		                    expander.imageUrl = playlist.imageUrl;
		                    expander.category = playlist.category;
		                    expandedPlaylist = expander
		                    	.addTracks(files, titles, descs, trackTypes)
		                    	.build();
                    	}
                    }
            	}
                // A cancel can reach the builder from the main thread during addTracks or build.
                // This check catches that even though a playlist may have been built.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
            	// The order here is: set EXPANDED, notify AudioService with the source playlist,
            	// replace currentPlaylist and broadcast, then save if asked. The save moves the
            	// status on to SAVED or ERROR_SAVING.
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		if (playlist != null) {
    		        	AudioService.onPlaylistExpanded(playlist);
            		}
	            	if (expandedPlaylist != null) {
		            	Intent bcast = new Intent();
		            	bcast.setAction(BCAST_EXPANDED);
		            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	currentPlaylist = expandedPlaylist;
		            	bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            	broadcastManager.sendBroadcast(bcast);
	            	}
	            	if (saveAfterExpanding) {
	            		savePlaylist(expandedPlaylist, fileName);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds. If it is null, the result is
                // ERROR_SAVING and BCAST_ERROR.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough. Otherwise it
     * returns null with the status set: ERROR_LOADING for loader failure or IOException, NOT_FOUND
     * for FileNotFoundException, and STALE for an old timestamp. If the loader was cancelled
     * without failing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist resultingPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
		        // The current time is taken before the load, so the time spent loading does not
		        // add to the file's age.
		        long now = System.currentTimeMillis();
		        loader.load(this, fileName);
		        if (loader.isCancelled() || loader.hasFailed()) {
		        	if (loader.hasFailed()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        	return resultingPlaylist;
		        }
		        long age = now - loader.timestamp;
		        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
		        // age exceeds the limit and the result is STALE. A timestamp in the future gives a
		        // negative age and also counts as stale. A maxAgeMillis of 0 or less skips this
		        // check.
		        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		        	setStatus(PlaylistStatus.STALE);
		        	return resultingPlaylist;
		        }
	            resultingPlaylist = loader.getPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
	        	AudioService.onPlaylistLoaded(resultingPlaylist);
			} catch (FileNotFoundException fnfex) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return resultingPlaylist;
    }
        
    /**
     * Wraps the playlist in a new loader and stores it in the loader field, so a cancel or
     * onDestroy sees this save. Success sets SAVED and sends BCAST_PLAYLIST_SAVED. A null
     * playlist, a null or empty name, or an IOException sets ERROR_SAVING and sends BCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean fail = (playlist == null || fileName == null || "".equals(fileName));
        if (fail == false) {
        	setStatus(PlaylistStatus.SAVING);
			try {
	        	loader = new Playlist.PlaylistLoader(playlist);
	        	if (loader == null) {
	        		return;
	        	}
				loader.save(this, fileName);
	        	setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(fileName);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
				fail = true;
			}
        }
        /* Save was unsuccessful */
        if (fail) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);        	
        }
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted as well as kept in the field, so the static status checks can read it through
		// a Context.
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker's next
				// step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
					preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
		
	private void broadcastPlaylistSaved(String fileName) {
    	Intent bcast = new Intent();
    	bcast.setAction(BCAST_PLAYLIST_SAVED);
    	bcast.addCategory(Intent.CATEGORY_DEFAULT);
    	bcast.putExtra(EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(bcast);
	}
    
 	private void broadcastError(String fileName, String playlistId) {
    	Intent bcast = new Intent();
    	bcast.setAction(BCAST_ERROR);
    	bcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status field at the moment of the call becomes EXTRA_STATUS, so every caller sets
    	// the status first.
    	bcast.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		bcast.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued. That is why a
     * cancel takes effect here while the worker may still be busy. The intent is still passed to
     * super, so ACTION_CANCEL later reaches onHandleIntent, where it does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	        	// Asks the service to stop, which leads to onDestroy.
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
    	// A loader still pending or running is marked cancelled, except while the status is
    	// SAVING, so a save in progress is not cut short. The builder is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }
}
