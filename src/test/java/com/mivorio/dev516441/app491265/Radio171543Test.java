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
 * Radio171543 as a person uses it ({@link StationHarness#useStation}); a file's track info shows
 * its tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio171543Test {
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
    public void radio171543() {
        Activity screen = harness.useStation(Radio171543.class, Radio171543_PlaylistManager.class, "Radio 171543", 4);
        String file = "http://localhost:8000/Radio171543/track1.mp3";
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "StreamHost");
        // Robolectric prepares a managed dialog only when it creates it, so the stream's goes first.
        screen.removeDialog(2);
        screen.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("StreamHost", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
