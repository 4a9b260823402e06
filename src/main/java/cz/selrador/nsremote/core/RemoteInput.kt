package cz.selrador.nsremote.core

import kotlin.math.abs
import kotlin.math.max

/** The pure, clamped state machine that turns browser input events into [Act]s.
 *    • every coordinate is validated to [0,1] before it can move anything,
 *    • wheel is accumulated and flushed as ONE short scroll so an inertial flick
 *      does not become many back-to-back moves,
 *    • held modifiers are tracked; while Control/Alt/Meta is held no key is sent,
 *    • releaseAll() drops everything so keys/gestures can never "stick".
 *  Each event returns the Act to send (or null). Gestures: one stroke per drag,
 *  TAP for a short tap, the held duration for a long-press ≥450 ms. */
class RemoteInput {
    /**
     * Path buffers for one drag; a stroke holds at most MAX_PTS points and any later moves are
     * dropped.
     */
    private val downX = DoubleArray(MAX_PTS); private val downY = DoubleArray(MAX_PTS)
    private var down = false; private var downTime = 0L
    private var n = 0

    // scroll accumulation — flushed as one scroll after the burst settles
    private var wheelAt = 0L; private var wheelX = 0.0; private var wheelY = 0.0
    // the viewer's latest pointer position — the wheel fallback both anchors the
    // scroll under the actual mouse and gives a real non-degenerate swipe
    private var lastX = 0.5; private var lastY = 0.5

    // modifiers currently held by key-down events
    private val mods = HashSet<String>()

    fun mouseMove(x: Double, y: Double): Act? {
        if (!(ok01(x) && ok01(y))) return null  // untrusted viewer: drop nonsense outright
        lastX = x; lastY = y
        // n - 1 is valid here because mouseDown always records the press point first. Points
        // closer than 0.002 (|dx|+|dy|) to the previous one are skipped so a slow drag does not
        // fill the buffer.
        if (down && n < MAX_PTS && (abs(downX[n - 1] - x) + abs(downY[n - 1] - y)) > 0.002) {
            downX[n] = x; downY[n] = y; n++
        }
        return null
    }

    fun mouseDown(b: Int, x: Double, y: Double, t: Long): Act? {
        if (!(ok01(x) && ok01(y))) return null
        lastX = x; lastY = y
        return when (b) {
            // Primary button starts a fresh path with the press point as its first entry.
            0 -> { down = true; downTime = t; n = 0; downX[n] = x; downY[n] = y; n++; null }
            // DOM button 2 (secondary) and 1 (auxiliary) act at once on press; only button 0
            // tracks a drag.
            2 -> Act.Global("back")
            1 -> Act.Global("home")
            else -> null
        }
    }

    fun mouseUp(b: Int, x: Double, y: Double, t: Long): Act? {
        // Only the primary button ends a drag; an up with no matching down is ignored.
        if (b != 0 || !down) return null
        // refresh the endpoint if the coords are sane; a bad coord on UP must NOT
        // strand a held-down drag, so we always fall through to emit the path.
        if (ok01(x) && ok01(y)) mouseMove(x, y)
        down = false
        // Clamped to 1..MAX_MS, so a clock going backwards gives 1 ms and a 9 s hold becomes 5000
        // ms.
        val dt = (t - downTime).coerceIn(1, MAX_MS)
        // The hold counts as a drag only if some point strays more than MOVE_EPS from the press on
        // either axis; smaller jitter stays a tap or long-press.
        var moved = false; for (i in 1 until n) if (abs(downX[i] - downX[0]) > MOVE_EPS || abs(downY[i] - downY[0]) > MOVE_EPS) { moved = true; break }
        val act = if (moved && n >= 2) {
            // A very fast flick is stretched to at least 80 ms, e.g. dt 30 → 80.
            Act.Stroke(List(n) { i -> downX[i] to downY[i] }, max(80L, dt))
        } else {
            // long-press: a non-moving hold at least LONG_MS
            val duration = if (dt >= LONG_MS) dt else TAP_MS
            // A single-point stroke: a 300 ms hold becomes a 60 ms tap, a 700 ms hold stays 700
            // ms.
            Act.Stroke(listOf(downX[0] to downY[0]), duration)
        }
        n = 0
        return act
    }

    /** Accumulate a wheel burst (container-base px → normalized). Actual scrolling
     *  is decided in [flushWheel] once the burst settles. */
    fun wheel(dx: Double, dy: Double, t: Long) {
        // drop NaN deltas so flushWheel's stroke stays finite
        if (dx.isNaN() || dy.isNaN()) return
        // Each delta is clamped, but the sum is not; flushWheel caps the resulting gesture
        // instead.
        wheelX += dx.coerceIn(-2000.0, 2000.0); wheelY += dy.coerceIn(-2000.0, 2000.0)
        // The quiet period in flushWheel is measured from the latest wheel event.
        wheelAt = t
    }

    /** Emit ONE scroll once the burst has gone quiet ≥[quietMs], else null. */
    fun flushWheel(t: Long, quietMs: Long = 70): Act? {
        // Nothing is emitted while events keep arriving, so the caller has to poll this after the
        // burst.
        if ((wheelX == 0.0 && wheelY == 0.0) || t - wheelAt < quietMs) return null
        // one short drag OPPOSITE the wheel, around the viewer's last pointer
        // position (deadzoned in from the edges). Wheel px (100/notch)
        // → normalized: 0.15 per notch, capped at 0.6 per gesture.
        val dy = (wheelY / 100.0 * 0.15).coerceIn(-0.6, 0.6)
        // E.g. wheelY 300 (three notches) → 0.45; 500 → 0.75, capped to 0.6.
        val dx = (wheelX / 100.0 * 0.15).coerceIn(-0.6, 0.6)
        wheelX = 0.0; wheelY = 0.0
        // Start is pulled in to 0.1..0.9 and the end kept inside 0.02..0.98. E.g. lastY 0.5, dy
        // 0.45 → drag from 0.5 to 0.05.
        val sx = lastX.coerceIn(0.1, 0.9); val sy = lastY.coerceIn(0.1, 0.9)
        val ex = (sx - dx).coerceIn(0.02, 0.98); val ey = (sy - dy).coerceIn(0.02, 0.98)
        return Act.Stroke(listOf(sx to sy, ex to ey), 180)
    }

    /** Keyboard. Modifier presses/releases track held state but synthesise nothing. */
    fun key(code: String, isDown: Boolean): Act? {
        // Over-long codes are rejected before modifier tracking, so they neither set nor clear a
        // held modifier.
        if (code.length > 24) return null
        if (code.startsWith("Shift") || code.startsWith("Control") ||
            code.startsWith("Alt") || code.startsWith("Meta")) {
            // "ShiftLeft" → "Shift", "ControlRight" → "Control"; both sides share one entry, and a
            // set makes repeated key-downs idempotent.
            val m = code.takeWhile { it.isLetter() }.removeSuffix("Left").removeSuffix("Right")
            if (isDown) mods.add(m) else mods.remove(m)
            return null
        }
        // Key-ups of ordinary keys never produce anything.
        if (!isDown) return null
        // Shift alone does not block typing; it only selects the shifted character.
        if (mods.contains("Control") || mods.contains("Alt") || mods.contains("Meta")) return null
        return when (code) {
            "Backspace" -> Act.Key("backspace")
            // Tab adds a literal TAB into the focused field
            "Tab" -> Act.Text("\t")
            "Enter" -> Act.Key("enter")
            "NumpadEnter" -> Act.Key("enter")
            "Escape", "BrowserBack" -> Act.Global("back")
            "BrowserHome" -> Act.Global("home")
            else -> charFor(code, mods.contains("Shift"))?.let { Act.Text(it) }
        }
    }

    /** Splits viewer text into Text acts, with an enter key between lines. */
    fun text(s: String?): List<Act> {
        if (!textOk(s)) return emptyList()
        val out = ArrayList<Act>()
        // Non-null here because textOk rejects null.
        val lines = s!!.split('\n')
        lines.forEachIndexed { i, line ->
            if (line.isNotEmpty()) out.add(Act.Text(line))
            // Enter goes between lines only: "a\nb" → Text(a), enter, Text(b); "\n" alone gives a
            // single enter.
            if (i < lines.size - 1) out.add(Act.Key("enter"))
        }
        return out
    }

    fun nav(a: String?): Act? {
        if (a != null && NAV.contains(a)) return Act.Global(a)
        return null
    }

    /** Drops the held drag, modifiers and pending wheel. */
    fun releaseAll() {
        // Leaves lastX/lastY alone, so the next wheel flush stays anchored at the last pointer
        // position.
        down = false
        n = 0
        mods.clear()
        wheelX = 0.0; wheelY = 0.0
    }

    companion object {
        /**
         * These must keep the same bit values as Android's InputType and EditorInfo.
         */
        private const val TYPE_MASK_CLASS = 0x0f              // android.text.InputType
        private const val TYPE_CLASS_TEXT = 0x01
        private const val TYPE_TEXT_FLAG_MULTI_LINE = 0x00020000
        private const val IME_MASK_ACTION = 0x000000ff
        private const val IME_FLAG_NO_ENTER_ACTION = 0x40000000

        const val LONG_MS = 450L
        const val MAX_MS = 5000L
        const val MAX_PTS = 400
        const val MOVE_EPS = 0.01
        const val TAP_MS = 60L

        /** Sentinels returned by [enterMode]. */
        const val ENTER_NEWLINE = -1
        /**
         * Negative so they can never collide with an action code in 2..7.
         */
        const val ENTER_KEY = -2

        /** Decide how the viewer's Enter should be handled for the focused field.
         *
         *  Returns:
         *   - [ENTER_NEWLINE] — multi-line text field: splice "\n" into the value.
         *   - [ENTER_KEY]     — synthesize the real Enter keystroke.
         *   - an IME_ACTION_* value (2..7) — the field's designed action.
         *
         *  Inputs are the raw `EditorInfo.inputType` and
         *  `EditorInfo.imeOptions` flags.
         *
         *  Contract:
         *   1. Multi-line text fields (TYPE_CLASS_TEXT + TYPE_TEXT_FLAG_MULTI_LINE)
         *      → [ENTER_NEWLINE].
         *   2. If `imeOptions` has the IME_FLAG_NO_ENTER_ACTION bit → [ENTER_KEY].
         *   3. Otherwise the action code from the low 8 bits of imeOptions when it
         *      is in 2..7, else [ENTER_KEY].
         */
        fun enterMode(inputType: Int, imeOptions: Int): Int {
            val cls = inputType and TYPE_MASK_CLASS
            val multiline = (cls == TYPE_CLASS_TEXT) && (inputType and TYPE_TEXT_FLAG_MULTI_LINE) != 0
            if (multiline) return ENTER_NEWLINE
            if (imeOptions and IME_FLAG_NO_ENTER_ACTION != 0) return ENTER_KEY
            val action = imeOptions and IME_MASK_ACTION
            // Actions 0 and 1 (unspecified, none) and anything above 7 fall back to the real Enter
            // key.
            return if (action in 2..7) action else ENTER_KEY
        }

        /** Map a DOM `code` (physical key) + shift state to a printable character
         *  for the common US-layout keys. Returns null for keys this can't type. */
        fun charFor(code: String, shift: Boolean): String? {
            // The letter in "KeyA".."KeyZ" is already uppercase, so shift keeps it and no shift
            // lowercases it.
            if (code.length == 4 && code.startsWith("Key") && code[3] in 'A'..'Z') {
                val up = code.substring(3); return if (shift) up else up.lowercase()
            }
            if (code.length == 6 && code.startsWith("Digit") && code[5] in '0'..'9') {
                // Indexed by the digit: Digit1 → '!', Digit0 → ')'.
                return if (shift) SHIFT_DIGITS[code[5] - '0'].toString() else code.substring(5)
            }
            // Numpad digits ignore shift.
            if (code.length == 7 && code.startsWith("Numpad") && code[6] in '0'..'9') return code.substring(6)
            // Codes with no mapping (function keys, arrows) yield null and type nothing.
            val p = PUNCT[code] ?: return null
            return if (shift) p.second else p.first
        }
        /** code → (plain, shifted). */
        private val PUNCT = mapOf(
            "Space" to (" " to " "), "Minus" to ("-" to "_"), "Equal" to ("=" to "+"),
            "BracketLeft" to ("[" to "{"), "BracketRight" to ("]" to "}"),
            "Backslash" to ("\\" to "|"), "Semicolon" to (";" to ":"), "Quote" to ("'" to "\""),
            "Comma" to ("," to "<"), "Period" to ("." to ">"), "Slash" to ("/" to "?"),
            "Backquote" to ("`" to "~"),
            "NumpadAdd" to ("+" to "+"), "NumpadSubtract" to ("-" to "-"),
            "NumpadMultiply" to ("*" to "*"), "NumpadDivide" to ("/" to "/"), "NumpadDecimal" to ("." to "."),
        )
        private const val SHIFT_DIGITS = ")!@#$%^&*("
        /**
         * Infinities also fail the range check.
         */
        fun ok01(v: Double): Boolean = !v.isNaN() && v in 0.0..1.0
        /** The nav buttons the browser may send. */
        val NAV = setOf("back", "home", "recents", "notifications")

        /** A viewer-supplied string is safe to type only if it's non-empty, at most
         *  500 chars and free of C0/DEL and C1 (0x80–0x9F) controls and the
         *  zero-width/bidi ranges (0x200b–0x200f, 0x202a–0x202e, 0x2066–0x2069).
         *  Newline and tab are allowed. */
        fun textOk(s: String?): Boolean {
            if (s == null) return false
            // Length counts UTF-16 units, so an emoji uses two of the 500.
            if (s.isEmpty() || s.length > 500) return false
            // One bad character rejects the whole string; carriage return is a C0 control, so
            // "\r\n" text is refused.
            return s.all { c ->
                c == '\n' || c == '\t' ||                        // allow text layout
                    (c.code >= 0x20 && c.code != 0x7f &&         // no C0 or DEL
                     !(c.code in 0x80..0x9f) &&                  // no C1
                     !(c.code in 0x200b..0x200f) &&              // no zero‑width/bidi
                     !(c.code in 0x202a..0x202e) &&              // no bidi overrides
                     !(c.code in 0x2066..0x2069))                // no isolates
            }
        }

        /** Clamps the selection [[a0], [b0]] to the text bounds and orientation. */
        private fun selection(len: Int, a0: Int, b0: Int): Pair<Int, Int> {
            // An out-of-range start moves to the end; an end outside a..len collapses onto the
            // start. E.g. len 5, (4, 1) → (4, 4).
            val a = if (a0 in 0..len) a0 else len
            val b = if (b0 in a..len) b0 else a
            return a to b
        }

        /** Splice [s] into [cur] over the clamped selection; returns the new text and cursor. */
        fun splice(cur: String, a0: Int, b0: Int, s: String): Pair<String, Int> {
            val (a, b) = selection(cur.length, a0, b0)
            // E.g. "hello", (1, 3), "XY" → "hXYlo", cursor 3.
            return (cur.substring(0, a) + s + cur.substring(b)) to (a + s.length)
        }

        /** Deletes the selection, or the character before the cursor; returns the
         *  new text and cursor, or null if there is nothing to delete. */
        fun backspace(cur: String, a0: Int, b0: Int): Pair<String, Int>? {
            var (a, b) = selection(cur.length, a0, b0)
            if (a == b && a > 0) {
                // Don't orphan a surrogate half (cursor advances by UTF-16
                // units; one step could tear an emoji in half).
                a = if (a - 1 > 0 && cur[a - 1].isLowSurrogate() && cur[a - 2].isHighSurrogate()) a - 2 else a - 1
            }
            // Cursor at 0 with no selection.
            if (a == b) return null  // nothing to delete
            return (cur.substring(0, a) + cur.substring(b)) to a
        }
    }
}
