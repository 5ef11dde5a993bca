package com.mivorio.dev516441.app491265;

/**
 * The audio cache's settings: downloaded tracks are kept, and queued tracks are downloaded
 * without being asked again.
 */
public final class CacheSettings {

    /**
     * Not instantiable: the settings are fixed and read only through the static methods.
     */
    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
