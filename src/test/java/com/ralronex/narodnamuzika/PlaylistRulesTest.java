/*
 * Builds a three-track asset playlist and moves through it with advance and previous under each
 * repeat mode, checking the index after each move, then takes repeated shuffled moves, and checks
 * TimeFormatter on edge values.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where a playlist goes next under repeat and shuffle, and how the elapsed time reads. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Titles and descriptions are null; each of the three files is an asset.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("S/list", "S")
                .expand(new String[] {"a.mp3", "b.mp3", "c.mp3"}, null, null, new String[] {"asset", "asset", "asset"})
                .build();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist p = threeTracks();
        p.setCurrentIndex(2);
        // Without repeat, a track ending on the last index returns false and stays there, while a
        // manual advance wraps to 0.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK keeps index 0 when a track ends, yet a manual advance still moves on to 1.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps back to the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist p = threeTracks();
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // Shuffle is random, so twenty moves are taken; each must land on a valid index other than
        // the one before.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
    }

    @Test
    public void formatsElapsedTime() {
        // -1 reads "0:00"; 61999 ms is cut to 61 seconds, "1:01"; 3605000 ms is one hour and five
        // seconds, "1:00:05".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
