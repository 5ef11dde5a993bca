/*
 * Downloads one URL per queued intent into a file or directory, reporting each stage through local
 * broadcasts that carry a copy of the request's extras. onHandleIntent reads the request, and
 * downloadFile holds a Wi-Fi lock, broadcasts DOWNLOADING and streams through HttpHelper with a
 * ProgressListener that broadcasts progress and can halt the transfer. Cancel intents are matched
 * in onStartCommand, on the main thread, against the fromUri and timestamp of the running job, and
 * set the volatile cancelled flags that the worker thread reads. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev516441.app491265.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev516441.app491265.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev516441.app491265.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev516441.app491265.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app491265.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev516441.app491265.FileDownloader.broadcast.PROGRESS";

    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev516441.app491265.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app491265.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev516441.app491265.extra.PROGRESS_BYTES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev516441.app491265.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev516441.app491265.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev516441.app491265.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev516441.app491265.extra.TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev516441.app491265.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
     * and writes them on the main thread.
     */
    private volatile String fromUri = null;
    private volatile long timestamp = 0;
    private volatile boolean cancelled;

    /**
     * Replaced for each download so that a cancel or onDestroy can reach the transfer in progress.
     */
    ProgressListener listener;

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when either argument is null or an IOException
     * occurred. An existing file is returned untouched, without any network access, unless
     * overwrite is true.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File result = null;
        if ((fromUri == null) || (toPath == null))
            return result;

        File path = new File(toPath);
        // When the target is a directory, a file name is guessed from fromUri and the file goes
        // inside it.
        if (path.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));

            path = new File(path, filename);
        }
        if (overwrite || !path.exists()) {
            // get a lock and open a connection to the host
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, one release undoes any number of acquires.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring throws UnsupportedOperationException, the download still
                        // goes ahead without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String destPath = path.getAbsolutePath();

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request extras lets receivers match every broadcast to the request
                // that caused it.
                if (requestIntent != null)
                    downloadingIntent.putExtras(requestIntent.getExtras());
                downloadingIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(FileDownloader.EXTRA_TO_PATH, destPath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // Built before connecting so that a cancel arriving during the connect can already
                // set its flag.
                this.listener = new ProgressListener(fromUri, new Intent(requestIntent));
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection conn = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (conn != null) {
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below and is reported as an error broadcast with this message.
                    if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(conn, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");

                    HttpHelper.download(conn, path, listener);
                }
                // Reached after the transfer returns, including a cancelled one; onHandleIntent
                // checks the cancel flag before it treats this result as a success.
                result = path;
            } catch (IOException e) {
                e.printStackTrace();

                // result stays null, so onHandleIntent sends no DOWNLOADED broadcast after this
                // error.
                broadcastError(fromUri, e.getMessage(), requestIntent);

            } finally {
                // The isHeld check means a lock whose acquire failed is not released.
                if ((wifiLock != null) && wifiLock.isHeld())
                    wifiLock.release();
            }

        } else {
            result = path;
        }

        return result;
    }

    /**
     * Each broadcast helper copies the request extras first, so the putExtra calls that follow
     * overwrite any same-named keys from the request.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            cancelledIntent.putExtras(requestIntent.getExtras());
        cancelledIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * The message is the exception text or a string resource, whichever the caller passes in.
     */
    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            errorIntent.putExtras(requestIntent.getExtras());
        errorIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            downloadedIntent.putExtras(requestIntent.getExtras());
        downloadedIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the listener return true from its next progress report, so an
        // unfinished transfer stops.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and need no work here.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset for each job so that a cancel aimed at an earlier job does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request explicitly passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Checked here as well as in downloadFile because only this path broadcasts an error for
        // missing parameters.
        if ((fromUri == null) || (toPath == null)) {
            this.broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);

            return;
        }

        File filePath = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a transfer that was stopped reports CANCELLED even
        // though downloadFile returned a path.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (filePath != null) {
            broadcastDownloaded(fromUri, filePath.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((action != null) && action.equals(ACTION_CANCEL)) {
                final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);

                boolean timestampValid = true;
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Both timestamps must be non-zero to compare them; for example, with a job
                // stamped 1000, a cancel stamped 900 is ignored as stale, while 1000 or 1200 is
                // accepted.
                if ((cancelTimestamp != 0) && (timestamp != 0))
                    timestampValid = (cancelTimestamp >= timestamp);

                // A cancel without FROM_URI stops whatever is running, an empty string matches
                // nothing, and any other value must equal the current job's URI. A CANCELLED
                // broadcast goes out here at once, and onHandleIntent sends another one once
                // downloadFile returns.
                if ((cancelFromUri == null) || ((cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) && timestampValid)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;

                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // Cancel intents are still queued by the superclass; onHandleIntent returns early for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for one transfer; its cancelled flag is set from the main thread by onStartCommand
     * or onDestroy.
     */
    final class ProgressListener implements HttpHelper.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        boolean cancelled;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB: a total of 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes, or 0 before setTotalBytes is called, gives
            // 2,097,152.
            return Math.max((int) (0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long numBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, numBytes, totalBytes, requestIntent);
            }

            // Returns the cancel flag to HttpHelper on every report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends bytes received so far and the expected total alongside the copied request extras.
     */
    private void broadcastProgress(String fromUri, long numBytes, long totalBytes, Intent requestIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            progressIntent.putExtras(requestIntent.getExtras());
        progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, numBytes);
        progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
