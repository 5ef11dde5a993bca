/*
 * Opens the Shoutcastradio_1581862970_0a3d49ad30 station and reads its track info three ways: for
 * the live stream with the host up, for a file whose tags are registered, and for dialog 3 shown
 * directly, which only gives a toast. Each dialog's text is read from the latest dialog after the
 * main looper idles, and dialog 2 is removed between uses so it is built again for the next row.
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The station whose activity is written around its track-info parts ($15 to $18): a row's info
 * through each of them, against the stream host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1581862970_0a3d49ad30Test {
    /**
     * Base of the station's uris; "stream" and "track1.mp3" are appended to it.
     */
    private static final String STATION = "http://localhost:8000/Shoutcastradio_1581862970_0a3d49ad30/";

    private final StationHarness harness = new StationHarness();

    @Before
    public void startServices() throws Exception {
        harness.start();
        // One hour of media info for the live stream with no preparation delay, so the player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopHost() {
        harness.stop();
    }

    private static String text(int id) {
        // Reads a view's text from the dialog shown last.
        return ((TextView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStreamsStatusTheFilesTagsOrAToast() {
        Shoutcastradio_1581862970_0a3d49ad30 station =
                Robolectric.buildActivity(Shoutcastradio_1581862970_0a3d49ad30.class).setup().get();
        // Runs the playlist manager's started work so the rows exist.
        harness.runStartedServices(Shoutcastradio_1581862970_0a3d49ad30_PlaylistManager.class);

        station.onContextItemSelected(new RoboMenu().add(6, 0, 0, "info"));
        shadowOf(getMainLooper()).idle();
        // The stream's title, a blank line, then the station and the track text the host reports.
        assertEquals("Shoutcast 1581862970 live\n\nShoutcastradio_1581862970_0a3d49ad30 - Silence, live", text(R.id.title_text));

        // Robolectric prepares a managed dialog only when it creates it
        station.removeDialog(2);
        // Keyed by uri with an empty header map, the same form used for the other station's file.
        DataSource file = DataSource.toDataSource(STATION + "track1.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "StreamHost");
        station.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        shadowOf(getMainLooper()).idle();
        assertEquals("StreamHost", text(R.id.artist_text));
        // A file shows no status line.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Dialog 3 shown straight from the test, with no context item chosen first; what is
        // checked is the toast, not a dialog.
        station.showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
