package com.mivorio.dev516441.app491265;

/**
 * What the audio cache knows of one track: its state, whether its file is kept in the cache,
 * and that file's name inside the cache directory.
 */
public class CacheItem {

    /** A track's state: its download, and its playback as the station screens show it. */
    public enum CacheState {
        NONE,
        /** Waiting for the downloader. */
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        /** Known to the cache, with no download running; a file kept in the cache stays ready. */
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the downloaded file is kept in the cache. */
    public boolean cached;
    /**
     * Starts empty rather than null, so the name of an item not yet cached can be used without a
     * null check.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The size the station screens record for the track. */
    public int size;

    /** A fresh item for a track the cache does not know. */
    public static CacheItem empty() {
        // A new instance on each call, so a caller may change it without touching any other item.
        return new CacheItem();
    }
}
