package cz.selrador.nsremote.core

// Čistá logika — bez Androidu a bez reálných hodin (čas jde dovnitř parametrem).
class IdleGate(
    private val warnMs: Long = WARN_MS,
    private val graceMs: Long = GRACE_MS,
    now: Long,
    private val presenceMs: Long = PRESENCE_MS
) {
    enum class Verdict { NONE, WARN, END }

    private var lastTech = now
    private var lastUser = now
    private var warned = false
    /**
     * This is the earlier of the technician and user limits. With defaults and both at 0, WARN
     * comes at 15 min and END at 17 min.
     */
    private fun warnAt() = minOf(lastTech + warnMs, lastUser + presenceMs)

    // Aktivita technika. Vrací true, pokud tím zruší vydané varování.
    @Synchronized
    fun touch(now: Long): Boolean {
        lastTech = now
        return clear(now)
    }

    // Potvrzená přítomnost uživatele: obnoví časovač nečinnosti i přítomnosti.
    @Synchronized
    fun confirm(now: Long): Boolean {
        lastTech = now
        lastUser = now
        return clear(now)
    }

    private fun clear(now: Long): Boolean {
        // A warning clears only if the new warnAt lies ahead, so touch() cannot clear a warning
        // raised by the presence limit.
        if (warned && now < warnAt()) {
            warned = false
            return true
        }
        return false
    }

    @Synchronized
    fun check(now: Long): Verdict {
        val at = warnAt()
        return when {
            // This is checked before WARN, so a late first check can end without ever warning.
            now >= at + graceMs -> Verdict.END
            // WARN is returned once; later checks give NONE until it is cleared or END is reached.
            now >= at && !warned -> {
                warned = true
                Verdict.WARN
            }
            else -> Verdict.NONE
        }
    }

    // True, pokud varování spustí limit přítomnosti uživatele dřív než (nebo zároveň s) nečinností technika.
    @Synchronized
    fun needsUser() = lastUser + presenceMs <= lastTech + warnMs

    // Zbývající milisekundy do ukončení (konec grace okna).
    @Synchronized
    fun leftMs(now: Long) = maxOf(0L, warnAt() + graceMs - now)

    companion object {
        const val WARN_MS = 15 * 60_000L
        const val GRACE_MS = 2 * 60_000L
        // Nejdelší doba bez potvrzení přítomnosti uživatele.
        const val PRESENCE_MS = 60 * 60_000L
    }
}
