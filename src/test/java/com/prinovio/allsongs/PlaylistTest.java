/*
 * Checks how an automatic playlist of numbered tracks moves its current index under shuffle and
 * the repeat modes, that a JSON round trip keeps the shuffled order, and how two playlists are
 * compared. Each test builds fresh playlists through the helper, so the tests share no state.
 */
package com.prinovio.allsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules by which a playlist moves between its tracks, and how playlists compare.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Track i gets the key "track<i>.wav" and the title "Track <i>". The path "Folder/list" is
     * what makes getFolder return "Folder".
     */
    private static Playlist playlist(final String owner, final int size) {
        final Playlist playlist = new Playlist("Folder/list", owner, PlaylistSource.AUTOMATIC);
        for (int i = 0; i < size; i++) {
            playlist.addItem(new AudioItem("track" + i + ".wav", "Track " + i, "", StreamType.STREAM));
        }
        return playlist;
    }

    @Test
    public void advanceFollowsTheShuffledOrderAndTheRepeatMode() throws Exception {
        final Playlist playlist = playlist("Owner", 5);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        // The copy is taken before the walk, so it keeps the starting state. One manual advance on
        // it later gives the index the ALL_TRACKS wrap must reach.
        final Playlist copy = Playlist.fromJson(playlist.toJson());
        assertTrue(copy.hasSameOrder(playlist));
        final Set<Integer> visited = new HashSet<>();
        // The starting index is never recorded, so five distinct indices mean that advance itself
        // reached every track. Without a repeat mode, advance returns false after the last track
        // of the shuffled order, which ends the loop.
        while (playlist.advance(AdvanceReason.TRACK_ENDED)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        final int last = playlist.getCurrentIndex();

        playlist.setCurrentIndex(last);
        // ONE_TRACK replays the same index when a track ends, but a manual advance from the last
        // track still returns false.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(last, playlist.getCurrentIndex());
        assertFalse(playlist.advance(AdvanceReason.MANUAL));

        // ALL_TRACKS wraps from the last track back to the start of the shuffled order, and
        // previous returns across the wrap to the last track.
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        copy.advance(AdvanceReason.MANUAL);
        assertEquals(copy.getCurrentIndex(), playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessAllTracksRepeat() {
        final Playlist playlist = playlist("Owner", 3);
        playlist.setCurrentIndex(0);
        // At index 0 without a repeat mode, previous refuses and leaves the index unchanged. With
        // ALL_TRACKS it wraps to the last index: 3 tracks give index 2.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Folder", playlist.getFolder());
        assertEquals("track2.wav", playlist.getKey(2));
        // An index past the end (3 of 3 tracks) gives an empty key, not an exception.
        assertEquals("", playlist.getKey(3));
    }

    @Test
    public void playlistsCompareByOwnerAndTracks() {
        final Playlist playlist = playlist("Owner", 3);
        // isSamePlaylist looks at the owner and not the length, so 3 tracks against 2 still count
        // as the same. matches also needs the same tracks.
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.isSamePlaylist(playlist("Other", 3)));
        assertTrue(playlist.isSamePlaylist(playlist("Owner", 2)));
        assertFalse(playlist.matches(playlist("Owner", 2)));
        assertTrue(playlist.matches(playlist("Owner", 3)));
        // indexOf finds an item by its key: a different title still finds index 1.
        assertEquals(1, playlist.indexOf(new AudioItem("track1.wav", "Other title", "", StreamType.STREAM)));
        assertEquals(-1, playlist.indexOf("missing.wav"));
    }
}
