/*
 * Drives IdleGate with minute-based times. Fifteen minutes without activity give one WARN, and the
 * session ENDs two minutes after that unless activity or a confirmation comes first. Activity
 * clears a warning and restarts the window, and touch reports whether it cleared one. Late in a
 * session, needsUser turns true. From then on only confirm, not the technician's activity, clears
 * a warning.
 */
package cz.selrador.nsremote.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import cz.selrador.nsremote.core.IdleGate.Verdict.END
import cz.selrador.nsremote.core.IdleGate.Verdict.NONE
import cz.selrador.nsremote.core.IdleGate.Verdict.WARN

class IdleGateTest {
    private val min = 60_000L

    @Test
    fun warnsOnceThenEndsAfterTheGrace() {
        val g = IdleGate(now = 0)
        assertEquals(NONE, g.check(15 * min - 1))
        assertEquals(WARN, g.check(15 * min))
        // Two minutes of grace are left at the moment of the warning. At 18 min leftMs gives 0 and
        // not a negative number.
        assertEquals(2 * min, g.leftMs(15 * min))
        assertEquals("warned once", NONE, g.check(16 * min))
        assertEquals(END, g.check(17 * min))
        assertEquals(0, g.leftMs(18 * min))
        // A first check already past 17 minutes goes straight to END, so a warning is never
        // guaranteed.
        assertEquals("a late first check ends without a warning", END, IdleGate(now = 0).check(17 * min))
    }

    @Test
    fun activityClearsTheWarningAndRestartsTheWindow() {
        val g = IdleGate(now = 0)
        assertFalse("nothing to clear", g.touch(min))
        g.check(16 * min)
        assertTrue(g.touch(16 * min + 1))
        // The touch at 16 min + 1 ms restarts the window. At 30 min only 14 minutes have passed,
        // and WARN comes once 15 have.
        assertEquals(NONE, g.check(30 * min))
        assertEquals(WARN, g.check(31 * min + 1))
        assertTrue(g.confirm(32 * min))
    }

    @Test
    fun presenceNeedsTheUserNotTheTechnician() {
        val g = IdleGate(now = 0)
        // Touches every minute up to 44 minutes do not raise needsUser, while one at 50 minutes
        // does. The trigger is the session's age, not idleness.
        for (t in 1..44) g.touch(t * min)
        assertFalse(g.needsUser())
        g.touch(50 * min)
        assertTrue(g.needsUser())
        assertEquals(WARN, g.check(60 * min))
        assertFalse("the technician cannot clear the presence warning", g.touch(60 * min + 1))
        assertEquals(END, g.check(62 * min))
        val confirmed = IdleGate(now = 0)
        confirmed.touch(50 * min)
        confirmed.check(60 * min)
        assertTrue(confirmed.confirm(61 * min))
        assertFalse(confirmed.needsUser())
        // Confirming at 61 min restarts the window, so a check 14 minutes later is still quiet.
        assertEquals(NONE, confirmed.check(75 * min))
    }
}
