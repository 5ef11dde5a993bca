/*
 * Drives Radio115009_PlaylistManager one intent at a time and checks the local broadcasts it
 * answers with. A receiver registered before each test records every broadcast in arrival order,
 * so a test reads its outcome from the last entry or from a fixed index. The run helper builds the
 * intent service, hands it one intent, then drains the main looper so queued broadcasts are
 * delivered before any assertion. The current playlist is set and read through static methods, so
 * each test clears it afterwards and none inherits another's playlist.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StreamHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Radio115009_PlaylistManager's jobs, started with the intents that Radio115009 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name such as FILENAME or STATUS, and the manager's
     * broadcasts carry STATUS under the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev516441.app491265.PlaylistManager.extra.";
    /**
     * One file name for both SAVE and LOAD, so a playlist saved earlier in a test can be read back
     * later in it.
     */
    private static final String FILE = "Radio115009_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as broadcasts arrive, and indexed by arrival: in the load test,
     * index 1 is the answer to the second LOAD.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for each of the five outcome actions, each built as prefix + "broadcast." +
        // name, which is why lastAction can recover the name from the text after the last dot.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Radio115009_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void forget() {
        // The playlist lives in static state, so clearing it keeps the next test from starting
        // with this one's playlist.
        Radio115009_PlaylistManager.setCurrentPlaylist(null);
    }

    private void run(Intent intent) {
        // handleIntent runs the job on the test thread, while LocalBroadcastManager delivers
        // through the main looper, so the looper must be idled before broadcasts reaches its
        // receiver.
        Robolectric.buildIntentService(Radio115009_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // An explicit intent to the manager class whose action is prefix + "action." + name, e.g.
        // name LOAD gives a prefix ending in action.LOAD.
        return new Intent(Radio115009_PlaylistManager.getActionPrefix() + "action." + name, null,
                context, Radio115009_PlaylistManager.class);
    }

    /**
     * maxAge is the LOAD freshness limit in milliseconds: 86400000 (one day) accepts a file saved
     * moments before, 10 rejects one saved 20 ms earlier as STALE.
     */
    private Intent load(long maxAge) {
        Intent intent = action("LOAD");
        intent.putExtra(PREFIX + "FILENAME", FILE);
        intent.putExtra(PREFIX + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private String lastAction() {
        // Takes the last broadcast's action and keeps what follows the last dot, e.g. an action
        // ending in broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED; with no broadcast yet, get(-1)
        // throws.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Two tracks, one of type "stream" and one "remote", so a round trip can be checked for
     * keeping each type.
     */
    private static Playlist stations() {
        return new Playlist.PlaylistBuilder("Radio115009", "Radio115009/radio_playlist_0").addTracks(
                new String[]{"http://localhost/live", "http://localhost/show.wav"},
                new String[]{"Live", "Show"}, new String[]{"", ""}, new String[]{"stream", "remote"}).build();
    }

    private Intent expand() {
        // EXPAND works on the current playlist, so one built from the context is installed before
        // the intent is made.
        Radio115009_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        Intent intent = action("EXPAND");
        // Resource ids of the four parallel arrays the expansion reads; SAVE_AFTER_EXPANDING makes
        // the manager also write FILE, giving a second broadcast after PLAYLIST_EXPANDED.
        intent.putExtra(PREFIX + "FILES_RES_ID", R.array.Radio115009_track_files);
        intent.putExtra(PREFIX + "TITLES_RES_ID", R.array.Radio115009_track_titles);
        intent.putExtra(PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio115009_track_descriptions);
        intent.putExtra(PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio115009_track_types);
        intent.putExtra(PREFIX + "FILENAME", FILE);
        intent.putExtra(PREFIX + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void savedPlaylistLoadsBackWhileFresh() {
        Playlist saved = stations();
        // The current index is saved too; it is checked after loading through the current item's
        // title, "Show".
        saved.setCurrentIndex(1);
        Radio115009_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = action("SAVE");
        save.putExtra(PREFIX + "FILENAME", FILE);
        run(save);
        assertEquals("PLAYLIST_SAVED", lastAction());
        // Cleared so that what is asserted next can only have come from the LOAD.
        Radio115009_PlaylistManager.setCurrentPlaylist(null);

        run(load(86400000L));
        assertEquals("PLAYLIST_LOADED", lastAction());
        Playlist loaded = Radio115009_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(2, loaded.size());
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertEquals("Show", loaded.getCurrentItem().title);
        // Once the job has finished, the loading flag must be back down.
        assertFalse(Radio115009_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void staleMissingAndDamagedFilesAreNotLoaded() throws Exception {
        // No file exists yet, so the first broadcast carries status NOT_FOUND.
        run(load(0L));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(PREFIX + "STATUS"));

        new Playlist.PlaylistLoader(stations()).save(context, FILE);
        // The saved file is now at least 20 ms old, older than the 10 ms limit the next LOAD
        // gives.
        Thread.sleep(20);
        run(load(10L));
        assertEquals("STALE", broadcasts.get(1).getStringExtra(PREFIX + "STATUS"));

        // Replaces the file with text that isn't valid JSON, which must give ERROR_LOADING, unlike
        // the missing and stale cases above.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        run(load(0L));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(PREFIX + "STATUS"));
        assertFalse(Radio115009_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void expandFetchesTheStationsListAndSavesIt() throws Exception {
        // Port 8000 matches the localhost:8000 URIs asserted after the expansion.
        StreamHost host = new StreamHost(8000);
        host.start();
        try {
            run(expand());
        } finally {
            // Stopped in finally so a failing expansion doesn't leave the port held for later
            // tests.
            host.stop();
        }
        // The first broadcast is the expansion itself; the last is the save that
        // SAVE_AFTER_EXPANDING requested.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(broadcasts.get(0).getAction().lastIndexOf('.') + 1));
        assertEquals("PLAYLIST_SAVED", lastAction());
        Playlist expanded = Radio115009_PlaylistManager.getCurrentPlaylist();
        // Four items from the resource arrays: item 0 the live stream, item 1 another live stream,
        // item 2 track1.mp3, item 3 a downloadable file.
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8000/Radio115009/stream", expanded.getUri(0));
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertEquals("http://localhost:8000/Radio115009/track1.mp3", expanded.getUri(2));
        assertTrue(expanded.getItem(3).isDownloadable());
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsTheExpansion() {
        Intent expand = expand();
        // Built without an intent, so CANCEL can reach the service before any job is handled.
        Radio115009_PlaylistManager manager = Robolectric.buildIntentService(Radio115009_PlaylistManager.class).create().get();
        // CANCEL comes in through onStartCommand, the path new starts take, so it is seen before
        // onHandleIntent handles the expansion.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, ERROR with CANCELLED_EXPANDING, so neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED was sent.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PREFIX + "STATUS"));
        // The playlist that expand() installed is left in place by the cancelled job.
        assertNotNull(Radio115009_PlaylistManager.getCurrentPlaylist());
    }
}
