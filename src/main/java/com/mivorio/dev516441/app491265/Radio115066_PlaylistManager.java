/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks work from any ContextWrapper without a service instance. A successful load or
 * expand stores its playlist in the static currentPlaylist. Expand rebuilds that playlist and save
 * writes it, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader and builder that the worker thread may
 * be using.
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

public class Radio115066_PlaylistManager extends IntentService
{
	/**
	 * Only action and broadcast names carry this radio-specific prefix, while extras use
	 * EXTRA_PREFIX, so receivers must match the full prefixed action strings.
	 */
	public static String getNamePrefix()
	{
		return "com.mivorio.dev516441.app491265.Radio115066.PlaylistManager.";
	}
	
	/** Suffix for intent actions this service responds to. */
	private final static String ACTION = "action.";

	/** Suffix for intent-extras. */
	private final static String EXTRA = "extra.";

	/** Intent-extras are named without the radio id. */
	private final static String EXTRA_PREFIX = "com.mivorio.dev516441.app491265.PlaylistManager." + EXTRA;

	private final static String BROADCAST = "broadcast.";

	/** Name of the shared preferences that hold the manager status. */
	private final static String PREFERENCES_NAME = "com.mivorio.dev516441.app491265.Radio115066.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the enum constant's name and from which readStatus parses
	 * it back with valueOf.
	 */
	private final static String MANAGER_STATUS = "STATUS";

	/**
	 * Used by client apps to set or modify the playlist.
	 */
	public static final String ACTION_LOAD				= getNamePrefix() + ACTION + "LOAD";
	/**
	 * Expand rebuilds currentPlaylist from four string-array resources named by the *_RES_ID
	 * extras, save writes currentPlaylist to EXTRA_FILENAME, and cancel is acted on in
	 * onStartCommand.
	 */
	public static final String ACTION_EXPAND			= getNamePrefix() + ACTION + "EXPAND";
	public static final String ACTION_SAVE				= getNamePrefix() + ACTION + "SAVE";
	public static final String ACTION_CANCEL			= getNamePrefix() + ACTION + "CANCEL";
	
	public static final String EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID";
	/** Maximum age of the saved playlist, in milli-secs. */
	public static final String EXTRA_MAX_AGE			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * This service broadcasts intents with these action names when the various operations are
	 * complete.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED			= getNamePrefix() + BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED		= getNamePrefix() + BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED			= getNamePrefix() + BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED				= getNamePrefix() + BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR						= getNamePrefix() + BROADCAST + "ERROR";

	/**
	 * Assigned in onCreate; every broadcast sent by this service goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Intent to cause the loading of a playlist. Intents for this action should:
	 * * Have the FILENAME defined.
	 * * Have the MAX_AGE defined.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		// Explicit intent for this service; a max age of 0 makes loadPlaylist accept a saved file
		// of any age, overriding the one-day default in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio115066_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	public Radio115066_PlaylistManager()
	{
		super("Radio115066_PlaylistManager");
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING plus an error broadcast;
	 * otherwise SAVING leads to SAVED or ERROR_SAVING. Replacing the loader field means a later
	 * cancel targets this save.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			// Set before writing so that onDestroy sees SAVING and leaves the loader running until
			// the write finishes.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is fresh; otherwise it returns null and the status
	 * tells why: STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Age is measured from before the load, so the time the load takes is not counted
				// against maxAgeMillis.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Check whether the loader got an error or was cancelled
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// With the one-day default of 86400000 ms, a file saved two hours earlier (age
					// 7200000) is FRESH. A future timestamp (negative age) is STALE unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent publishes the
						// playlist and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so this catch must stay ahead of the
				// general one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ee)
			{
				ee.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving. All three checks read the
	 * persisted value, so they reflect the last setStatus even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// Read the status from shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(MANAGER_STATUS))
		{
			String stName = sharedPreferences.getString(MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(stName);
		}
		return st;
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus st)
	{
		status = st;
		saveStatus(MANAGER_STATUS, st);
	}
	
	private void saveStatus(String key, PlaylistStatus st)
	{
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, st.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name lets receivers tell which failure occurred; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Holds the current playlist, so that it is available after the service
	 * has been stopped/started.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that a later expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If the status is "saving" always allow the write to complete, but otherwise
		// try to stop the loader.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// Tell the loader to stop
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, an active builder is cancelled whatever the status is.
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its single worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null  &&  fileName.equals("") == false)
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation from any of the three sources overrides the status loadPlaylist
					// set, so a cancelled load is reported as an error instead of
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist is replaced only after a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, e.g. STALE or NOT_FOUND, so
							// receivers can tell a stale file from a missing one.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist origPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist, so without an earlier load or
				// setCurrentPlaylist it ends in ERROR_EXPANDING.
				origPlaylist = currentPlaylist;
				if (origPlaylist != null)
				{
					playlistId = origPlaylist.id;
					// A missing extra leaves its resource id at 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so SAVE_AFTER_EXPANDING is still read,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
	
					if (cancelled)
					{
						playlistId = origPlaylist.id;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (origPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The new playlist keeps the original id, title and metadata, and
								// its tracks come from four parallel resource arrays.
								builder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
								if (builder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									
									builder.description = origPlaylist.description;
									builder.imageUrl = origPlaylist.imageUrl;
									builder.author = origPlaylist.author;
									builder.category = origPlaylist.category;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
						
					// Success needs neither the service flag nor the builder cancelled; a null
					// build result then gives ERROR_EXPANDING.
					if (!cancelled && (builder == null || !builder.isCancelled()))
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, and currentPlaylist is
							// replaced only afterwards.
							AudioService.onPlaylistExpanded(origPlaylist);
							if (expandedPlaylist != null)
							{
								currentPlaylist = expandedPlaylist;
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or no
				// file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, so a cancel reaches the loader and
	 * builder while the worker is still busy. super still queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// Tell the loader to stop
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
