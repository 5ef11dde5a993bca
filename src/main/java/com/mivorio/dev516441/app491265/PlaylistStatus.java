package com.mivorio.dev516441.app491265;

/**
 * What a playlist manager is doing, or last did; its name is kept in shared preferences and sent
 * in the managers' broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Names are read back with valueOf, so renaming a constant breaks stored and broadcast values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
