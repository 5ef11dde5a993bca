package com.mivorio.dev516441.app491265;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache service: the cache file in use, the state of
 * each track (keyed by its uri), and downloads.
 */
public interface CacheServiceBinder {

    /** Told of each change of a track's state. */
    interface StatusListener {
        /**
         * fromUri is the track's uri, the key every item of the cache is kept under.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    /** Makes the named cache file the one in use, loading it when it is not in memory. */
    void setCurrentFile(String filename);

    /** Loads another cache file in the background and folds it into the one in use. */
    void preloadFile(String filename);

    String getCacheDirectory();

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    /**
     * Sets the size and the state in one call rather than two separate changes.
     */
    void updateItem(String fromUri, int size, CacheItem.CacheState status);

    void setItemSize(String fromUri, int size);

    /** Marks whether the track's downloaded file is kept in the cache. */
    void setItemFlag(String fromUri, boolean downloaded);

    CacheItem getItem(String fromUri);

    /** True when the cache holds an entry for the track. */
    boolean isDownloaded(String fromUri);

    /** True when the track's downloaded file is kept in the cache. */
    boolean isCached(String fromUri);

    /** The full path of a track's cached file, given its uri or the file's name. */
    String getFilePath(String fromUri);

    String getPartialPath(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    /**
     * Takes the same uri key as download.
     */
    void cancelDownload(String fromUri);
}
