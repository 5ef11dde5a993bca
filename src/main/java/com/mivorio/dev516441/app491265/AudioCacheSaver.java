package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves a cache map, the one AudioCacheService registered under the file name it is given,
 * into that app-private file on a background thread. Each request ends in one broadcast, with
 * the request's extras: SAVED, CANCELLED (the service was destroyed during the save) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app491265.extra.FILENAME";

    private final String name;
    /**
     * Volatile: onDestroy reads it on the main thread while the worker thread sets it.
     */
    private volatile CancelSignal cancelToken;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /** name is used for the worker thread and the broadcasts' prefix. */
    AudioCacheSaver(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            // Only signals; the running save stops before its next track and the broadcast says
            // CANCELLED.
            cancelToken.cancel();
        }
        super.onDestroy();
    }

    /** The name of the file a request saves. */
    String getFilename(Intent intent) {
        return intent.getStringExtra(EXTRA_FILENAME);
    }

    /** The map a request saves, or null when there is none. */
    AudioCacheMap getMapToSave(String filename, Intent intent, CancelSignal cancel) throws IOException {
        // The default ignores the intent and the signal; subclasses use them.
        return AudioCacheService.getCacheMap(filename);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = getFilename(intent);
        // Stays ERROR for a missing name, a missing map or an IOException.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            CancelSignal cancel = new CancelSignal();
            cancelToken = cancel;
            try {
                AudioCacheMap cacheMap = getMapToSave(filename, intent, cancel);
                if (cacheMap != null) {
                    cacheMap.save(this, filename, cancel);
                    // A cancelled save returns normally, so only the signal tells it apart from
                    // SAVED.
                    result = cancel.isCancelled() ? "CANCELLED" : "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // For example "com.mivorio.dev516441.app491265.AudioCacheSaver.broadcast.SAVED".
        Intent broadcast = new Intent("com.mivorio.dev516441.app491265." + name + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
