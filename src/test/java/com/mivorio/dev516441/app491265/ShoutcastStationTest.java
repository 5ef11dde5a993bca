/*
 * Checks the track info dialog of the Shoutcastradio_1581862066_5691b29c56 station, first for a
 * downloadable file and then for the live stream after its host is stopped. The screen is set up,
 * then its playlist manager's started work runs through StationHarness so the rows exist before
 * any context item is chosen. In both cases the status view is expected hidden, and the stream
 * whose status page failed is remembered in lastBadHtml.
 */
package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Shoutcastradio_1581862066_5691b29c56, whose screen is written around its track info parts
 * ($15..$18), against the stream host stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastStationTest {
    /**
     * Live stream uri; replacing "stream" with "track1.mp3" gives the file whose tags are
     * registered below.
     */
    private static final String STREAM = "http://localhost:8000/Shoutcastradio_1581862066_5691b29c56/stream";

    private final StationHarness harness = new StationHarness();

    @Before
    public void startServices() throws Exception {
        harness.start();
    }

    @After
    public void stopHost() {
        harness.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAFilesTagsThenTheStreamWithoutStatusOnceItsHostIsGone() {
        Shoutcastradio_1581862066_5691b29c56 station =
                Robolectric.buildActivity(Shoutcastradio_1581862066_5691b29c56.class).setup().get();
        harness.runStartedServices(Shoutcastradio_1581862066_5691b29c56_PlaylistManager.class);
        // Registers an artist tag for track1.mp3, keyed with an empty header map, so the dialog
        // shows it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(STREAM.replace("stream", "track1.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "StreamHost");

        station.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        shadowOf(getMainLooper()).idle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("StreamHost", text(info, R.id.artist_text));
        // A file has no status, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        harness.host.stop();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog
        station.removeDialog(2);
        // Info for the live stream row now that its host is stopped.
        station.onContextItemSelected(new RoboMenu().add(6, 0, 0, "info"));
        shadowOf(getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Shoutcast 1581862066 live", text(info, R.id.title_text));
        // The stream's status page can't be read, so the status view stays hidden and only the
        // title is shown.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // the stream whose status page couldn't be read isn't asked again
        assertEquals(STREAM, station.lastBadHtml);
    }
}
