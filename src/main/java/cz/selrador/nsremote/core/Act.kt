/*
 * Sealed set of actions: typed text, a named key or global action, or a timed point stroke.
 */
package cz.selrador.nsremote.core

sealed class Act {
    data class Text(val s: String) : Act()
    data class Key(val name: String) : Act()
    data class Global(val name: String) : Act()
    data class Stroke(val pts: List<Pair<Double, Double>>, val ms: Long) : Act()
}
