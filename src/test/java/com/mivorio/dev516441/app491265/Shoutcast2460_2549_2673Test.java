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
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Shoutcast stations 1581862460, 1581862549 and 1581862673 as a person uses each
 * ({@link StationHarness#useStation}).
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcast2460_2549_2673Test {
    private final StationHarness harness = new StationHarness();

    @Before
    public void startServices() throws Exception {
        harness.start();
    }

    @After
    public void stopHost() {
        harness.stop();
    }

    @Test
    public void shoutcast1581862460() {
        harness.useStation(Shoutcastradio_1581862460_a3700520d0.class, Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class, "Shoutcast 1581862460", 4);
    }

    @Test
    public void shoutcast1581862549() {
        harness.useStation(Shoutcastradio_1581862549_2083248e76.class, Shoutcastradio_1581862549_2083248e76_PlaylistManager.class, "Shoutcast 1581862549", 4);
    }

    /** This station also shows a file's title tag above the track's title. */
    @Test
    public void shoutcast1581862673() {
        Activity screen = harness.useStation(Shoutcastradio_1581862673_d6d1acec0d.class, Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class, "Shoutcast 1581862673", 4);
        String file = "http://localhost:8000/Shoutcastradio_1581862673_d6d1acec0d/track1.mp3";
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "StreamHost");
        // Robolectric prepares a managed dialog only when it creates it, so the stream's goes first.
        screen.removeDialog(2);
        screen.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Silence\n\nTrack 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("StreamHost", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
