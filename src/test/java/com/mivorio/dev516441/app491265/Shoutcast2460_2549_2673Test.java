package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * Shoutcast stations 1581862460, 1581862549 and 1581862673 as a person uses each: opened from the
 * home screen, their list played, shuffle and repeat kept across a restart, the cache marking the
 * stream that plays, the live stream's track info, and a file set as the alarm sound.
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
        harness.host.stop();
    }

    private <A extends Activity> A useStation(Class<A> station, Class<? extends IntentService> manager, String title) {
        String stream = "http://localhost:8000/" + station.getSimpleName() + "/stream";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ActivityController<A> first = harness.open(station, manager, title);
        A screen = first.get();
        assertEquals(title, screen.getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(harness.player.isPlaying());
        assertEquals(title + " live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        first.pause().stop().destroy();
        harness.runStartedServices(manager);
        harness.player.stopPlayback();
        harness.player.setPlaylist(null);
        ActivityController<A> second = harness.open(station, manager, title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.player.getPlaylist().repeatMode);
        second.pause().stop().start().resume();
        shadowOf(getMainLooper()).idle();
        harness.runStartedServices(manager);
        assertEquals(CacheItem.CacheState.STREAMING, harness.cache.getItem(stream).state);

        screen = second.get();
        screen.onContextItemSelected(new RoboMenu().add(6, 0, 0, "info"));
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online\n"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(new RoboMenu().add(3, 2, 0, "alarm"));
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem track = set.getParcelableExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM");
        assertEquals("http://localhost:8000/" + station.getSimpleName() + "/track1.mp3", track.uri);
        return screen;
    }

    @Test
    public void shoutcast1581862460() {
        useStation(Shoutcastradio_1581862460_a3700520d0.class, Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class, "Shoutcast 1581862460");
    }

    @Test
    public void shoutcast1581862549() {
        useStation(Shoutcastradio_1581862549_2083248e76.class, Shoutcastradio_1581862549_2083248e76_PlaylistManager.class, "Shoutcast 1581862549");
    }

    /** This station also shows a file's title tag above the track's title. */
    @Test
    public void shoutcast1581862673() {
        Activity screen = useStation(Shoutcastradio_1581862673_d6d1acec0d.class, Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class, "Shoutcast 1581862673");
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
