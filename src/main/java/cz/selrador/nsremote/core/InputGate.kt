package cz.selrador.nsremote.core

object InputGate {
    // Priznaky MotionEventu: okno zakryte, castecne zakryte (API 29+) a udalost z pristupnosti (API 31+).
    const val FLAG_OBSCURED = 0x1
    const val FLAG_PARTIALLY_OBSCURED = 0x2
    const val FLAG_FROM_ACCESSIBILITY = 0x800

    /**
     * A failing lock query counts as locked.
     */
    fun locked(query: () -> Boolean): Boolean =
        try { query() } catch (_: Exception) { true }  // nejistý stav = bezpečnost: za zámkem zahodit

    /**
     * False for obscured windows; the partial-obscure and accessibility flags are checked only
     * from API 29 and 31.
     */
    fun humanTouch(flags: Int, sdk: Int): Boolean {
        if (flags and FLAG_OBSCURED != 0) return false
        if (sdk >= 29 && (flags and FLAG_PARTIALLY_OBSCURED) != 0) return false
        if (sdk >= 31 && (flags and FLAG_FROM_ACCESSIBILITY) != 0) return false
        return true
    }

    fun ok(inputAllowed: Boolean, humanOnly: Boolean, locked: Boolean = false): Boolean =
        inputAllowed && !humanOnly && !locked
}
