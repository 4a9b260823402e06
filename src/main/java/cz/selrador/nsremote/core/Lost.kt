package cz.selrador.nsremote.core

/**
 * Null or empty on either side never matches, even two empties.
 */
object Lost {
    // Stejna instalace: obe hodnoty neprazdne a shodne.
    fun sameInstall(saved: String?, now: String): Boolean =
        !saved.isNullOrEmpty() && now.isNotEmpty() && saved == now
}
