package com.mivorio.dev516441.app491265;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    private TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String titleTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Unlike the other tags, the title is never null.
        title = titleTag != null ? titleTag : "";
    }

    /**
     * Reads the tags of the data source that {@code source} sets on a new retriever; null when
     * the source can't be read.
     */
    static TrackMetadata read(DataSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            // The retriever is released in the finally block whether the read succeeds or fails.
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release() declares IOException; a failed release is ignored, so the result or
                // null still stands.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sets a file as the retriever's data source. */
    interface DataSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** The file's title tag; empty when it has none. */
    public final String title;
}
