package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import stubs.StreamHost;

/**
 * What a station screen runs against in the tests: the stream host stand-in on port 8000, the
 * player and cache services bound as Android would bind them, and the home screen to open it from.
 */
class StationHarness {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    StreamHost host;
    AudioService player;
    AudioCacheService cache;

    void start() throws IOException {
        // The port is fixed because useStation builds its stream URLs on localhost:8000. A second
        // host on that port, or one left running, makes the constructor fail.
        host = new StreamHost(8000);
        host.start();
        // AsyncTask background work runs inline at execute(); its results still wait for the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each service is created once per harness, so its state outlasts the screens opened
        // against it. useStation relies on this when it reopens a station.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind with this action and component gets the player's binder.
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, context, AudioService.class),
                new ComponentName(context, AudioService.class), player.onBind(null));
        application.setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
    }

    /** Stops the host and the cache service, whose receivers would outlive the test in the app's LocalBroadcastManager. */
    void stop() {
        host.stop();
        cache.onDestroy();
    }

    /** Runs what the screen started, as Android would: the playlist manager's work and the player's actions. */
    void runStartedServices(Class<? extends IntentService> manager) {
        Intent intent;
        // Idling after each intent can start more services, so the loop runs until the queue is
        // empty.
        while ((intent = application.getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(manager.getName())) {
                // The manager's work runs synchronously here, on the test thread, rather than on
                // an IntentService worker.
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                // Every command gets flags 0 and start id 1; the start id is never advanced.
                player.onStartCommand(intent, 0, 1);
            }
            // Lets results the service posted reach the screen before the next intent is handled.
            // Intents for any other service are taken off the queue and dropped.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the station that the home screen lists under the title and lets its playlist arrive. */
    <A extends Activity> ActivityController<A> open(Class<A> station, Class<? extends IntentService> manager, String title) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView stations = (ListView) home.findViewById(R.id.stations);
        ListAdapter titles = stations.getAdapter();
        int position = 0;
        // A title that is not listed runs the position past the end of the list instead of opening
        // some other station.
        while (!title.equals(titles.getItem(position))) {
            position++;
        }
        shadowOf(stations).performItemClick(position);
        // Built from the intent the click started, so the station screen gets that intent's
        // extras.
        ActivityController<A> screen = Robolectric.buildActivity(station, shadowOf(home).getNextStartedActivity()).setup();
        runStartedServices(manager);
        return screen;
    }

    /**
     * Uses a station as a person would: opened from the home screen, its list of the given size played,
     * shuffle and repeat kept across a restart, the cache marking the stream that plays, the live
     * stream's track info, and a file set as the alarm sound. Returns the screen.
     */
    <A extends Activity> A useStation(Class<A> station, Class<? extends IntentService> manager, String title, int rows) {
        String stream = "http://localhost:8000/" + station.getSimpleName() + "/stream";
        // The shadow player needs media info for a data source before it will play it. Here that
        // is an hour (3,600,000 ms) with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ActivityController<A> first = open(station, manager, title);
        A screen = first.get();
        assertEquals(title, screen.getTitle().toString());
        assertEquals(rows, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(player.isPlaying());
        assertEquals(title + " live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The modes are set before the first screen is destroyed. The second opening can then only
        // get them from what was kept, not from the live playlist.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        first.pause().stop().destroy();
        runStartedServices(manager);
        // With playback stopped and no playlist in the player, the second opening has to rebuild
        // the playlist, and the modes checked below come back with it.
        player.stopPlayback();
        player.setPlaylist(null);
        ActivityController<A> second = open(station, manager, title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        second.pause().stop().start().resume();
        shadowOf(getMainLooper()).idle();
        runStartedServices(manager);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(stream).state);

        screen = second.get();
        // RoboMenu.add takes group, item id, order and title. The item reaches the screen as if
        // chosen from a context menu, with no row long-pressed.
        screen.onContextItemSelected(new RoboMenu().add(6, 0, 0, "info"));
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // "Online" follows from the host's status page, whose status field is always 1.
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online\n"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(new RoboMenu().add(3, 2, 0, "alarm"));
        // Read straight from the queue, because runStartedServices would drop this intent.
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem track = set.getParcelableExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM");
        // The item chosen is the first file, track1.mp3, which the host's playlist lists right
        // after the stream.
        assertEquals("http://localhost:8000/" + station.getSimpleName() + "/track1.mp3", track.uri);
        return screen;
    }
}
