/*
 * Runs remote control end to end under Robolectric. A Phone fixture holds a live session with a
 * Technician stub that sends JSON messages. The real InputService is set up and connected by hand,
 * and its shadow records dispatched gestures and global actions for the assertions. A FocusedField
 * stub stands in for a focused text field whose text, selection and performed actions the tests
 * read. The tests cover taps, drags, holds and wheel swipes in screen pixels; key and text
 * editing; and global actions. They also check that input is dropped while the phone is locked,
 * while consent is on screen, for a view-only technician, and while the service is off.
 */
package cz.selrador.nsremote.host

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS
import android.app.KeyguardManager
import android.content.Intent
import android.text.InputType
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.Phone.Companion.chat
import cz.selrador.nsremote.Phone.Companion.shown
import cz.selrador.nsremote.core.RemoteInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FocusedField
import stubs.Technician

@RunWith(RobolectricTestRunner::class)
class ControlJobTest {
    private val phone = Phone()
    private lateinit var input: InputService
    private val tech = Technician()

    /** The system connects the accessibility service (Robolectric does not call it). */
    private fun connect() = InputService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(input)

    /**
     * Each test starts with a freshly created and connected InputService, so the recorded gestures
     * start empty.
     */
    @Before fun on() { input = Robolectric.setupService(InputService::class.java); connect() }

    @After fun off() {
        // Unbinds the service first. The host service is destroyed only if one is running, since
        // not every path leaves it up.
        input.onUnbind(Intent())
        if (HostService.instance != null) phone.service.destroy()
    }

    private fun Technician.m(vararg json: String) = json.forEach { send(JSONObject(it)) }
    /** Waits until the phone has handled everything sent so far (its pong comes after). */
    private fun Technician.sync() { m("""{"t":"ping","c":1}"""); assertTrue(next("pong") != null) }
    /**
     * A getter, so each use reads the list as it is now.
     */
    private val gestures get() = shadowOf(input).gesturesDispatched
    /** The points (px) and duration of gesture [i]. */
    private fun stroke(i: Int): Pair<List<Pair<Float, Float>>, Long> {
        // Gestures arrive asynchronously, so this waits until gesture i exists.
        phone.until { gestures.size > i }
        val s = gestures[i].description().getStroke(0)
        // approximate returns triples of fraction, x and y, so stepping by 3 picks each x and y.
        // distinct removes the points a straight path repeats.
        val a = s.path.approximate(0.5f)
        return (a.indices step 3).map { a[it + 1] to a[it + 2] }.distinct() to s.duration
    }
    private fun tap(x: Double, y: Double) = tech.m("""{"t":"md","b":0,"x":$x,"y":$y}""", """{"t":"mu","b":0,"x":$x,"y":$y}""")

    @Test
    fun technicianControlsThePhone() {
        phone.supportOn()
        val consent = phone.consent(tech)
        assertTrue(shown(consent).any { it.startsWith("Uvidí celou vaši obrazovku a bude ji moci ovládat") })
        phone.live(tech, consent = consent)
        val ok = tech.next("ok")!!
        assertEquals(false, ok.getBoolean("view"))
        assertEquals("[\"chat\",\"nav\",\"text\"]", ok.getJSONArray("caps").toString())

        tap(0.25, 0.75)
        // Fractions scale by 319 across and 469 down here, so 0.25 × 319 = 79.75 and 0.75 × 469 =
        // 351.75. A tap lasts 60 ms.
        assertEquals(listOf(79.75f to 351.75f) to 60L, stroke(0))
        tech.m("""{"t":"md","b":0,"x":0.1,"y":0.1}""", """{"t":"mm","x":0.5,"y":0.1}""", """{"t":"mu","b":0,"x":0.9,"y":0.1}""")
        val (drag, dragMs) = stroke(1)
        // The short drag gets at least 80 ms, and its middle point 0.5 × 319 = 159.5 is kept.
        assertEquals(listOf(31.9f to 46.9f, 159.5f to 46.9f, 287.1f to 46.9f), drag)
        assertTrue(dragMs in 80..RemoteInput.MAX_MS)
        tech.m("""{"t":"md","b":0,"x":0.5,"y":0.5}""")
        tech.sync()  // the hold is timed on the phone, from when it handles md
        // Holding for 600 ms after the press is handled makes a long press of at least 600 ms.
        Thread.sleep(600)
        tech.m("""{"t":"mu","b":0,"x":0.5,"y":0.5}""")
        val (press, ms) = stroke(2)
        assertEquals(listOf(159.5f to 234.5f), press)
        assertTrue(ms in 600..RemoteInput.MAX_MS)
        tech.m("""{"t":"wh","dx":0,"dy":100}""", """{"t":"wh","dx":0,"dy":100}""", """{"t":"wh","dx":0,"dy":100}""")
        // Three wheel steps of 100 swipe up from the centre to 0.05 × 469 = 23.45 px over 180 ms.
        assertEquals(listOf(159.5f to 234.5f, 159.5f to 23.45f) to 180L, stroke(3))

        // A multi-line text field, so the newline in the text is typed into the field and is not
        // sent as an action.
        val field = FocusedField.focus("", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        tech.m("""{"t":"text","s":"a\nb"}""", """{"t":"kd","code":"Escape"}""")
        phone.until { shadowOf(input).globalActionsPerformed.isNotEmpty() }
        assertEquals("a\nb", field.text.toString())
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(input).globalActionsPerformed)
        // Text and Escape add no gestures, so the count is still the four strokes above.
        assertEquals(4, gestures.size)
    }

    @Test
    fun keysEditTheFocusedFieldAndButtonsGiveGlobalActions() {
        phone.supportOn().live(tech)
        // The field ends in an emoji, so the Backspace below must remove both of its chars.
        val field = FocusedField.focus("x\uD83D\uDE00", InputType.TYPE_CLASS_TEXT)
        tech.m("""{"t":"kd","code":"Backspace"}""", """{"t":"kd","code":"ControlLeft"}""", """{"t":"kd","code":"KeyA"}""",
            """{"t":"ku","code":"ControlLeft"}""", """{"t":"kd","code":"ShiftRight"}""", """{"t":"kd","code":"KeyA"}""",
            """{"t":"kd","code":"Digit1"}""", """{"t":"kd","code":"Enter"}""")
        tech.sync()
        // Control+A types nothing. After Control is released, Shift+A gives "A" and Shift+1 gives
        // "!".
        assertEquals("xA!", field.text.toString())
        assertEquals(3 to 3, field.textSelectionStart to field.textSelectionEnd)
        // In this single-line field, Enter performs the IME enter action instead of inserting
        // text.
        assertEquals(listOf(AccessibilityAction.ACTION_IME_ENTER.id), FocusedField.performed)

        tech.m("""{"t":"kd","code":"BrowserBack"}""", """{"t":"nav","a":"home"}""", """{"t":"nav","a":"recents"}""",
            """{"t":"nav","a":"notifications"}""", """{"t":"nav","a":"power"}""",
            """{"t":"md","b":2,"x":0.5,"y":0.5}""", """{"t":"md","b":1,"x":0.5,"y":0.5}""")
        tech.sync()
        // The power request is ignored. Mouse button 2 gives back and button 1 gives home, in the
        // order they were sent.
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_NOTIFICATIONS,
            GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(input).globalActionsPerformed)
    }

    @Test
    fun nothingReachesThePhoneLockedWithConsentOnScreenOrViewOnly() {
        phone.supportOn().live(tech)
        val keyguard = shadowOf(phone.app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        // Taps while locked and taps while consent is on screen are both dropped. Only after both
        // clear does the next tap reach the screen.
        tap(0.5, 0.5)
        tech.sync()
        keyguard.setKeyguardLocked(false)
        HostHub.consentOnScreen = true
        tap(0.5, 0.5)
        tech.sync()
        HostHub.consentOnScreen = false
        assertEquals(0, gestures.size)
        tap(0.5, 0.5)
        stroke(0)

        tech.close()
        // Waits for the old session to end before the viewer connects.
        phone.until { phone.session() == null }
        val viewer = Technician(view = true)
        phone.live(viewer)
        assertEquals(true, viewer.next("ok")!!.getBoolean("view"))
        tap(0.5, 0.5)
        viewer.m("""{"t":"md","b":0,"x":0.5,"y":0.5}""", """{"t":"mu","b":0,"x":0.5,"y":0.5}""", """{"t":"nav","a":"home"}""")
        viewer.sync()
        // The viewer's taps and nav give nothing, so the single gesture is the one from before.
        assertEquals(1, gestures.size)
        assertTrue(shadowOf(input).globalActionsPerformed.isEmpty())
    }

    @Test
    fun switchingTheServiceOffAndOnTellsTheTechnician() {
        phone.supportOn().live(tech)
        input.onUnbind(Intent())
        // Unbinding the service sends the technician a chat message. Taps made while it is off are
        // lost, not queued.
        tech.chat("Na telefonu se vypnula služba přístupnosti NS Remote")
        tap(0.5, 0.5)
        tech.sync()
        connect()
        // Reconnecting sends a second chat message, and only taps after that are dispatched.
        tech.chat("Ovládání telefonu je zase zapnuté.")
        assertEquals(0, gestures.size)
        tap(0.5, 0.5)
        stroke(0)
    }
}
