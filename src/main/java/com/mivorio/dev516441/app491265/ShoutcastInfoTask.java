package com.mivorio.dev516441.app491265;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status of a live stream from the status page "7.html" beside the stream's
 * uri: http://host:port/ or http://host:port/; give http://host:port/7.html, and
 * http://host/station/stream gives http://host/station/7.html.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ResolvedTrack> {
    /** The status page could not be read. */
    static final int STATUS_UNREADABLE = -1;
    /** The status page held no status line. */
    static final int STATUS_NOT_SHOUTCAST = -3;

    /** Called on the main thread. */
    public interface DownloadListener {
        /** The stream's status; {@link ResolvedTrack#empty()} after {@link #onError}. */
        void onTrackResolved(ResolvedTrack track);

        /**
         * The status page of the stream {@code html} (the uri the task was given) could not be
         * used: {@code status} is the page's HTTP status, or -1 when it could not be read, or -3
         * when it held no status line. {@link #onTrackResolved} follows.
         */
        void onError(String html, int status);
    }

    private final DownloadListener listener;
    private String uri;
    /**
     * Holds the HTTP status, STATUS_UNREADABLE or STATUS_NOT_SHOUTCAST. It means something only
     * when doInBackground returned null.
     */
    private int errorStatus;

    public ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            // a Shoutcast server sends the status page only to browsers, the stream to others
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                // Any status other than 200, redirects included, is reported as that code.
                if (code != HttpURLConnection.HTTP_OK) {
                    errorStatus = code;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the stream; with a non-empty buffer it never
                // returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                // The page is decoded as UTF-8 whatever charset the response declares.
                ResolvedTrack track = ResolvedTrack.parse(page.toString("UTF-8"));
                if (track == null) {
                    errorStatus = STATUS_NOT_SHOUTCAST;
                }
                return track;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri throws MalformedURLException, which is an IOException, so it is
            // reported as unreadable too.
            errorStatus = STATUS_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        // On failure onError goes first and the shared empty track follows, so the listener never
        // receives null.
        if (track == null) {
            listener.onError(uri, errorStatus);
            track = ResolvedTrack.empty();
        }
        listener.onTrackResolved(track);
    }
}
