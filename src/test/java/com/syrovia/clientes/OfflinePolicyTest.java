/*
 * Checks OfflinePolicy's clock arithmetic. It estimates server time from an anchor of server time,
 * wall clock, elapsed time and boot epoch, and checks validity against a deadline. It also checks
 * retention and the rules for purge, re-verification, revocation, session matching, deadlines and
 * resume time.
 */
package com.syrovia.clientes;

import static com.syrovia.clientes.OfflinePolicy.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OfflinePolicyTest {
    private static final long HOUR = 60L * 60L * 1000L;

    @Test
    public void serverTimeTakesTheLargerClockAndRefusesInconsistentOnes() {
        // Anchor: server 5000, wall 1,000,000, elapsed 100, boot epoch 3.
        assertEquals(15000, OfflinePolicy.serverTime(5000, 1_000_000, 100, 3, 0, 1_010_000, 200, 3));
        // In the first case the wall clock gained 10,000 and elapsed time gained 100, so 5000 +
        // 10,000 = 15000. Here the wall clock fell by 50,000 while elapsed time rose 5100, so 5000
        // + 5100 = 10100.
        assertEquals(10100, OfflinePolicy.serverTime(5000, 1_000_000, 100, 3, 0, 950_000, 5200, 3));
        assertEquals(-1, OfflinePolicy.serverTime(5000, 1_000_000, 100, 3, 1_500_000, 1_379_999, 200, 3));
        // Elapsed time below the anchor's (50 < 100), or a different boot epoch (4 instead of 3),
        // is expected to give -1.
        assertEquals(-1, OfflinePolicy.serverTime(5000, 1_000_000, 100, 3, 0, 1_010_000, 50, 3));
        assertEquals(-1, OfflinePolicy.serverTime(5000, 1_000_000, 100, 3, 0, 1_010_000, 200, 4));
        // Adding 10 to Long.MAX_VALUE - 1 would overflow, so the result is expected to saturate
        // instead.
        assertEquals(Long.MAX_VALUE, OfflinePolicy.serverTime(Long.MAX_VALUE - 1, 0, 0, 0, 0, 10, 10, 0));
    }

    @Test
    public void validAndRetentionFollowTheSignedDeadlineAndElapsedTime() {
        assertTrue(OfflinePolicy.valid(5000, 20000, 1_000_000, 100, 3, 0, 1_010_000, 200, 3));
        // With the same clocks the server time is 15000. That counts as valid before deadline
        // 20000 but not at deadline 15000.
        assertFalse(OfflinePolicy.valid(5000, 15000, 1_000_000, 100, 3, 0, 1_010_000, 200, 3));
        assertFalse(OfflinePolicy.valid(5000, 20000, 1_000_000, 100, 3, 0, 1_010_000, 200, 4));
        // Retention counts only elapsed time: 5000 + (200 - 100) = 5100, with the larger
        // wall-clock gain ignored.
        assertEquals(5100, OfflinePolicy.retentionTime(5000, 1_000_000, 100, 3, 0, 1_010_000, 200, 3));
        assertEquals(-1, OfflinePolicy.retentionTime(5000, 1_000_000, 100, 3, 0, 1_010_000, 200, 4));
    }

    @Test
    public void purgeVerificationAndRevocationRules() {
        // Exactly 15 days after start 1 the purge is due, and one millisecond earlier it is not. A
        // start of 0 gives no purge even after 20 days.
        assertTrue(OfflinePolicy.purgeDue(1 + 15 * DAY, 1));
        assertFalse(OfflinePolicy.purgeDue(15 * DAY, 1));
        assertFalse(OfflinePolicy.purgeDue(20 * DAY, 0));
        assertTrue(OfflinePolicy.verificationDue(152 * HOUR, 200 * HOUR));
        assertFalse(OfflinePolicy.verificationDue(151 * HOUR, 200 * HOUR));
        assertTrue(OfflinePolicy.verificationDue(0, 10 * HOUR));
        assertTrue(OfflinePolicy.confirmedRevocation(401, "SESSION_INVALID"));
        assertFalse(OfflinePolicy.confirmedRevocation(401, ""));
        assertFalse(OfflinePolicy.confirmedRevocation(403, "SESSION_INVALID"));
        assertTrue(OfflinePolicy.sessionMatches(true, "a", null));
        assertFalse(OfflinePolicy.sessionMatches(true, "a", "b"));
        assertFalse(OfflinePolicy.sessionMatches(true, "", null));
    }

    @Test
    public void deadlineAndResumeTime() {
        // The offset is clamped into the window [1000, 1200]: 500 gives 1200, 100 gives 1100 and
        // -5 gives 1000. An empty window gives 0.
        assertEquals(1200, OfflinePolicy.deadline(1000, 1200, 500));
        assertEquals(1100, OfflinePolicy.deadline(1000, 1200, 100));
        assertEquals(1000, OfflinePolicy.deadline(1000, 1200, -5));
        assertEquals(0, OfflinePolicy.deadline(1000, 1000, 500));
        // 5000 + (1,030,000 - 1,000,000) = 35000. A nonzero fourth argument of 90,000 is returned
        // as it is.
        assertEquals(5000 + 30_000, OfflinePolicy.resumeTime(5000, 1_000_000, 1_020_000, 0, 1_030_000, 3, 4));
        assertEquals(90_000, OfflinePolicy.resumeTime(5000, 1_000_000, 1_020_000, 90_000, 1_030_000, 3, 4));
        assertEquals(-1, OfflinePolicy.resumeTime(5000, 1_000_000, 1_020_000, 0, 1_030_000, 3, 3));
        assertEquals(-1, OfflinePolicy.resumeTime(5000, 1_000_000, 1_020_000, 0, 1_010_000, 3, 4));
    }
}
