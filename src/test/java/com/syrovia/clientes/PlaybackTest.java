/*
 * Tests the playback helpers without Android: PlaybackOrder's queue arithmetic, NextTrackBuffer's
 * hand-over of one prepared player, and when PlaybackStartup authorizes. KEY maps each item to its
 * first letter, so "a1" and "a9" count as the same song.
 */
package com.syrovia.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class PlaybackTest {
    private static final Function<String, String> KEY = item -> item.substring(0, 1);

    @Test
    public void playbackOrderMovesAndComparesQueues() {
        // The item at the index moves to the front and the rest keep their order. Index 7, past
        // the end of five items, is expected to pick the last item, e.
        assertEquals(List.of("e", "a", "b", "c", "d"), PlaybackOrder.rotate(List.of("a", "b", "c", "d", "e"), 7));
        assertEquals(List.of("c", "a", "b"), PlaybackOrder.rotate(List.of("a", "b", "c"), 2));
        // With the flag set, next wraps from the last index to 0; without it there is no next.
        // previous stays at 0, and an empty queue gives -1.
        assertEquals(0, PlaybackOrder.next(4, 5, true));
        assertEquals(-1, PlaybackOrder.next(4, 5, false));
        assertEquals(0, PlaybackOrder.previous(0, 5));
        assertEquals(-1, PlaybackOrder.previous(3, 0));
        // Keeps the queue items whose key is selected, in queue order and once per key, so b1 and
        // the second c are dropped.
        assertEquals(List.of("c1", "a1"), PlaybackOrder.withinSelection(List.of("c1", "b1", "a1", "c2"), List.of("a9", "c9"), KEY));
        assertTrue(PlaybackOrder.sameSelection(List.of("a1", "b1", "a2"), List.of("b9", "a9"), KEY));
        assertFalse(PlaybackOrder.sameSelection(List.of(), List.of(), KEY));
    }

    @Test
    public void mixPlacesOneDiscoveryAfterEveryThirdLibraryItem() {
        // After every third library item one discovery is inserted. Once the library runs out, the
        // remaining discoveries follow. A repeated library "a", a discovery already in the library
        // and a repeated "X" are expected to be dropped.
        assertEquals(List.of("a", "b", "c", "X", "d", "e", "f", "Y", "g", "Z", "W", "V"),
                PlaybackOrder.mix(List.of("a", "b", "c", "d", "e", "f", "g", "a"), List.of("X", "Y", "Z", "W", "V", "a", "X"), KEY));
        assertEquals(List.of("b", "a"), PlaybackOrder.mix(List.of("b", "a"), List.of("b", "a"), KEY));
    }

    @Test
    public void nextTrackBufferHandsOverOnlyTheCurrentPreparedItem() {
        List<String> released = new ArrayList<>();
        NextTrackBuffer<String> buffer = new NextTrackBuffer<>(released::add);
        // begin hands back a ticket, and starting "b" releases player a at once. Only the current
        // ticket can be marked ready, take needs that item's name and readiness, and after take
        // the ticket is no longer current. clear releases the pending player c.
        int first = buffer.begin("a", "player a");
        int second = buffer.begin("b", "player b");
        assertEquals(List.of("player a"), released);
        assertFalse(buffer.markReady(first));
        assertNull(buffer.take("b"));
        assertTrue(buffer.markReady(second));
        assertNull(buffer.take("a"));
        assertEquals("player b", buffer.take("b"));
        assertFalse(buffer.current(second));
        buffer.begin("c", "player c");
        buffer.clear();
        assertEquals(List.of("player a", "player c"), released);
        // Wrapping to 0 happens only with mode 1. Mode 2, or a one-item queue, is expected to give
        // -1.
        assertEquals(0, NextTrackBuffer.nextIndex(4, 5, 1));
        assertEquals(-1, NextTrackBuffer.nextIndex(4, 5, 0));
        assertEquals(-1, NextTrackBuffer.nextIndex(1, 5, 2));
        assertEquals(-1, NextTrackBuffer.nextIndex(0, 1, 1));
    }

    @Test
    public void playbackStartupAuthorizesOnlyWhenNeeded() throws Exception {
        List<String> steps = new ArrayList<>();
        // prepare throws only as the first recorded step, and only the message "401" counts as an
        // expired session.
        class Connection implements PlaybackStartup.Connection {
            final Exception failure;
            Connection(Exception failure) { this.failure = failure; }
            public void authorize() { steps.add("authorize"); }
            public void prepare() throws Exception {
                steps.add("prepare");
                if (failure != null && steps.size() == 1) throw failure;
            }
            public boolean sessionExpired(Exception error) { return error.getMessage().equals("401"); }
        }
        PlaybackStartup.prepareMusic(new Connection(null), true, () -> true);
        assertEquals(List.of("prepare"), steps);
        steps.clear();
        PlaybackStartup.prepareMusic(new Connection(null), false, () -> true);
        assertEquals(List.of("authorize", "prepare"), steps);
        steps.clear();
        // An expired session on the first prepare is expected to lead to one authorize and a
        // single retry. Any other failure, such as "500", propagates unchanged.
        PlaybackStartup.prepareMusic(new Connection(new IOException("401")), true, () -> true);
        assertEquals(List.of("prepare", "authorize", "prepare"), steps);
        steps.clear();
        try {
            PlaybackStartup.prepareMusic(new Connection(new IOException("500")), true, () -> true);
            fail();
        } catch (IOException other) {
            assertEquals("500", other.getMessage());
        }
        try {
            PlaybackStartup.prepareMusic(new Connection(null), true, () -> false);
            fail();
        } catch (IOException cancelled) {
            assertEquals("Operación cancelada.", cancelled.getMessage());
        }
    }
}
