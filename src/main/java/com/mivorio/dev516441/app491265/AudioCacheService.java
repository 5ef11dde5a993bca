/*
 * Keeps a table of cached audio files, keyed by source URI, for one current cache filename, and
 * hands the slow work to other services: downloads go to FileDownloader, saving and loading the
 * table go to AudioCacheSaver and AudioCacheLoader, and recording a download in a cache other than
 * the current one goes to AudioCacheUpdater. Their results come back as local broadcasts to four
 * inner receivers registered in onCreate. Those receivers update currentCache, the
 * pending-download set and the foreground count, then send AudioCache.broadcast events of their
 * own. A static map from filename to cache map lets a save or load find its table by name alone. A
 * save is needed only when lastLoadTime is later than lastSaveTime, and at most one save and one
 * load with the same filename run at a time.
 */
package com.mivorio.dev516441.app491265;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the item methods directly through the binder from onBind, while started
 * clients send the actions handled in onStartCommand; both paths reach the same currentCache.
 */
public class AudioCacheService extends Service implements CacheServiceBinder
{
	/**
	 * Capacity given to every AudioCacheMap this class creates, and the value getDefaultCacheSize
	 * reports.
	 */
	private static final int DEFAULT_SIZE = 1024;

	/**
	 * Assigned in onCreate; every register, unregister and send in this class goes through it, so
	 * nothing may broadcast before onCreate runs.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Target of every item call; setCurrentFilename and mergeAndDeleteCache replace it and
	 * onDestroy sets it to null, which is why each delegating method checks for null.
	 */
	private AudioCacheMap currentCache;
	/**
	 * URIs whose download was started or reported as downloading and has not yet finished, been
	 * cancelled or failed; it is created lazily and set back to null once it is empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Touched on every item status change and on every completed load; hasUnsavedChanges compares
	 * it with lastSaveTime.
	 */
	private long lastLoadTime;
	private long lastSaveTime;
	/**
	 * Name of the save in flight, or "" when none runs; startSave drops a request with the same
	 * name, and the saver receiver acts only on replies that match it.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or "" when none runs; startLoad drops a request with the same
	 * name, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR replies against
	 * it.
	 */
	private String loadingFilename;
	/**
	 * Filename that currentCache is saved under; it stays "" until setCurrentFile picks a file,
	 * and downloads carry it so replies can be matched to their cache.
	 */
	private String currentFilename = "";
	/**
	 * A load to start once the running save ends; the saver receiver starts it and startLoad
	 * clears it when it starts that same name.
	 */
	private String queuedFilename = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of foreground work units still open: one for each download call, lowered by
	 * finishForegroundWork and never allowed below zero.
	 */
	private int foregroundCount;

	/**
	 * When set, it receives each status change after the local broadcast for that change has been
	 * sent.
	 */
	private CacheServiceBinder.StatusListener statusListener;

	/**
	 * Every call reposts under the same notification id, so repeated starts replace the single
	 * notification, while the count records how many finishes must arrive before stopForeground.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, onChannel(notification));
	}

	static int getDefaultCacheSize()
	{
		return DEFAULT_SIZE;
	}

	/**
	 * Field initializers run before this body, so deleteListener is already set and a table exists
	 * for item calls made before onCreate.
	 */
	public AudioCacheService()
	{
		currentCache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
	}

	/**
	 * Each bind gets a new binder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on; the id "audio_cache" must match the one
		// onChannel assigns.
		if(Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing table, or the shared AudioCacheMap.EMPTY_MAP, with a fresh one of the
		// default size.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP)
			currentCache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);

		// With this listener attached, each status change refreshes lastLoadTime and is broadcast,
		// so it later counts as an unsaved change.
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered only when its field is null, so a second registration cannot
		// happen while the first is still in place.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev516441.app491265.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev516441.app491265.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev516441.app491265.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev516441.app491265.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// An empty name lets startSave accept the first filename it sees.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev516441.app491265.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so replies arriving during teardown no longer reach
		// this instance.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before currentCache is cleared; startSave stores the table in the static map, so
		// the save can still find it after this instance is gone.
		saveIfChanged();

		if(currentCache != null)
		{
			// The table may stay in the static map, so its callbacks are cut off from this
			// destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action are dereferenced directly, so a start request must carry an
		// action; one that matches none of the branches does nothing.
		String action = intent.getAction();

		if(action.equals("com.mivorio.dev516441.app491265.AudioCache.action.START"))
		{
			//Nothing
		}
		else if(action.equals("com.mivorio.dev516441.app491265.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename; when both are empty,
			// startSave rejects the empty name and nothing is saved.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			// With ONLY_IF_CHANGED the save starts only when a status change or load came after
			// the last completed save.
			if(intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.ONLY_IF_CHANGED", false))
			{
				if(hasUnsavedChanges())
					saveFile(filename);
			}
			else
				saveFile(filename);
		}
		else if(action.equals("com.mivorio.dev516441.app491265.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			// startLoad ignores an empty name and a name that is already loading.
			startLoad(filename);
		}
		else if(action.equals("com.mivorio.dev516441.app491265.AudioCache.action.SET_ITEM"))
		{
			//Nothing
		}
		else if(action.equals("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
			// The PendingIntent is passed on to the downloader and sent once the file arrives, but
			// only when AUTOPLAY is true.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT");

			// A missing FROM_URI reaches download as null: isPending is false, the notification
			// starts, the URI check fails, finishForegroundWork lowers the count again, and the
			// call returns false.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.mivorio.dev516441.app491265.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");

			deleteFile(fromUri);
		}

		// Not restarted after being killed, so onStartCommand never sees a null intent from a
		// restart.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again later.
		return true;
	}

	/**
	 * Reports a deletion made by the table itself, as a DELETED broadcast on success or as an
	 * ERROR broadcast carrying the localized message on failure.
	 */
	private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback()
	{
		@Override
		public final void onFileDeleted(String fromUri, String path, boolean success)
		{
			if(success)
				broadcastDeleted(fromUri, path);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Shared by every table this service adopts; a status change counts as a change to be saved,
	 * so lastLoadTime moves forward before the broadcast goes out.
	 */
	private CacheServiceBinder.StatusListener cacheStatusListener = new CacheServiceBinder.StatusListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
		{
			updateLastLoadTime(AudioCacheService.this);
			broadcastStatus(fromUri, status);

			if(statusListener != null)
				statusListener.onStatusChanged(fromUri, status);
		}
	};

	/**
	 * A non-null name is required. An empty name or the current name changes nothing. If a file is
	 * already current, its table is stored and saved under the old name before switching without a
	 * merge. If none is current yet, the switch merges, so items added before any file was chosen
	 * can join a table already stored under the new name. Example: current "a", call with "b":
	 * table stored and saved as "a", then "b" is adopted or loaded.
	 */
	@Override
	public final void setCurrentFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(currentCache != null)
			{
				if(filename.equals(currentFilename))
					return;

				if(currentFilename != null && currentFilename.length() > 0)
				{
					putCacheMap(currentFilename, currentCache);
					saveFile(currentFilename);
				}
				else
				{
					setCurrentFilename(filename, true);
					return;
				}
			}

			setCurrentFilename(filename, false);
		}
	}

	/**
	 * Static, so stored tables outlive any one service instance; it is created on the first put
	 * and is a ConcurrentHashMap, so it accepts concurrent access.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null table removes the entry for that filename; an empty or null filename is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if(cacheMaps != null)
			{
				if(cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, for an empty map and for a name with no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps != null)
				return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * With no stored table, a fresh one is stored under the name and a load starts; its contents
	 * arrive later through the LOADED reply, and the old table is dropped without a merge. With a
	 * stored table, this service's listeners are attached, the current table is merged in if
	 * asked, and the stored one becomes current. currentFilename changes in both cases.
	 */
	private void setCurrentFilename(String filename, boolean mergeAndDeletePrevious)
	{
		AudioCacheMap audioCache = getCacheMap(filename);
		if(audioCache == null)
		{
			currentCache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
			currentCache.statusListener = cacheStatusListener;
			putCacheMap(filename, currentCache);

			startLoad(filename);
		}
		else
		{
			audioCache.deleteListener = deleteListener;
			audioCache.statusListener = cacheStatusListener;

			if(mergeAndDeletePrevious && currentCache != null && audioCache != currentCache)
				audioCache.merge(currentCache);

			currentCache = audioCache;
		}
		currentFilename = filename;
	}

	/**
	 * Sets the flag "notfound_" plus the filename in private preferences, which makes preloadFile
	 * skip that name from then on; apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefs_editor = prefs.edit();
				if(prefs_editor != null)
				{
					prefs_editor.putBoolean("notfound_" + filename, true);
					prefs_editor.apply();
				}
			}
		}
	}

	/**
	 * Handles a finished preload. It acts only for a non-empty name other than the current one
	 * that has a stored table. The current table is merged into the loaded one, which becomes
	 * currentCache and is stored under currentFilename. The file for the preloaded name is then
	 * deleted in the background, its name is flagged as not found and its entry is removed.
	 * Example: current "b", preload "a": the items of both now live under "b", file "a" is deleted
	 * and notfound_a is set.
	 */
	static boolean mergeAndDeleteCache(final AudioCacheService svc, final String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(svc.currentFilename))
		{
			AudioCacheMap audioCache = getCacheMap(filename);
			if(audioCache != null)
			{
				if(audioCache != null)
				{
					audioCache.deleteListener = svc.deleteListener;
					audioCache.statusListener = svc.cacheStatusListener;

					if(audioCache != svc.currentCache && svc.currentCache != null)
						audioCache.merge(svc.currentCache);

					svc.currentCache = audioCache;
					putCacheMap(svc.currentFilename, svc.currentCache);
				}

				// The cache file lives in the app's private files directory under the bare
				// filename.
				File file = svc.getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if(file.exists())
				{
					// The deletion result is ignored; the not-found flag and the removal below
					// happen whether or not the file goes away.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
					{
						@Override
						public final void onDeleteResult(boolean success)
						{
						}
					});
					task.execute(path);
				}
				markNotFound(svc, filename);

				if(filename != null && filename.length() > 0 && cacheMaps != null)
					cacheMaps.remove(filename);

				return true;
			}
		}
		return false;
	}

	/**
	 * A non-null name is required. It skips names flagged as not found and the current name; any
	 * other name starts a load with MERGE_AND_DELETE, whose reply goes to mergeAndDeleteCache. It
	 * bypasses startLoad, so loadingFilename is neither checked nor set.
	 */
	@Override
	public final void preloadFile(String filename)
	{
		if(filename.length() > 0)
		{
			boolean notFound = false;

			if(filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if(!notFound)
			{
				if(!filename.equals(currentFilename))
				{
					Intent loader = new Intent(this, AudioCacheLoader.class);
					loader.putExtra("com.mivorio.dev516441.app491265.extra.FILENAME", filename);
					loader.putExtra("com.mivorio.dev516441.app491265.extra.MERGE_AND_DELETE", true);
					startService(loader);
				}
			}
		}
	}

	/**
	 * Returns "" when no table exists, for example after onDestroy.
	 */
	@Override
	public final String getCacheDirectory()
	{
		if(currentCache != null)
			return currentCache.getDirectory();
		else
			return "";
	}

	/**
	 * This and the item methods below forward to the current table and do nothing, or return an
	 * empty or false value, when there is none.
	 */
	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState status)
	{
		if(currentCache != null)
			currentCache.setStatus(fromUri, status);
	}

	@Override
	public final void updateItem(String fromUri, int size, CacheItem.CacheState status)
	{
		if(currentCache != null)
			currentCache.updateItem(fromUri, size, status);
	}

	@Override
	public final void setItemSize(String fromUri, int size)
	{
		if(currentCache != null)
			currentCache.setSize(fromUri, size);
	}

	@Override
	public final void setItemFlag(String fromUri, boolean downloaded)
	{
		if(currentCache != null)
			currentCache.setDownloaded(fromUri, downloaded);
	}

	/**
	 * CacheItem.empty() stands in for an item when there is no table at all.
	 */
	@Override
	public final CacheItem getItem(String fromUri)
	{
		if(currentCache != null)
			return currentCache.getItem(fromUri);

		return CacheItem.empty();
	}

	@Override
	public final boolean isDownloaded(String fromUri)
	{
		if(currentCache != null)
			return currentCache.isDownloaded(fromUri);

		return false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		if(currentCache != null)
			return currentCache.isCached(fromUri);

		return false;
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		if(currentCache != null)
			return currentCache.getFilePath(fromUri);
		return "";
	}

	@Override
	public final String getPartialPath(String fromUri)
	{
		if(currentCache != null)
			return currentCache.getPartialPath(fromUri);
		return "";
	}

	/**
	 * A set, so adding a URI that is already pending changes nothing.
	 */
	private void addPendingDownload(String fromUri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fromUri);
	}

	/**
	 * Static with an explicit instance so the receivers can call it; an empty set becomes null
	 * again, matching how addPendingDownload creates it.
	 */
	static void removePendingDownload(AudioCacheService svc, String fromUri)
	{
		if(svc.pendingDownloads != null)
		{
			svc.pendingDownloads.remove(fromUri);
			if(svc.pendingDownloads.isEmpty())
				svc.pendingDownloads = null;
		}
	}

	/**
	 * A null URI or an empty set is never pending.
	 */
	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Example: two downloads raise the count to 2; the first finish lowers it to 1 and the
	 * notification stays; the second lowers it to 0, starts a save if anything changed and removes
	 * the notification. Extra finishes reset the count to 0 instead of going negative.
	 */
	static void finishForegroundWork(AudioCacheService svc)
	{
		--svc.foregroundCount;
		if(svc.foregroundCount <= 0)
		{
			svc.foregroundCount = 0;
			svc.saveIfChanged();
			svc.stopForeground(true);
		}
	}

	/**
	 * Saves the current table under the given name; setCurrentFile relies on this by calling it
	 * before the table is switched.
	 */
	private void saveFile(String filename)
	{
		startSave(filename, currentCache);
	}

	/**
	 * The table is stored under the filename before the saver starts, because only the name
	 * travels in the intent. A null table, an empty name or a repeat of the running save is
	 * ignored.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent saver = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saver.putExtra("com.mivorio.dev516441.app491265.extra.FILENAME", filename);
			savingFilename = filename;
			startService(saver);
		}
	}

	/**
	 * Clears queuedFilename when this load is the queued one, so the saver receiver does not start
	 * it a second time.
	 */
	final void startLoad(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.mivorio.dev516441.app491265.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loader);

			if(filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * Saves the current table under currentFilename only when it changed; an empty currentFilename
	 * makes startSave do nothing.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			long now = System.currentTimeMillis();
			startSave(currentFilename, currentCache);
		}
	}

	/**
	 * Called when a save completes; from then on hasUnsavedChanges stays false until the next
	 * status change or load.
	 */
	static void updateLastSaveTime(AudioCacheService svc)
	{
		svc.lastSaveTime = System.currentTimeMillis();
	}

	static void updateLastLoadTime(AudioCacheService svc)
	{
		svc.lastLoadTime = System.currentTimeMillis();
	}

	// True when the cache changed after the last completed save
	private boolean hasUnsavedChanges()
	{
		return lastLoadTime > lastSaveTime;
	}

	/**
	 * This method and the other broadcast methods below send the service's own events through the
	 * local manager with the default category, so only receivers inside this app get them.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.DOWNLOADED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", fromUri);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(msg);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.DELETED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", fromUri);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(msg);
	}

	/**
	 * Sent instead of starting a download when the file is already cached and still on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.ALREADY_IN_CACHE");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", fromUri);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(msg);
	}

	/**
	 * The status travels as its enum name, and the URI travels under the FILE extra, not FROM_URI.
	 */
	final void broadcastStatus(String fromUri, CacheItem.CacheState status)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.STATUS_CHANGE");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.STATUS", status.name());
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(msg);
	}

	final void broadcastCancelled(String filename)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.CANCELLED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(msg);
	}

	final void broadcastLoaded(String filename)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.LOADED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(msg);
	}

	/**
	 * Carries no message and an empty FILE extra; it is used for load and save failures and for
	 * download errors without a message.
	 */
	final void broadcastError()
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FILE", "");
		localBroadcastManager.sendBroadcast(msg);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE", message);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(msg);
	}

	/**
	 * Example: not overwriting, with the URI cached and its file present, sets READY, sends
	 * ALREADY_IN_CACHE and returns true. If the file is missing, the download runs again. If
	 * caching is off, the call returns false. Otherwise the item becomes QUEUED, gets a path, the
	 * downloader starts and the URI is marked pending, and its count is lowered when a finish,
	 * cancel or error reply arrives.
	 */
	@Override
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		//Already being downloaded
		if(isPending(fromUri))
			return true;

		// The foreground notification is started even when this call returns early or false below,
		// and the count is raised each time; those returns lower it again.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

		if(currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			if(!overwrite && currentCache.isCached(fromUri))
			{
				String toPath = currentCache.getFilePath(fromUri);
				File toFile = new File(toPath);
				if(toFile.exists())
				{
					//Keep in cache
					currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					// No download is pending for this return, so the count is lowered here.
					finishForegroundWork(this);
					return true;
				}
			}

			if(CacheSettings.isCachingEnabled())
			{
				currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				String toDirectory = currentCache.getDirectory();
				// Creates the cache directory and any missing parents; the result is not checked.
				new File(toDirectory).mkdirs();

				String toPath = currentCache.createFilePath(fromUri);
				// The new path is stored in the table first, so getFilePath below reads it back
				// for TO_PATH.
				currentCache.setPath(fromUri, toPath);

				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", fromUri);
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.TO_PATH", currentCache.getFilePath(fromUri));
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", autoplay);
				// The cache filename rides along so replies can tell whether they belong to the
				// table that is current when they arrive.
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					downloader.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", autoplayIntent);

				// Always false for the downloader; the caller's overwrite flag only decides
				// whether the cache check above is skipped.
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				// A text/html response is listed as unacceptable for the downloader.
				unacceptable.add("text/html");
				downloader.putStringArrayListExtra("com.mivorio.dev516441.app491265.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(downloader);

				addPendingDownload(fromUri);
				return true;
			}
		}
		finishForegroundWork(this);
		return false;
	}

	@Override
	public final boolean downloadFile(String fromUri)
	{
		// A plain download with no overwrite and no autoplay.
		return download(fromUri, false, false, null);
	}

	@Override
	public final void cancelDownload(final String fromUri)
	{
		// Only QUEUED or DOWNLOADING items are cancelled; the pending entry and the foreground
		// count are released when the CANCELLED reply reaches FileDownloaderReceiver.
		if(currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState status = currentCache.getStatus(fromUri);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent downloader = new Intent("com.mivorio.dev516441.app491265.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", fromUri);
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.TIMESTAMP", System.currentTimeMillis());
				downloader.putExtra("com.mivorio.dev516441.app491265.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(downloader);
			}
		}
	}

	/**
	 * Returns true whenever caching is on and the URI is cached, even when the path is empty or
	 * the deletion is still running in the background. The callback reads currentCache when it
	 * runs, which may be a different table by then. A file already missing is marked not
	 * downloaded at once.
	 */
	public final boolean deleteFile(final String fromUri)
	{
		if(currentCache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCachingEnabled() && currentCache.isCached(fromUri))
		{
			final String path = currentCache.getFilePath(fromUri);
			if(path != null && path.length() > 0)
			{
				if(new File(path).exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
					{
						@Override
						public final void onDeleteResult(boolean success)
						{
							if(success)
							{
								currentCache.setDownloaded(fromUri, false);
								currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
								return;
							}
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					});
					task.execute(path);
				}
				else
				{
					currentCache.setDownloaded(fromUri, false);
					currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Example: "/music/a/song.mp3" gives "song.mp3"; a backslash counts only when the path has no
	 * "/" at all; a path with no separator comes back unchanged, and null gives "".
	 */
	static String getFileNameFromPath(String path)
	{
		if(path == null)
			return "";

		int sep = path.lastIndexOf('/');
		if(sep < 0)
			sep = path.lastIndexOf('\\');
		if(sep >= 0)
			return path.substring(sep + 1);
		else
			return path;
	}

	/**
	 * All extras of the downloader's reply are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach
	 * AudioCacheUpdaterReceiver; the filename, KEY and PATH set after them take precedence.
	 * Nothing starts unless all three strings are non-empty.
	 */
	static void startUpdater(AudioCacheService svc, String audioCacheFilename, String fromUri, String toPath, Intent downloaderIntent)
	{
		if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
		{
			Intent updater = new Intent("com.mivorio.dev516441.app491265.AudioCacheUpdater.action.SET_DOWNLOADED", null, svc.getApplicationContext(), AudioCacheUpdater.class);
			if(downloaderIntent != null)
				updater.putExtras(downloaderIntent.getExtras());
			updater.putExtra("com.mivorio.dev516441.app491265.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
			updater.putExtra("com.mivorio.dev516441.app491265.extra.KEY", fromUri);
			updater.putExtra("com.mivorio.dev516441.app491265.extra.PATH", toPath);
			svc.startService(updater);
		}
	}

	/**
	 * Each reply counts for this service when the download was started for the current filename,
	 * or when the current table already marks the URI as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String downloaderFilename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache = downloaderFilename != null && downloaderFilename.equals(currentFilename);

			// This branch has no return, but the checks after it test other actions, so nothing
			// else runs for DOWNLOADING.
			if("com.mivorio.dev516441.app491265.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (forCurrentCache || currentCache.isDownloaded(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if("com.mivorio.dev516441.app491265.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentCache || currentCache.isDownloaded(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.TO_PATH");

						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Read before removePendingDownload, which would otherwise make isPending
						// false.
						boolean waitingForFinished = forCurrentCache || isPending(fromUri);
						removePendingDownload(AudioCacheService.this, fromUri);
						broadcastDownloaded(fromUri, toPath);

						if(waitingForFinished)
							finishForegroundWork(AudioCacheService.this);
					}

					// For a cache that is not current, the updater records the download in that
					// cache's file; its SAVED reply then sends DOWNLOADED and, if the URI is still
					// pending, lowers the count. Example: started under "a" with "b" now current:
					// pending is released there, not here.
					if(!forCurrentCache)
					{
						//Record the download in the cache file it was started for
						String toPath = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.TO_PATH");
						startUpdater(AudioCacheService.this, downloaderFilename, fromUri, toPath, intent);
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentCache || currentCache.isDownloaded(fromUri))
					{
						// A missing byte count reads as 0; both counts are narrowed to int for
						// setProgress.
						long progressBytes = intent.getLongExtra("com.mivorio.dev516441.app491265.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev516441.app491265.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.TO_PATH");
						String filename = toPath != null ? getFileNameFromPath(toPath) : "";

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Reposted under the foreground id and channel, so it replaces the running
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, onChannel(notification));
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentCache || currentCache.isDownloaded(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						// Only a download that still holds a count or belongs to the current cache
						// releases one, so a later duplicate reply for the same URI does not lower
						// it twice.
						if(forCurrentCache || isPending(fromUri))
						{
							removePendingDownload(AudioCacheService.this, fromUri);
							finishForegroundWork(AudioCacheService.this);
						}
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(forCurrentCache || currentCache.isDownloaded(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							Intent msg = new Intent();

							msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.ERROR");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The message goes in the FILE extra here, while broadcastErrorMessage
							// puts its message in ERROR_MESSAGE and the URI in FILE.
							msg.putExtra("com.mivorio.dev516441.app491265.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(msg);
						}
						else
							broadcastError();

						if(forCurrentCache || isPending(fromUri))
						{
							removePendingDownload(AudioCacheService.this, fromUri);
							finishForegroundWork(AudioCacheService.this);
						}
					}
				}
			}
		}
	}

	/**
	 * Built once and reused, so every call changes the same builder; callers set the content text
	 * each time so earlier text does not carry over.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * NotificationCompat 25.3.1 knows no channels, so from Android 8 on the notification is put
	 * on the channel made in onCreate.
	 */
	private Notification onChannel(Notification notification)
	{
		if(Build.VERSION.SDK_INT >= 26)
			return Notification.Builder.recoverBuilder(this, notification).setChannelId("audio_cache").build();
		return notification;
	}

	/**
	 * Handles replies from AudioCacheLoader: ordinary loads are matched against the current or
	 * loading filename, while preloads are recognized by MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						// Only a merge that happened counts as a load; a reply for the current
						// name or one with no stored table is dropped.
						if(mergeAndDeleteCache(AudioCacheService.this, filename))
						{
							updateLastLoadTime(AudioCacheService.this);
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load that finishes after another file became current is ignored, and
						// loadingFilename keeps its value in that case.
						if(filename.equals(currentFilename))
						{
							// The name is already current, so this picks up the table now stored
							// under it and merges the in-memory table into it when they differ.
							setCurrentFilename(filename, true);
							if(filename.equals(queuedFilename))
								queuedFilename = "";
							updateLastLoadTime(AudioCacheService.this);
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete)
				{
					// A preload target that does not exist is flagged so later preloadFile calls
					// skip it; no error is broadcast.
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.MERGE_AND_DELETE", false);
				// A failed preload is dropped silently; only the running ordinary load reports an
				// error.
				if(!mergeAndDelete)
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each of the three replies counts only for the save in flight, clears savingFilename and then
	 * starts any queued load, so a load waits for the save before it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// Example: lastLoadTime 1000, save completes at 1500, so there are no unsaved
					// changes; a status change at 1600 makes one again.
					updateLastSaveTime(AudioCacheService.this);
					broadcastSaved(filename);

					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	final void broadcastSaved(String filename)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.SAVED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(msg);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent msg = new Intent();

		msg.setAction("com.mivorio.dev516441.app491265.AudioCache.broadcast.DOWNLOADING");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", fromUri);
		msg.putExtra("com.mivorio.dev516441.app491265.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(msg);
	}

	/**
	 * Handles replies for downloads recorded in a cache that was not current; each outcome
	 * releases the pending entry and the count only if the URI is still pending, so a URI already
	 * released elsewhere is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev516441.app491265.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}

					// DOWNLOADED is sent either way; only a still-pending URI also lowers the
					// foreground count.
					if(isPending(fromUri))
					{
						removePendingDownload(AudioCacheService.this, fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishForegroundWork(AudioCacheService.this);
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}

			// A cancelled or failed update sends nothing; it only releases the pending entry and
			// the count.
			if("com.mivorio.dev516441.app491265.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPending(fromUri))
					{
						removePendingDownload(AudioCacheService.this, fromUri);
						finishForegroundWork(AudioCacheService.this);
					}
				}
				return;
			}

			if("com.mivorio.dev516441.app491265.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPending(fromUri))
					{
						removePendingDownload(AudioCacheService.this, fromUri);
						finishForegroundWork(AudioCacheService.this);
					}
				}
			}
		}
	}
}
