/*
 * Exercises the player service while it is bound. The test sends it the play, pause, next,
 * previous and stop intents by calling onStartCommand directly and records every state it
 * broadcasts. ShadowMediaPlayer is given media info for the three test URIs so that preparing them
 * succeeds. After each call the main looper is idled so queued player callbacks run before the
 * asserts. A playlist is either set on the service or handed over through onPlaylistLoaded after
 * the service has started the manager's load intent.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player, bound and driven with the intents that the stations and the notification send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev516441.app491265.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void bind() {
        for (String uri : new String[]{"http://localhost/a", "http://localhost/b", "http://localhost/c"}) {
            // Each URI gets a 1000 ms duration and a preparation delay of 0; ShadowMediaPlayer
            // needs such info for any data source it is given.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver stays registered for the whole test, so states is the full history
                // in order.
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED"));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(context, AudioService.class))).serviceRef.get();
    }

    private static Playlist threeTracks(String id) {
        // Tracks a and b have type "remote" and c has "stream"; every description is empty.
        return new Playlist.PlaylistBuilder(id, id).addTracks(
                new String[]{"http://localhost/a", "http://localhost/b", "http://localhost/c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"remote", "remote", "stream"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index puts no track index extra on the intent.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Called directly rather than through startService, with start id 1 every time.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() {
        service.setPlaylist(threeTracks("station"));
        send(service.getPlayAction(), 0);
        // Playing index 0 broadcasts Preparing then Playing, and the first track's title becomes
        // the now-playing text.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("A", service.getNowPlayingText());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Play on the paused track returns it to Playing with the index still 0.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        send(service.getNextAction(), -1);
        // Two steps from index 0 reach track c, the only one of type "stream".
        send(service.getNextAction(), -1);
        assertEquals("Playing", lastState());
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals("B", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        // Once stopped, the position is reported as -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void atTheEndOfTheListRepeatAndShuffleDecide() {
        Playlist playlist = threeTracks("station");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Each 1000 ms idle runs the current 1000 ms track to its end; with repeat all and shuffle
        // on, playback is still going after three of them.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals("Playing", lastState());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 2 is the last track, so with repeat off and sequential order its end stops
        // playback and the index stays at 2.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void actionsOnAnEmptyPlaylistPlayNothing() {
        // Next is sent before any playlist is set; through that and the play on an empty list,
        // only one state, Stopped, is broadcast.
        send(service.getNextAction(), -1);
        service.setPlaylist(new Playlist.PlaylistBuilder("empty", null).build());
        send(service.getPlayAction(), 0);
        assertEquals("[Stopped]", states.toString());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void trackWaitingForItsPlaylistPlaysOnceTheManagerLoadsIt() {
        Intent load = new Intent(context, Radio115009_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "station");
        // The pending intent points at the playlist manager; the service starts it, as the
        // started-service check below shows, to get the playlist the play waits for.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Playlist loaded = threeTracks("station");
        // Handing over the loaded list lets the waiting play of index 1 go ahead, so track B plays
        // from that very list object.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("B", service.getNowPlayingText());
        assertEquals("Playing", lastState());
    }
}
