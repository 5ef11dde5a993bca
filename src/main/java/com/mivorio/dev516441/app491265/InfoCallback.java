package com.mivorio.dev516441.app491265;

/**
 * Listener of the tag tasks ({@link AssetTrackInfoTask}, {@link RemoteInfoTask}), called on the
 * main thread.
 */
public interface InfoCallback {
    /** The file's tags, or null when the file could not be read. */
    void onInfoLoaded(TrackMetadata metadata);
}
