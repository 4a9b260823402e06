package cz.selrador.nsremote.core

// Časovač souhlasu — čistá logika bez Androidu a bez reálných hodin (čas jde dovnitř parametrem).
class ConsentClock(
    private val start: Long,
    private val windowMs: Long = WINDOW_MS,
    private val shareMs: Long = SHARE_MS,
    private val totalMs: Long = TOTAL_MS
) {
    /**
     * 0 is undecided, -1 denied and 1 live; once set, it never changes.
     */
    private var outcome = 0
    private var allowedAt = -1L

    // Souhlas se přijme jen jednou a jen uvnitř okna.
    @Synchronized
    fun allowed(now: Long): Boolean {
        // A second consent, or one at or after the window's end, is refused.
        if (allowedAt >= 0 || now >= start + windowMs) return false
        allowedAt = now
        return true
    }

    @Synchronized
    fun sharing(): Boolean = allowedAt >= 0

    /**
     * After consent, the total limit caps sharing: start 0 and consent at 50_000 give min(110_000,
     * 105_000) = 105_000.
     */
    @Synchronized
    fun deadline(): Long =
        if (allowedAt < 0) start + windowMs
        else minOf(allowedAt + shareMs, start + totalMs)

    @Synchronized
    fun expired(now: Long): Boolean = now >= deadline()

    // Výsledek se rozhodne právě jednou: uspěje jen první z volání deny()/goLive().
    @Synchronized
    fun deny(): Boolean {
        if (outcome != 0) return false
        outcome = -1
        return true
    }

    @Synchronized
    fun goLive(): Boolean {
        if (outcome != 0) return false
        outcome = 1
        return true
    }

    companion object {
        const val WINDOW_MS = 60_000L
        const val SHARE_MS = 60_000L
        const val TOTAL_MS = 105_000L
    }
}
