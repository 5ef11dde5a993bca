/*
 * Exercises the three track-info tasks against a local stream host on a free port: the status-page
 * task, its failure paths, the asset tag reader and the remote tag reader. Background work runs
 * synchronously at execute(), and results arrive when the main looper is idled. Both listeners
 * append what they receive to one list, so each test reads results by position in call order.
 */
package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private StreamHost host;
    /**
     * This is the base URL of one station on the host. It ends in a slash so file names can be
     * appended.
     */
    private String station;
    /** What the listeners were told, in order. */
    private final List<Object> heard = new ArrayList<>();

    private final ShoutcastInfoTask.DownloadListener shoutcastListener = new ShoutcastInfoTask.DownloadListener() {
        @Override
        public void onTrackResolved(ResolvedTrack track) {
            heard.add(track);
        }

        @Override
        public void onError(String html, int status) {
            // Errors are recorded as one string. For example, a 404 for /NoStation/stream becomes
            // that URL, a space and 404, and the tests expect the URL as the first argument.
            heard.add(html + " " + status);
        }
    };

    private final InfoCallback tagListener = new InfoCallback() {
        @Override
        public void onInfoLoaded(TrackMetadata metadata) {
            heard.add(metadata);
        }
    };

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system pick a free port, so this test does not depend on 8000 being
        // free.
        host = new StreamHost(0);
        host.start();
        station = "http://127.0.0.1:" + host.port() + "/Radio115009/";
        // the tasks' background work runs at execute(); their results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void shoutcastTaskReadsTheStreamsStatusPage() throws Exception {
        try (InputStream first = new URL(station + "stream").openStream();
             InputStream second = new URL(station + "stream").openStream()) {
            // The host registers a listener before it sends headers, so one byte read from each
            // stream means both connections are counted.
            first.read();
            second.read();
            // The task runs inside the try, so both streams are still open when it reads the page.
            // Closing them afterwards cannot change a result that was already fetched.
            new ShoutcastInfoTask(shoutcastListener).execute(station + "stream");
        }
        shadowOf(getMainLooper()).idle();

        ResolvedTrack track = (ResolvedTrack) heard.get(0);
        assertEquals(1, heard.size());
        // The numbers come from the host: current 2 and peak 2 for the two open streams, unique 1
        // for their shared address, max 100, bitrate 32, and the status field that the host always
        // writes as 1.
        assertEquals(2, track.currentListeners);
        assertEquals(1, track.uniqueListeners);
        assertEquals(2, track.peakListeners);
        assertEquals(StreamHost.MAX_LISTENERS, track.maxListeners);
        assertEquals(StreamHost.BITRATE, track.bitrate);
        assertEquals(1, track.status);
        assertEquals("Radio115009 - Silence, live", track.getSongTitle());
    }

    @Test
    public void statusPageThatCantBeReadIsPassedToTheListenerWithItsStatus() throws Exception {
        // NoStation is not one of the host's stations, so the host answers 404.
        String missing = "http://127.0.0.1:" + host.port() + "/NoStation/stream";
        int closedPort;
        // Binding port 0 and closing the socket leaves a port that nothing normally listens on, so
        // the connection is refused and no HTTP status exists.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/";
        new ShoutcastInfoTask(shoutcastListener).execute(missing);
        new ShoutcastInfoTask(shoutcastListener).execute(unreachable);
        shadowOf(getMainLooper()).idle();

        // Each failure reports the error string and then the empty track, giving four entries in
        // call order. -1 marks the connection that never got a status.
        assertEquals(missing + " 404", heard.get(0));
        assertSame(ResolvedTrack.empty(), heard.get(1));
        assertEquals(unreachable + " -1", heard.get(2));
        assertSame(ResolvedTrack.empty(), heard.get(3));
    }

    @Test
    public void assetTaskReadsTheTagsOfTheAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // The task must pass the same descriptor, offset 0 and length 100 to the retriever for
        // these tags to be found.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new AssetTrackInfoTask(tagListener).execute(asset);
        shadowOf(getMainLooper()).idle();

        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals("Artist", metadata.artist);
        assertEquals("Album", metadata.album);
        assertEquals("1999", metadata.year);
    }

    @Test
    public void remoteTaskReadsTheTagsOfTheFileOrGivesNull() {
        String track = station + "track1.mp3";
        String broken = station + "track2.mp3";
        DataSource source = DataSource.toDataSource(track, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "StreamHost");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio115009");
        // Reading track2 throws, and the remote task is expected to turn that into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        new RemoteInfoTask(tagListener).execute(track);
        new RemoteInfoTask(tagListener).execute(broken);
        shadowOf(getMainLooper()).idle();

        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals("StreamHost", metadata.artist);
        assertEquals("Radio115009", metadata.album);
        // No year tag was registered for track1, so year comes back null.
        assertNull(metadata.year);
        assertNull(heard.get(1));
    }
}
