/*
 * Runs SetRingtoneService against a local HTTP server and a content provider registered under the
 * media store authority, and checks the broadcast it answers with. setAs starts the service with
 * the item, folder and type extras, then idles the main looper until the receiver records an
 * answer or ten seconds pass. On success the test checks the copied bytes in the public folder,
 * the values inserted into the provider and the default sound the system now reports for the type.
 * The cache map is put back to null after each test so one planted by a test doesn't reach the
 * next.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Setting a track as ringtone, notification sound or alarm, as a station screen asks for it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Common prefix of the service's extras and of the actions it broadcasts.
     */
    private static final String PREFIX = "com.mivorio.dev516441.app491265.SetRingtoneService.";
    /**
     * Bytes the server sends and the copied file must hold exactly.
     */
    private static final byte[] SONG = "ID3 a ringing song".getBytes();

    /** The media store's part: takes the new entry and calls it audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read what the service inserted; setUp clears it before each test.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Row id 7, which assertDefaultIs expects appended to the external audio uri.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // Reports an audio type for any uri.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String host;
    private Intent result;
    private ServiceController<SetRingtoneService> service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            result = intent;
        }
    };

    @Before
    public void setUp() throws IOException {
        MediaStoreStandIn.inserted = null;
        // Registered under MediaStore.AUTHORITY so the service's media store insert reaches this
        // provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Port 0 lets the system choose a free port, read back when host is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves SONG with its exact length at /song.mp3 only; /gone/tune.mp3 has no handler, so
        // that file can only come from the cache.
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both outcomes, success and error, are recorded in result.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // service is null when a test never started it.
        if (service != null) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the map planted under audio_cache.dat so it doesn't affect later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the service as a station screen does and waits for its answer. */
    private Intent setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "music");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The answer arrives later than startCommand returns, so the loop below waits for it.
        service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Gives up after 10000 ms and returns null; every 5 ms the main looper idles so a queued
        // local broadcast can be delivered.
        long deadline = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /**
     * The answer is RINGTONE_SET, the song is in the public folder under name, in the media store
     * marked as kind, and the default sound of type.
     */
    private void assertDefaultIs(Intent answer, String folder, String name, String kind, int type) throws IOException {
        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        // The copy must sit in the public folder under the uri's last segment, e.g. tune.mp3 from
        // /gone/tune.mp3.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The entry inserted into the provider points at that file's absolute path.
        assertEquals(file.getAbsolutePath(), MediaStoreStandIn.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaStoreStandIn.inserted.getAsBoolean(kind));
        // The provider returned id 7, so the default for the type must be the external audio uri
        // with 7 appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void ringtoneIsTheFileTheCacheDownloaded() throws Exception {
        // The server has no such file: the copy must come from the cache.
        String uri = host + "/gone/tune.mp3";
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Writes SONG at the path the map chooses for uri and marks it downloaded, so the cached
        // file holds the only copy of the bytes.
        String path = cacheMap.createFilePath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), SONG);
        cacheMap.setPath(uri, path);
        cacheMap.setDownloaded(uri, true);
        // Put under audio_cache.dat, the same key tearDown clears.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);

        Intent answer = setAs(new AudioItem(uri, "Tune", "", AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_RINGTONE);
        assertDefaultIs(answer, Environment.DIRECTORY_RINGTONES, "tune.mp3", MediaStore.Audio.AudioColumns.IS_RINGTONE,
                RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void trackNotInTheCacheIsDownloaded() throws Exception {
        // Not in any cache map, so the service must fetch /song.mp3 from the server.
        Intent answer = setAs(new AudioItem(host + "/song.mp3", "Song", "", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_NOTIFICATION);
        assertDefaultIs(answer, Environment.DIRECTORY_NOTIFICATIONS, "song.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void liveStreamIsAnError() throws Exception {
        Intent answer = setAs(new AudioItem(host + "/live", "Live", "", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);
        // A live stream answers ERROR, and no default alarm sound is set.
        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
