/*
 * Reads a remote track's tags in doInBackground and passes them to the callback in onPostExecute.
 * TrackMetadata.read gets a data source that points the retriever at the first given uri with an
 * empty header map.
 */
package com.mivorio.dev516441.app491265;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final InfoCallback callback;

    public RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        return TrackMetadata.read(new TrackMetadata.DataSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onInfoLoaded(metadata);
    }
}
