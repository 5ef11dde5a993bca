/*
 * Exercises the Radio115009 screen as it is used: opened from the home screen, its playlist
 * expanded and reloaded, playback controlled, menu actions chosen and the cache synced. A
 * StationHarness started before each test supplies the stream host, the player and the cache
 * service, and is stopped after it. Services started by the screen don't run by themselves under
 * Robolectric, so tests call runStartedServices after clicks or lifecycle changes to let the
 * playlist manager and player act on the intents sent. Some tests stop the host mid-test, so that
 * what follows must come from the saved file or end in the screen reporting no playlist.
 */
package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamHost;

/**
 * The app as a person uses it: the home screen, then Radio115009 with its playlist manager,
 * player and cache services, against the stream host stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStationTest {
    /**
     * The uri of the track that plays on a fresh start, as the share text and the cache check
     * show.
     */
    private static final String STREAM = "http://localhost:8000/Radio115009/stream";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application, used to grant permissions and to read the services the screen
     * starts.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final StationHarness harness = new StationHarness();
    private StreamHost host;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void startServices() throws Exception {
        harness.start();
        // Kept as fields so tests can stop the host and inspect the player and cache directly.
        host = harness.host;
        player = harness.player;
        cache = harness.cache;
        // Registers one hour of duration and no preparation delay for the stream; without media
        // info the shadow player has nothing to prepare for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopHost() {
        harness.stop();
    }

    /** Runs what the screen started, as Android would: the playlist manager's work and the player's actions. */
    private void runStartedServices() {
        harness.runStartedServices(Radio115009_PlaylistManager.class);
    }

    /** Opens the station from the home screen and lets its playlist arrive. */
    private ActivityController<Radio115009> openStation() {
        return harness.open(Radio115009.class, Radio115009_PlaylistManager.class, "Radio 115009");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensTheStationAndUpGoesHome() {
        Radio115009 station = openStation().get();
        // The title shown is the station name from the home screen entry.
        assertEquals("Radio 115009", station.getTitle().toString());
        // Up, android.R.id.home, must start HomeActivity and finish the station.
        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void playlistIsExpandedFromTheStationsListThenLoadedFromItsFile() {
        ActivityController<Radio115009> first = openStation();
        RecyclerView rows = (RecyclerView) first.get().findViewById(R.id.recycler);
        // The host is up, so this first open fills the list by expanding the stations list into
        // four rows.
        assertEquals(4, rows.getAdapter().getItemCount());
        // Tearing the screen down and then running the started services lets the manager write the
        // playlist file.
        first.pause().stop().destroy();
        runStartedServices();
        assertTrue(context.getFileStreamPath("Radio115009_playlist.json").exists());

        // With the host gone nothing can be fetched, so the four rows of the second open show the
        // playlist came from the saved file.
        host.stop();
        Radio115009 second = openStation().get();
        rows = (RecyclerView) second.findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
    }

    @Test
    public void freshStartPlaysThenPauseResumeAndStop() {
        Radio115009 station = openStation().get();
        // Opening alone starts playback, with no click.
        assertTrue(player.isPlaying());
        assertEquals("Radio 115009 live", text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        // The click only sends an intent; the player acts on it when the started services run.
        station.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());

        station.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(player.isPlaying());

        station.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertTrue(player.isStopped());
        // After stop the elapsed time reads 0:00.
        assertEquals("0:00", text(station.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        ActivityController<Radio115009> first = openStation();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        // The repeat mode reaches the player's playlist at once, before anything is saved.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        first.pause().stop().destroy();
        runStartedServices();
        // Stopping and dropping the player's playlist means the modes seen after reopening can't
        // come from the old playlist object.
        player.stopPlayback();
        player.setPlaylist(null);

        openStation();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTheLiveStreamsShoutcastStatus() {
        Radio115009 station = openStation().get();
        // Calls the context-menu handler directly with a hand-built item, as choosing track info
        // from a row's menu would.
        station.onContextItemSelected(new RoboMenu().add(6, 0, 0, "info"));
        // Idles the main looper so posted work runs before the dialog is read.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        // The expected text is the host's status for the live stream, one field per line.
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 100\nBitrate: 32 kbit/s", status);
        assertEquals("Radio 115009 live\n\nRadio115009 - Silence, live", text(dialog.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void shareSendsTheTrackThatIsPlaying() {
        Radio115009 station = openStation().get();
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the playing title followed by its uri.
        assertEquals("Listening to Radio 115009 live " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForStorageRefusesTheLiveStreamAndSetsADownloadableTrack() {
        // External storage is reported mounted for the ringtone path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio115009 station = openStation().get();
        station.onContextItemSelected(new RoboMenu().add(1, 0, 0, "ringtone"));
        // Without the storage permission, the screen asks for it with request code 1.
        assertEquals(1, shadowOf(station).getLastRequestedPermission().requestCode);
        // Answering that request as granted carries on with the chosen track, and the live stream
        // is refused with a toast.
        station.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // Once the permission is already held, the request goes straight to SetRingtoneService
        // with the track and TYPE_ALARM as extras.
        application.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        station.onContextItemSelected(new RoboMenu().add(3, 2, 0, "alarm"));
        Intent set = application.getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem track = set.getParcelableExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM");
        assertEquals("http://localhost:8000/Radio115009/track1.mp3", track.uri);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void theScreenTellsWhenThereIsNoPlaylistOrCurrentTrack() {
        // The host is gone before the first open and no saved playlist exists, so the screen gets
        // none.
        host.stop();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf((ListView) home.findViewById(R.id.stations)).performItemClick(0);
        // Built from the intent the home list click started, and without runStartedServices, so no
        // playlist ever arrives.
        Radio115009 station = Robolectric.buildActivity(Radio115009.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Share without a playlist ends in the "No playlist" toast.
        station.onContextItemSelected(new RoboMenu().add(4, 0, 0, "share"));
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        shadowOf(station).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSyncMarksThePlayingStreamAndForgetsADownloadWhoseFileIsGone() {
        ActivityController<Radio115009> station = openStation();
        String track = "http://localhost:8000/Radio115009/track1.mp3";
        // Marks a track downloaded with no file behind it; the stop and restart below make the
        // screen sync with the cache.
        cache.setItemStatus(track, CacheItem.CacheState.DOWNLOADED);
        station.pause().stop().start().resume();
        shadowOf(getMainLooper()).idle();
        // The missing file turns the entry back to NONE, while the playing stream is marked
        // STREAMING.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(track).state);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(STREAM).state);
    }
}
