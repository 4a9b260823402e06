/*
 * Tests how RemoteInput turns the technician's pointer, wheel, key and text events into Act
 * values, using coordinates as fractions of the screen and times in milliseconds. Presses become
 * Strokes, with taps, long presses and flicks timed within limits and points thinned and capped.
 * Wheel bursts collect until quiet and then flush as one swipe. Modifier state changes which keys
 * give text. The file also covers the static helpers for splicing and deleting text, choosing how
 * Enter acts in a field, and InputGate's checks on lock state and touch flags.
 */
package cz.selrador.nsremote.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteInputTest {
    private val r = RemoteInput()

    @Test
    fun coordinatesOutsideTheScreenAreDropped() {
        // NaN, infinity and values just outside 0 to 1 are refused at mouseDown.
        for ((x, y) in listOf(Double.NaN to 0.5, 0.5 to 1.01, -0.01 to 0.5, Double.POSITIVE_INFINITY to 0.5))
            assertNull(r.mouseDown(2, x, y, 0))
        // A release with no press in progress gives nothing.
        assertNull(r.mouseUp(0, 0.5, 0.5, 10))
        r.mouseDown(0, 0.2, 0.2, 0)
        r.mouseMove(0.9, Double.NaN)
        // The move with NaN is dropped, and the out-of-range release only ends the drag. The
        // stroke keeps just the press point, with the tap duration.
        assertEquals("a bad point on release still ends the drag", Act.Stroke(listOf(0.2 to 0.2), RemoteInput.TAP_MS),
            r.mouseUp(0, 5.0, 5.0, 100))
    }

    @Test
    fun dragTapAndLongPress() {
        r.mouseDown(0, 0.5, 0.5, 0)
        r.mouseMove(0.505, 0.505)
        // Moving 0.005 stays within tap range. A release under 450 ms is sent with the short tap
        // duration, 60 ms here, not the time held.
        assertEquals("jitter stays a tap", Act.Stroke(listOf(0.5 to 0.5), 60), r.mouseUp(0, 0.505, 0.505, 449))
        r.mouseDown(0, 0.5, 0.5, 0)
        // From 450 ms on, the time held becomes the duration.
        assertEquals(Act.Stroke(listOf(0.5 to 0.5), 450), r.mouseUp(0, 0.5, 0.5, 450))
        r.mouseDown(0, 0.5, 0.5, 0)
        assertEquals("held at most 5 s", Act.Stroke(listOf(0.5 to 0.5), 5000), r.mouseUp(0, 0.5, 0.5, 9000))
        r.mouseDown(0, 0.5, 0.5, 0)
        // Only 0.0011 from the start, this point is too close and is skipped. The point at 0.52 is
        // kept and the release point is added.
        r.mouseMove(0.5011, 0.5)
        r.mouseMove(0.52, 0.5)
        assertEquals("a fast flick lasts 80 ms; close points are skipped",
            Act.Stroke(listOf(0.5 to 0.5, 0.52 to 0.5, 0.6 to 0.5), 80), r.mouseUp(0, 0.6, 0.5, 30))
        r.mouseDown(0, 0.0, 0.0, 0)
        for (i in 1..500) r.mouseMove(i / 500.0, 0.0)
        // Five hundred moves plus the release still give only MAX_PTS points.
        assertEquals(RemoteInput.MAX_PTS, (r.mouseUp(0, 1.0, 1.0, 700) as Act.Stroke).pts.size)
    }

    @Test
    fun wheelBurstFlushesOnceWhenQuietAndCapped() {
        r.mouseMove(0.95, 0.5)
        r.wheel(0.0, 100.0, 0)
        r.wheel(0.0, Double.NaN, 10)
        r.wheel(0.0, 9000.0, 20)
        assertNull("still moving", r.flushWheel(89))
        // The 0.95 start is pulled in to x 0.9. The NaN step is ignored, and the large dy total
        // stops the finger at y 0.02. The stroke comes back at 90 ms but not at 89.
        assertEquals(Act.Stroke(listOf(0.9 to 0.5, 0.9 to 0.02), 180), r.flushWheel(90))
        assertNull("flushed once", r.flushWheel(500))
        r.wheel(-100.0, 0.0, 0)
        // releaseAll also discards a pending wheel burst.
        r.releaseAll()
        assertNull("released", r.flushWheel(500))
    }

    @Test
    fun modifiersAndKeys() {
        assertNull(r.key("ShiftLeft", true))
        // Shift gives capitals and shifted symbols, so Digit2 gives "@" and Slash gives "?".
        assertEquals(Act.Text("A"), r.key("KeyA", true))
        assertEquals(Act.Text("@"), r.key("Digit2", true))
        assertEquals(Act.Text("?"), r.key("Slash", true))
        // Releasing ShiftRight clears the shift taken with ShiftLeft.
        r.key("ShiftRight", false)
        assertEquals(Act.Text("a"), r.key("KeyA", true))
        assertNull("key up", r.key("KeyA", false))
        r.key("ControlRight", true)
        assertNull("Control held", r.key("KeyA", true))
        // A key code longer than allowed is ignored outright, even as a release, so Control stays
        // held.
        assertNull("an over-long code does not release it", r.key("ControlLeft" + "x".repeat(20), false))
        // While Control is held, Enter is swallowed too.
        assertNull(r.key("Enter", true))
        r.key("ControlLeft", false)
        // NumpadEnter gives the same Key as Enter. Tab and Numpad7 come out as text, and unmapped
        // keys such as F5 give nothing.
        assertEquals(Act.Key("enter"), r.key("NumpadEnter", true))
        assertEquals(Act.Key("backspace"), r.key("Backspace", true))
        assertEquals(Act.Text("\t"), r.key("Tab", true))
        assertEquals(Act.Text("7"), r.key("Numpad7", true))
        assertNull(r.key("F5", true))
        r.key("AltLeft", true)
        // releaseAll clears the held Alt, so BrowserHome maps to the home action.
        r.releaseAll()
        assertEquals(Act.Global("home"), r.key("BrowserHome", true))
    }

    @Test
    fun textIsCheckedAndSplitIntoLines() {
        // Each newline becomes an enter Key between text runs, and tabs stay inside the text.
        assertEquals(listOf(Act.Text("a"), Act.Key("enter"), Act.Text("b\tc")), r.text("a\nb\tc"))
        assertEquals(listOf(Act.Key("enter")), r.text("\n"))
        // One bad character rejects the whole text: carriage return, a C0 or C1 control, DEL, a
        // zero-width space, or bidi override and isolate marks. So do null, empty text and more
        // than 500 characters.
        for (bad in listOf(null, "", "x".repeat(501), "a\r\nb", "\u0007", "\u007f", "\u0085", "\u200b", "\u202e", "\u2066"))
            assertTrue(r.text(bad).isEmpty())
        assertTrue(RemoteInput.textOk("x".repeat(500)))
        assertEquals(Act.Global("recents"), r.nav("recents"))
        assertNull(r.nav("power"))
    }

    @Test
    fun spliceAndBackspaceKeepToTheTextAndItsCharacters() {
        // splice replaces start..end, so "hello" with 1..3 replaced by "XY" gives "hXYlo" with the
        // caret after the insert at 3.
        assertEquals("hXYlo" to 3, RemoteInput.splice("hello", 1, 3, "XY"))
        // A start of -1 appends at the end and removes nothing.
        assertEquals("hello!" to 6, RemoteInput.splice("hello", -1, 2, "!"))
        // An end before the start inserts at the start and removes nothing.
        assertEquals("hel!lo" to 4, RemoteInput.splice("hello", 3, 1, "!"))
        // At caret 3 the last character is a surrogate pair, so both of its chars go and the caret
        // lands at 1.
        assertEquals("x" to 1, RemoteInput.backspace("x\uD83D\uDE00", 3, 3))
        assertEquals("an emoji at the start", "" to 0, RemoteInput.backspace("\uD83D\uDE00", 2, 2))
        assertEquals("hlo" to 1, RemoteInput.backspace("hello", 1, 3))
        // A caret past the end is clamped, so the last character is deleted.
        assertEquals("hell" to 4, RemoteInput.backspace("hello", 9, 9))
        // At caret 0 there is nothing to delete, and null means no change.
        assertNull(RemoteInput.backspace("hello", 0, 0))
    }

    @Test
    fun enterFollowsTheField() {
        val text = 0x01; val multi = 0x00020000
        assertEquals(RemoteInput.ENTER_NEWLINE, RemoteInput.enterMode(text or multi, 6))
        // The multi-line flag counts only together with the text class 0x01, so the number class
        // 0x02 with the flag gets ENTER_KEY.
        assertEquals("a number class with the flag", RemoteInput.ENTER_KEY, RemoteInput.enterMode(0x02 or multi, 0))
        // A single-line field returns the action it is given. It falls back to ENTER_KEY when the
        // 0x40000000 flag is set or the action is 1 or 8.
        assertEquals(6, RemoteInput.enterMode(text, 6))
        assertEquals(RemoteInput.ENTER_KEY, RemoteInput.enterMode(text, 0x40000000 or 6))
        assertEquals(RemoteInput.ENTER_KEY, RemoteInput.enterMode(text, 1))
        assertEquals(RemoteInput.ENTER_KEY, RemoteInput.enterMode(text, 8))
    }

    @Test
    fun inputGate() {
        // If the lock check throws, the phone is treated as locked.
        assertTrue(InputGate.locked { error("no keyguard") })
        assertFalse(InputGate.locked { false })
        // The second argument changes the outcome. With partial obscuring, the accessibility flag
        // is accepted at 28 but not at 29, and the accessibility flag alone is accepted at 30 but
        // not at 31.
        assertFalse(InputGate.humanTouch(InputGate.FLAG_OBSCURED, 26))
        assertTrue(InputGate.humanTouch(InputGate.FLAG_PARTIALLY_OBSCURED or InputGate.FLAG_FROM_ACCESSIBILITY, 28))
        assertFalse(InputGate.humanTouch(InputGate.FLAG_PARTIALLY_OBSCURED, 29))
        assertTrue(InputGate.humanTouch(InputGate.FLAG_FROM_ACCESSIBILITY, 30))
        assertFalse(InputGate.humanTouch(InputGate.FLAG_FROM_ACCESSIBILITY, 31))
        // ok is true only for true, false with the phone unlocked.
        assertTrue(InputGate.ok(true, false))
        assertFalse(InputGate.ok(false, false))
        assertFalse(InputGate.ok(true, true))
        assertFalse(InputGate.ok(true, false, locked = true))
    }
}
