/*
 * Runs each listed station through StationHarness.useStation, which opens it from the home screen
 * against the local stream host and checks its rows, playback, modes, cache, live info and alarm
 * file. For some stations the test then tags the first file and reads the file-info dialog. Each
 * test gets a fresh harness, started before and stopped after, so neither the host nor the cache
 * service outlives one test.
 */
package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Every station as a person uses it ({@link StationHarness#useStation}); where a station shows a
 * file's tags in its track info, what it shows of them. Radio115009 goes further in
 * {@link RadioStationTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness, host and
     * services.
     */
    private final StationHarness harness = new StationHarness();

    @Before
    public void startServices() throws Exception {
        // This binds the host to port 8000, the port in the URLs the tests build. If that port is
        // taken, start throws and the test fails before any screen opens.
        harness.start();
    }

    @After
    public void stopHost() {
        // Without this, the next test's host could not bind port 8000.
        harness.stop();
    }

    /** Tags the station's first file and opens its track info from the row's menu. */
    private static Dialog fileInfo(Activity screen) {
        // The URL has the same form as the host's /<station>/track1.mp3 and as the alarm file that
        // useStation checks.
        String file = "http://localhost:8000/" + screen.getClass().getSimpleName() + "/track1.mp3";
        // The source is registered with an empty header map, so its key is the plain URL, and the
        // shadow retriever returns these tags when given that URL.
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "StreamHost");
        // Robolectric prepares a managed dialog only when it creates it, so the stream's goes first.
        screen.removeDialog(2);
        // This selects the info context item directly, without a long press. Idling lets work
        // posted to the main looper finish before the dialog is read.
        screen.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        shadowOf(getMainLooper()).idle();
        // The latest dialog is the one just created, because removeDialog dropped the one that
        // useStation left.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // A view id that the dialog lacks gives null here and a NullPointerException on getText.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoWithNothingToLookUpShowsAToast() {
        // This only opens the screen, so no info has been requested before the dialog is shown.
        Radio115024 screen = harness.open(Radio115024.class, Radio115024_PlaylistManager.class, "Radio 115024").get();
        screen.showDialog(3);
        shadowOf(getMainLooper()).idle();
        // getTextOfLatestToast is null when no toast was shown, and the assertion then fails.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio115024() {
        // Stations without a file-info check get only useStation's checks, with four rows expected
        // in the list.
        harness.useStation(Radio115024.class, Radio115024_PlaylistManager.class, "Radio 115024", 4);
    }

    @Test
    public void radio115025() {
        harness.useStation(Radio115025.class, Radio115025_PlaylistManager.class, "Radio 115025", 4);
    }

    @Test
    public void radio115030() {
        harness.useStation(Radio115030.class, Radio115030_PlaylistManager.class, "Radio 115030", 4);
    }

    @Test
    public void radio115035() {
        // fileInfo works on the screen that useStation returns, the one reopened after the
        // restart.
        Dialog info = fileInfo(harness.useStation(Radio115035.class, Radio115035_PlaylistManager.class, "Radio 115035", 4));
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("StreamHost", text(info, R.id.artist_text));
    }

    @Test
    public void radio115066() {
        Dialog info = fileInfo(harness.useStation(Radio115066.class, Radio115066_PlaylistManager.class, "Radio 115066", 4));
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("StreamHost", text(info, R.id.artist_text));
    }

    @Test
    public void radio171543() {
        Dialog info = fileInfo(harness.useStation(Radio171543.class, Radio171543_PlaylistManager.class, "Radio 171543", 4));
        // This station shows Track 1, the name that the host's ID3 tag and playlist give the file,
        // rather than the Silence title registered in fileInfo.
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("StreamHost", text(info, R.id.artist_text));
    }

    @Test
    public void radio258856() {
        Dialog info = fileInfo(harness.useStation(Radio258856.class, Radio258856_PlaylistManager.class, "Radio 258856", 4));
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("StreamHost", text(info, R.id.artist_text));
    }

    @Test
    public void radio258859() {
        harness.useStation(Radio258859.class, Radio258859_PlaylistManager.class, "Radio 258859", 4);
    }

    @Test
    public void shoutcast1581862129() {
        harness.useStation(Shoutcastradio_1581862129_65878d1bbe.class, Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.class, "Shoutcast 1581862129", 4);
    }

    @Test
    public void shoutcast1581862193() {
        harness.useStation(Shoutcastradio_1581862193_bec14c72c6.class, Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.class, "Shoutcast 1581862193", 4);
    }

    @Test
    public void shoutcast1581862251() {
        harness.useStation(Shoutcastradio_1581862251_25370cc99f.class, Shoutcastradio_1581862251_25370cc99f_PlaylistManager.class, "Shoutcast 1581862251", 4);
    }

    @Test
    public void shoutcast1581862371() {
        Dialog info = fileInfo(harness.useStation(Shoutcastradio_1581862371_d382bbe477.class, Shoutcastradio_1581862371_d382bbe477_PlaylistManager.class, "Shoutcast 1581862371", 4));
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("StreamHost", text(info, R.id.artist_text));
    }

    @Test
    public void shoutcast1581862460() {
        harness.useStation(Shoutcastradio_1581862460_a3700520d0.class, Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class, "Shoutcast 1581862460", 4);
    }

    @Test
    public void shoutcast1581862549() {
        harness.useStation(Shoutcastradio_1581862549_2083248e76.class, Shoutcastradio_1581862549_2083248e76_PlaylistManager.class, "Shoutcast 1581862549", 4);
    }

    @Test
    public void shoutcast1581862673() {
        Dialog info = fileInfo(harness.useStation(Shoutcastradio_1581862673_d6d1acec0d.class, Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class, "Shoutcast 1581862673", 4));
        // Here the expected text joins the registered title and the file's Track 1 name, with a
        // blank line between them.
        assertEquals("Silence\n\nTrack 1", text(info, R.id.title_text));
        assertEquals("StreamHost", text(info, R.id.artist_text));
    }

    @Test
    public void shoutcast1581863098() {
        harness.useStation(Shoutcastradio_1581863098_303f9fe121.class, Shoutcastradio_1581863098_303f9fe121_PlaylistManager.class, "Shoutcast 1581863098", 4);
    }

    @Test
    public void shoutcast1581863147() {
        harness.useStation(Shoutcastradio_1581863147_cfbec9b82b.class, Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.class, "Shoutcast 1581863147", 4);
    }
}
