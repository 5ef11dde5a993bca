package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Asynchronously load the cache for an audio file in a background thread. This
 * can be started from an intent. The broadcast LOADED is generated when the
 * file is fully loaded. The broadcast CANCELLED is generated if the loading is
 * cancelled, this might happen if the service is shut down, or if a request
 * to cancel is received.
 * */
public class AudioCacheLoader extends IntentService {

    /** Cancel any load currently in progress and stop this service. */
	public static final String ACTION_CANCEL = "com.mivorio.dev516441.app491265.AudioCacheLoader.action.CANCEL";

    /** A broadcast is returned with this string when the load was
     * cancelled. */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.CANCELLED";

    /** A broadcast is returned with this string when the load was
     * successfully completed. */
    public static final String BROADCAST_LOADED = "com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.LOADED";

    /** A broadcast is returned with this string when the file could not
     * be found. */
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /** A broadcast is returned with this string when an error occurs. */
    public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app491265.AudioCacheLoader.broadcast.ERROR";

    /** The filename parameter. Note that this service caches data
     * based on this filename. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.extra.FILENAME";

    /**
     * Local broadcast messenger.
     * */
    private LocalBroadcastManager localBroadcaster;

    /** If we are cancelling an execution, use this object to communicate
     * that cancel to the task executing the cache load. Note that the
     * instance is recreated for each new call, and may be null. */
    private CancelSignal cancelToken;


    /**
     * The name given to super is used for the worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads are reported only through local broadcasts inside this app.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load currently in progress.
        if (cancelToken != null) {
            // Signals the load running on the worker thread to stop before the service goes away.
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Exactly one broadcast is sent for each
     * intent: cancelled, loaded, file not found or error.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Pull intent constants from input
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap;

        // A missing or empty filename falls through to the error broadcast.
        if (filename != null && filename.length() > 0)
        {
            // A fresh cancel signal for this load.
            cancelToken = new CancelSignal();

            try {
                // A new map is built for each load and published only when the load finishes
                // without being cancelled.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cacheMap.load(this, filename, cancelToken);
                // A cancelled load returns before putCacheMap, so partial data is never published.
                if (cancelToken.isCancelled()) {
                    // Give the broadcast that we were cancelled
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_CANCELLED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcast.putExtras(intent.getExtras());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);
                    return;
                }

                // Save the new cache, and broadcast to any listeners we are done.
                AudioCacheService.putCacheMap(filename, cacheMap);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                localBroadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (FileNotFoundException ex){
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                localBroadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException ex){
                // Other IO failures fall through to the error broadcast below.
                ex.printStackTrace();
            }
        }

        // NOTE: We should only reach this point in case of an error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        localBroadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running load at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    if (cancelToken != null)
                        cancelToken.cancel();
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }
        // Other intents are passed to super so the normal queueing and start handling happen.
        return super.onStartCommand(intent, flags, startId);
    }
}
