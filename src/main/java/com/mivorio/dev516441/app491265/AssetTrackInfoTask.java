/*
 * Reads the tags of a bundled asset on the task's background side and hands the resulting
 * TrackMetadata to the callback afterwards. The retriever is pointed at the asset through the
 * descriptor it is given.
 */
package com.mivorio.dev516441.app491265;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, from the descriptor the station opened for it; the task
 * closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final InfoCallback callback;

    public AssetTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is used.
        final AssetFileDescriptor file = files[0];
        try {
            return TrackMetadata.read(new TrackMetadata.DataSource() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // An asset is a slice of a larger packed file, so the offset and length bound
                    // what the retriever reads.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            // The descriptor is closed whether reading returns or throws; a failure to close is
            // swallowed so it cannot replace the result or the reading exception.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onInfoLoaded(metadata);
    }
}
