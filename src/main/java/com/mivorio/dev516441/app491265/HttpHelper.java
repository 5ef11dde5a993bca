package com.mivorio.dev516441.app491265;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP requests of the app: opening a GET request and copying a response into a file. */
public final class HttpHelper {

    private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    /** Follows a copy into a file. */
    public interface ProgressCallback {
        /** How many bytes are read between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Told the bytes copied so far; returns true to stop the copy. */
        boolean reportProgress(long numBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens a GET request to uri with the given Accept header and further request headers (each
     * may be null), and the connect and read timeouts in milliseconds. A response outside 2xx is
     * an IOException.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request, so every header must be set before it.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = "HTTP " + code + " " + conn.getResponseMessage() + ": " + uri;
            // Disconnected here because the caller never gets the connection to close.
            conn.disconnect();
            throw new IOException(message);
        }
        return conn;
    }

    /** True when the response's content type, parameters aside, is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        // For example "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the given types must
        // be in lower case.
        int end = type.indexOf(';');
        if (end >= 0) {
            type = type.substring(0, end);
        }
        return unacceptableMimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /** Copies the response body into path (see copy) and closes the connection. */
    public static void download(HttpURLConnection conn, File path, ProgressCallback listener) throws IOException {
        try {
            if (listener != null) {
                // getContentLength gives -1 when the server sends no length.
                listener.setTotalBytes(conn.getContentLength());
            }
            copy(conn.getInputStream(), path, listener);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies in into path by way of path + ".part", which becomes path only when the copy is
     * complete; a copy that fails or that the listener stops leaves no file behind.
     */
    public static void copy(InputStream in, File path, ProgressCallback listener) throws IOException {
        File part = new File(path.getPath() + ".part");
        boolean complete = false;
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                // The buffer size sets how often progress is reported: fill returns a short count
                // only at the end of the stream.
                byte[] buffer = new byte[listener != null ? listener.getBufferSize() : DEFAULT_BUFFER_SIZE];
                long total = 0;
                int count;
                while ((count = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (listener != null && listener.reportProgress(total)) {
                        // A stop leaves complete false, so the finally blocks remove the part file
                        // and nothing is renamed.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
            }
        } finally {
            // The input is closed on every path, a stop or a failure included.
            in.close();
            if (!complete) {
                part.delete();
            }
        }
        // Renamed only after the output is closed; if the rename fails, the part file is removed
        // and the copy fails.
        if (!part.renameTo(path)) {
            part.delete();
            throw new IOException("Unable to write " + path);
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int n;
        // InputStream.read may return fewer bytes than asked for, so this loops until each chunk
        // but the last fills the whole buffer, e.g. 64 KiB by default.
        while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1) {
            count += n;
        }
        return count;
    }
}
