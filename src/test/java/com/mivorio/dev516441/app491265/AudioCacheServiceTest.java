/*
 * Drives the audio cache service the way a station screen does. Each test binds it, points it at a
 * shared cache file, and asks for downloads from an HttpServer on 127.0.0.1. That server serves a
 * short song, a 3 MiB file held back partway, or nothing. Results are observed through the local
 * broadcasts the recorder keeps, the item states and files the service reports, and its foreground
 * state. Robolectric queues the services the cache starts instead of running them, so waitFor
 * delivers them and drains the main looper on each poll until a condition holds. Static cache maps
 * are cleared around each test so entries don't carry over between tests.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as a station screen uses it: bound, on the shared cache file, downloading from
 * a local server. The test plays the system's part for the services the cache starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OTHER_FILE = "other_cache.dat";
    private static final String BROADCAST = "com.mivorio.dev516441.app491265.AudioCache.broadcast.";
    /**
     * The body served for /song.mp3; tests compare the cached file's bytes with it.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();
    /**
     * 2 MiB plus 1 KiB, 2098176 bytes: what /slow.mp3 sends and flushes before it waits on the
     * release latch.
     */
    private static final int SLOW_HEAD = 2 * 1024 * 1024 + 1024;
    /**
     * Declared length of /slow.mp3, 3145728 bytes, so the download can't finish until the
     * remaining 1047552 bytes follow the release.
     */
    private static final int SLOW_LENGTH = 3 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts reach the same instance; tearDown
     * destroys whatever is still here.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Holds /slow.mp3 partway through; the cancel test counts it down, and tearDown always does,
     * so no server thread is left waiting out its 10 s limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the action prefix, so tests look for names such as
            // "DOWNLOADED".
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private HttpServer server;
    private String host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // the cache maps are static, so a screen's test before this one leaves its maps behind
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which host then reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/slow.mp3", this::sendSlowly);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            filter.addAction(BROADCAST + action);
        }
        // An intent that carries categories matches only a filter that lists each of them, so the
        // default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        bindCache();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a handler still blocked in sendSlowly can finish
        // its response.
        release.countDown();
        controller.destroy();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(OTHER_FILE, null);
        server.stop(0);
    }

    /** Sends the head of a 3 MiB file, then the rest once the test releases it. */
    private void sendSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, SLOW_LENGTH);
        OutputStream out = exchange.getResponseBody();
        out.write(new byte[SLOW_HEAD]);
        out.flush();
        try {
            // await gives up after 10 s without a release; the rest of the body is then sent
            // anyway.
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.write(new byte[SLOW_LENGTH - SLOW_HEAD]);
        exchange.close();
    }

    /** Binds the cache service as a station screen does and sets the shared cache file. */
    private void bindCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder holds the service through serviceRef, so the test calls the service's methods
        // directly.
        cache = (AudioCacheService) binder.serviceRef.get();
        cache.setCurrentFile(CACHE_FILE);
    }

    /**
     * Plays the system's part: each service started goes to the one instance of its class, and
     * an instance that stops itself outright is destroyed.
     */
    private void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Robolectric records startService calls instead of running them; this drains that queue,
        // including starts made by services started within this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                // Built with the first intent it receives; the class is loaded by reflection from
                // the intent's component name.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            // startId is bumped before use, so start ids run 1, 2, 3 and on across the whole test.
            service.withIntent(intent).startCommand(0, ++startId);
            ShadowService shadow = shadowOf(service.get());
            // Start ids begin at 1, so a stop id of 0 names none of them and counts as stopping
            // outright; a stop tied to a start id leaves the instance in running.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
                service.destroy();
                running.remove(name);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round delivers services started since the last round, then runs tasks posted to
            // the main looper, where download results and broadcasts arrive; polling repeats every
            // 5 ms and fails after 10 s.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private File download(String uri) throws Exception {
        assertTrue(cache.downloadFile(uri));
        waitFor(() -> broadcasts.contains("DOWNLOADED"));
        // The path comes from the item's stored file name, not from the uri.
        return new File(cache.getFilePath(cache.getItem(uri).fileName));
    }

    @Test
    public void downloadIsKeptInTheCacheFileAndLoadedBack() throws Exception {
        String uri = host + "/song.mp3";
        assertTrue(cache.downloadFile(uri));
        // Starting a download puts the service in the foreground with a notification on the
        // "audio_cache" channel.
        assertEquals("audio_cache", shadowOf(cache).getLastForegroundNotification().getChannelId());
        // SAVED, not DOWNLOADED, is awaited because the reload below needs the map written to the
        // cache file.
        waitFor(() -> broadcasts.contains("SAVED"));

        CacheItem item = cache.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(item.fileName)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A fresh start: the map is read back from the saved file.
        controller.destroy();
        // With the static map gone, the new binding has to read the map back from CACHE_FILE.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        bindCache();
        // Just after binding, before LOADED, the uri isn't reported downloaded; once loaded it is
        // cached under the same file name as before.
        assertFalse(cache.isDownloaded(uri));
        waitFor(() -> broadcasts.contains("LOADED"));
        assertTrue(cache.isCached(uri));
        assertEquals(item.fileName, cache.getItem(uri).fileName);
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsSavedInItsOwnFile() throws Exception {
        String uri = host + "/song.mp3";
        assertTrue(cache.downloadFile(uri));
        // The switch happens while the download is still running.
        cache.setCurrentFile(OTHER_FILE);
        waitFor(() -> broadcasts.contains("DOWNLOADED"));
        // The map that is now current, for OTHER_FILE, doesn't hold the uri.
        assertFalse(cache.isDownloaded(uri));

        // A separate map loaded from CACHE_FILE shows that the finished download went into the
        // file that was current when it started.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.load(app, CACHE_FILE, new CancelSignal());
        assertTrue(saved.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = host + "/slow.mp3";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(cache.downloadFile(uri));
        // Progress above 0 means the first 2098176 bytes have arrived, and the server is now
        // blocked on the latch.
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification shows 2097152, which is 1024 less than the bytes sent, out of the
        // declared 3145728.
        assertEquals(SLOW_HEAD - 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SLOW_LENGTH, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // a download queued behind the cancelled one still goes ahead
        String queued = host + "/song.mp3";
        assertTrue(cache.downloadFile(queued));
        // Cancelled while the server still holds back the rest of the body, with the song queued
        // behind it.
        cache.cancelDownload(uri);
        waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Lets the server send the rest so the connection can close; the partial file must then
        // disappear and no finished file appear.
        release.countDown();
        File part = new File(cache.getPartialPath(uri));
        waitFor(() -> !part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
        // The queued song then finishes and is cached, and with no download left the service has
        // left the foreground.
        waitFor(() -> broadcasts.contains("DOWNLOADED"));
        assertTrue(cache.isCached(queued));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadIsMarkedAsError() throws Exception {
        // No context is registered for this path, so HttpServer answers 404.
        String uri = host + "/missing.mp3";
        assertTrue(cache.downloadFile(uri));
        waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletedFileLeavesTheCache() throws Exception {
        String uri = host + "/song.mp3";
        File file = download(uri);
        assertTrue(file.exists());
        // asked again, the file is already in the cache and the download notification goes
        assertTrue(cache.downloadFile(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deleting a cached uri reports success at once; the DELETED broadcast comes later on the
        // main looper.
        assertTrue(cache.deleteFile(uri));
        waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The deleted entry stays in the map, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }
}
