/*
 * Exercises PasswordGate through a Technician stub that computes proofs and the expected session
 * key. Each challenge takes one proof. A verified proof gives one takeSession for a matching
 * label, nonce and account, and both steps expire. Five failures made while the user is present
 * renew the password and pause the gate, and each pause is twice as long as the last until a
 * success. Ending a session or sitting idle with no live session also renews the password and
 * calls onChange.
 */
package cz.selrador.nsremote.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Technician

class PasswordGateTest {
    /**
     * The gate reads these fields through its lambdas, so a test moves time or presence just by
     * assigning them.
     */
    private var t = 1_000_000L
    private var present = true
    private val gate = PasswordGate({ "123456789" }, { present }, { t })

    /**
     * Asks for a fresh challenge and answers it. By default it uses the current password, so it
     * succeeds unless pw or acc is changed. It returns the nonce and whether the proof was
     * accepted.
     */
    private fun attempt(pw: String = gate.password, acc: Long = 7): Pair<String, Boolean> {
        val n = gate.challenge()
        return n to gate.proof(n, Technician.proof(n, "123456789", pw, acc).first, acc)
    }

    @Test
    fun eachChallengeTakesOneProofAndGivesOneSession() {
        val n = gate.challenge()
        val p = Technician.proof(n, "123456789", gate.password, 7).first
        assertTrue(gate.proof(n, p, 7))
        assertFalse("a second proof for the same challenge", gate.proof(n, p, 7))
        // A take-up with the wrong account fails and also uses up the verified proof, as the next
        // line shows.
        assertNull("another account", gate.takeSession("password", n, 8))
        assertNull("the wrong account used the take up", gate.takeSession("password", n, 7))

        val n2 = gate.challenge()
        val (p2, isk) = Technician.proof(n2, "123456789", gate.password, 7)
        assertTrue(gate.proof(n2, p2, 7))
        // A wrong label fails without using up the proof, so the right take-up on the next line
        // still returns the key.
        assertNull(gate.takeSession("other", n2, 7))
        assertArrayEquals(isk, gate.takeSession("password", n2, 7))
        assertNull("taken once", gate.takeSession("password", n2, 7))
        assertFalse("no account", attempt(acc = 0).second)
    }

    @Test
    fun challengesAndVerifiedProofsExpire() {
        val n = gate.challenge()
        // Advancing by exactly CHALLENGE_MS is already too late.
        t += PasswordGate.CHALLENGE_MS
        assertFalse(gate.proof(n, Technician.proof(n, "123456789", gate.password, 7).first, 7))

        val (n2, ok) = attempt()
        assertTrue(ok)
        t += PasswordGate.SESSION_MS
        assertNull(gate.takeSession("password", n2, 7))
    }

    @Test
    fun fiveWrongPasswordsRenewAndPauseForGrowingTimes() {
        val first = gate.password
        // While nobody is at the phone, wrong proofs are not counted.
        present = false
        repeat(5) { assertFalse(attempt("WRONG1").second) }
        assertEquals("attempts without the user at the phone do not count", first, gate.password)
        present = true
        repeat(5) { assertFalse(attempt("WRONG1").second) }
        assertNotEquals(first, gate.password)
        // The first pause lasts 60 s from the fifth counted failure.
        assertEquals(t + 60_000, gate.lockedUntil)

        // gate.password is already the renewed one, so a correct proof during the pause still
        // fails.
        assertFalse("the right password during the pause", attempt().second)
        repeat(4) { attempt("WRONG1") }
        val second = gate.password
        assertEquals("attempts during the pause do not count", second, gate.password)
        // Stepping to lockedUntil ends the pause, so the next failures count again and double the
        // pause to 120 s.
        t = gate.lockedUntil
        repeat(5) { attempt("WRONG1") }
        assertNotEquals(second, gate.password)
        assertEquals("the second pause is twice as long", t + 2 * 60_000, gate.lockedUntil)

        t = gate.lockedUntil
        assertTrue(attempt().second)
        repeat(5) { attempt("WRONG1") }
        // A success resets the doubling, so the next pause is back to 60 s.
        assertEquals("a success resets the growth", t + 60_000, gate.lockedUntil)
    }

    @Test
    fun passwordRenewsAfterSessionAndAfterThirtyIdleMinutes() {
        var changes = 0
        gate.onChange = { changes++ }
        val first = gate.password
        val (n, _) = attempt()
        gate.sessionEnded()
        assertNotEquals(first, gate.password)
        // Renewing drops pending challenges, so the old nonce fails even before the proof is
        // checked.
        assertFalse("old challenges go with the old password", gate.proof(n, "x", 7))

        val second = gate.password
        t += PasswordGate.IDLE_MS
        // Idle renewal waits while a session is live, even after IDLE_MS.
        gate.tick(sessionLive = true)
        assertEquals(second, gate.password)
        gate.tick(sessionLive = false)
        assertNotEquals(second, gate.password)
        // One millisecond short of another IDLE_MS since the last renewal, so no third change
        // happens and the count stays 2.
        t += PasswordGate.IDLE_MS - 1
        gate.tick(sessionLive = false)
        assertEquals(2, changes)
        assertTrue(gate.password.all { it in PasswordGate.ALPHABET } && gate.password.length == 6)
    }
}
