/*
 * Checks Playlist's stepping rules under each repeat and shuffle mode, and how items and playlists
 * are judged the same, on a three-track list built in memory. Each test builds its own list, so
 * modes changed in one don't carry into another.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules of play order and item sameness that the stations and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two remote files and one asset; the asset at index 2 lets sameness by kind be checked
     * against a remote item with the same uri.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("id", "folder").addTracks(
                new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"remote", "remote", "asset"}).build();
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, next at track end returns false and the index stays
        // at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when a track ends, yet a MANUAL next at the end still fails.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index -1 so the first next picks a track; the loop stops when next returns false, and
        // add fails on any index played twice.
        playlist.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void itemsAreTheSameByUriAndKind() {
        Playlist playlist = threeTracks();
        AudioItem renamed = new AudioItem("b.wav", "Other title", "", AudioItem.TrackType.REMOTE_FILE);
        // The same uri and type count as the same item even with another title.
        assertTrue(AudioItem.areSame(playlist.getItem(1), renamed));
        assertEquals(1, playlist.indexOf(renamed));
        // c.wav is an asset in the playlist, so a REMOTE_FILE with that uri isn't the same item.
        assertFalse(new AudioItem("c.wav", "C", "", AudioItem.TrackType.REMOTE_FILE).isSameItem(playlist.getItem(2)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // The same id with another folder and no tracks still matches.
        assertTrue(playlist.matches(new Playlist.PlaylistBuilder("id", "other").build()));
        assertFalse(playlist.matches(null));
    }
}
