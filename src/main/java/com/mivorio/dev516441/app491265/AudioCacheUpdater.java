package com.mivorio.dev516441.app491265;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for when that file is no longer
 * the one in use (action SET_DOWNLOADED): the track KEY is marked downloaded, with its file at
 * PATH, in the map of AUDIO_CACHE_FILENAME (the registered one, or else the file's content), and
 * the map is saved. Broadcasts as AudioCacheSaver does, under "AudioCacheUpdater".
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev516441.app491265.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev516441.app491265.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev516441.app491265.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    String getFilename(Intent intent) {
        return intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    }

    @Override
    AudioCacheMap getMapToSave(String filename, Intent intent, CancelSignal cancel) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Without both extras nothing is saved and the broadcast is ERROR.
        if (fromUri == null || path == null) {
            return null;
        }
        // A registered map is changed in place, so whoever holds it sees the track too.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // Unregistered: loaded fresh at the default size, with nobody told of evicted files.
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                // The load shares the save's signal, so one cancel stops both.
                cacheMap.load(this, filename, cancel);
            } catch (FileNotFoundException e) {
                // A file not saved yet starts empty.
            }
        }
        cacheMap.setPath(fromUri, path);
        cacheMap.setDownloaded(fromUri, true);
        // A freshly loaded map has no status listener, so only a registered one reports the
        // change.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
        return cacheMap;
    }
}
