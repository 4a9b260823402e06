package cz.selrador.nsremote.core

import java.security.SecureRandom

class PasswordGate(
    private val deviceId: () -> String,
    private val userPresent: () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    companion object {
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // bez 0/O/1/I
        const val CHALLENGE_MS = 2 * 60_000L // jak dlouho plati vydana vyzva
        const val SESSION_MS = 60_000L              // jak dlouho po overeni hesla lze prevzit relaci
        const val IDLE_MS = 30 * 60_000L       // po 30 minutach bez vzdaleneho pripojeni -> nove heslo
        private val rnd = SecureRandom()

        /**
         * Six symbols from a 32-character alphabet: 32^6 = 1,073,741,824 possible passwords.
         */
        fun newPassword(): String = buildString(6) {
            repeat(6) { append(ALPHABET[rnd.nextInt(ALPHABET.length)]) }
        }
    }

    var password = newPassword()
        private set
    private var pwSince = now()
    private var fails = 0
    private var lockRounds = 0
    var lockedUntil = 0L
        private set

    // soucasne zive vyzvy (n -> vyzva)
    private class Verified(val at: Long, val isk: ByteArray, val acc: Long)
    private val issued = HashMap<String, Cpace.Challenge>()
    // overene vyzvy (n -> klic relace); kazda jde prevzit jen jednou
    private val verified = HashMap<String, Verified>()

    var onChange: () -> Unit = {}

    @Synchronized
    fun renew(why: String) {
        password = newPassword()
        pwSince = now()
        fails = 0
        issued.clear()
        verified.clear()
        log("nove heslo ($why)")
        onChange()
    }

    // nova vyzva; prosle vyzvy se zahodi
    @Synchronized
    fun challenge(): String {
        val t = now()
        issued.entries.removeIf { t - it.value.atMs > CHALLENGE_MS }
        // Hard cap: above 32 live challenges, all are dropped, valid ones included.
        if (issued.size > 32) issued.clear()
        val ch = Cpace.newChallenge(password, null, deviceId(), nowMs = t)
        issued[ch.n] = ch
        return ch.n
    }

    // Overeni dukazu: true = heslo sedi. Po 5 chybnych pokusech nove heslo a pauza.
    @Synchronized
    fun proof(n: String, p: String, account: Long): Boolean {
        val t = now()
        // Removed before any check, so each challenge gets exactly one proof attempt.
        val ch = issued.remove(n)
        if (ch == null || t - ch.atMs >= CHALLENGE_MS || fails >= 5) return false
        val presenceOk = t >= lockedUntil && userPresent()  // mimo pauzu a s pritomnym uzivatelem
        val parsed = Cpace.parseProof(p)
        // Also rejects a challenge bound to a password that has since changed.
        val isk = if (account > 0 && parsed != null && parsed.kind == "p" && presenceOk && ch.pw == password) {
            Cpace.finish(ch, parsed.kind, parsed.yb, parsed.tb, account)
        } else null
        if (isk != null) {
            verified[n] = Verified(t, isk, account)
            // Success resets the pause growth; fails is reset only by renew.
            lockRounds = 0
            return true
        }
        // Only attempts made outside the pause with the user present count. Pause per round: 1, 2,
        // 4, 8, 16, 32, then 60 minutes.
        if (presenceOk && ++fails >= 5) {
            lockedUntil = t + minOf(60, 1 shl minOf(6, lockRounds++)) * 60_000L
            log("5 chybnych hesel - nove heslo a pauza")
            val rounds = lockRounds; val until = lockedUntil
            renew("5 chyb")
            lockRounds = rounds; lockedUntil = until
        }
        return false
    }

    // Jednorazove prevzeti klice relace po overeni hesla pro stejny ucet.
    @Synchronized
    fun takeSession(mode: String, n: String, account: Long): ByteArray? {
        if (mode != "password") return null
        val v = verified.remove(n) ?: return null
        // The entry is already gone, so an expired or wrong-account take still consumes it.
        if (now() - v.at >= SESSION_MS || v.acc != account || account <= 0) return null
        return v.isk
    }

    // Po skonceni vzdaleneho pripojeni hned nove heslo.
    fun sessionEnded() = renew("po pripojeni")

    // Periodicky: po 30 min bez pripojeni nove heslo.
    @Synchronized
    fun tick(sessionLive: Boolean) {
        // pwSince is reset by every renew, so the idle window restarts then.
        if (!sessionLive && now() - pwSince >= IDLE_MS) renew("30 min bez pripojeni")
    }
}
