/*
 * Checks ConsentClock with times in milliseconds from its start. A consent counts once and only
 * before a one-minute window closes. Once accepted, a sharing phase starts whose deadline follows
 * from the consent time. The clock settles on either denied or live exactly once, and the first of
 * those calls wins.
 */
package cz.selrador.nsremote.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentClockTest {
    @Test
    fun consentCountsOnceAndOnlyInsideTheWindow() {
        // A consent at exactly 60_000 ms is refused, so the window ends before its deadline, not
        // on it.
        assertFalse("at the window's end", ConsentClock(0).allowed(60_000))
        val c = ConsentClock(0)
        assertEquals(60_000, c.deadline())
        assertFalse(c.sharing())
        assertTrue(c.allowed(59_999))
        assertFalse("a second consent", c.allowed(59_999))
        assertTrue(c.sharing())
    }

    @Test
    fun sharingGetsItsOwnMinuteCappedByTheTotal() {
        val early = ConsentClock(0).apply { allowed(10_000) }
        // A consent at 10 s gets its own 60 s and ends at 70 s, which is still under the cap.
        assertEquals(70_000, early.deadline())
        val late = ConsentClock(0).apply { allowed(50_000) }
        // A consent at 50 s would run to 110 s, but the total cap holds it to 105 s from the
        // start. That is why expired turns true at 105_000 and not one millisecond earlier.
        assertEquals(105_000, late.deadline())
        assertFalse(late.expired(104_999))
        assertTrue(late.expired(105_000))
    }

    @Test
    fun theOutcomeIsDecidedOnce() {
        val denied = ConsentClock(0)
        assertTrue(denied.deny())
        assertFalse(denied.goLive())
        assertFalse(denied.deny())
        val live = ConsentClock(0)
        assertTrue(live.goLive())
        assertFalse(live.deny())
    }
}
