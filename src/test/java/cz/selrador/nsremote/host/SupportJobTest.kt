/*
 * Robolectric tests of the phone's support side. Once support is on, the support screen must show
 * the device ID in groups of three and the current password, and later the identity of a
 * technician who was let in. Five wrong passwords must bring a new password and a pause. Switching
 * off must request a stop of HostService. Each test starts with phone.supportOn(), and the @After
 * hook destroys HostService if an instance is still alive. The last test also fixes when
 * MainActivity shows the lost-support warning: not after a deliberate switch-off, but after the
 * service dies while support was on.
 */
package cz.selrador.nsremote.host

import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.Phone.Companion.click
import cz.selrador.nsremote.Phone.Companion.shown
import cz.selrador.nsremote.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Technician

@RunWith(RobolectricTestRunner::class)
class SupportJobTest {
    private val phone = Phone()
    /**
     * The warning is checked with contains on the shown texts, so it must appear as one whole
     * shown text, character for character.
     */
    private val warning = "Podpora se nečekaně vypnula – technik se teď nepřipojí. Otevřete podporu a zapněte ji znovu."

    @After fun off() { if (HostService.instance != null) phone.service.destroy() }

    @Test
    fun technicianGetsSessionWithShownIdAndPassword() {
        phone.supportOn()
        val screen = shown(phone.support)
        assertTrue(screen.contains("Připraveno: technik se může připojit."))
        // An ID such as 123456789 is expected as "123 456 789": chunked(3) splits the ID into
        // groups and joinToString puts single spaces between them.
        assertTrue(screen.contains("ID: ${HostHub.deviceId.chunked(3).joinToString(" ")}"))
        assertTrue(screen.contains("Heslo: ${HostHub.password}"))
        phone.consent(Technician())
        assertTrue(shown(phone.support).contains("Připojení: Jan Technik <jan@example.cz>"))
    }

    @Test
    fun wrongPasswordsAreRefusedAndFiveGiveANewPasswordAndAPause() {
        phone.supportOn()
        val first = HostHub.password
        // Each wrong attempt must be answered with the reason "password". The line after this
        // waits for the password to change.
        repeat(5) { assertEquals("password", Technician().connect(HostHub.deviceId, "WRONG1")) }
        phone.until { HostHub.password != first }
        assertTrue(shown(phone.support).contains("Heslo: ${HostHub.password}"))
        assertTrue(shown(phone.support).any { it.startsWith("Příliš mnoho chybných hesel") })
        // Even the new, correct password is refused during the pause that follows the five
        // failures.
        assertEquals("the right password during the pause", "password",
            Technician().connect(HostHub.deviceId, HostHub.password))
        // An ID with no device online behind it is answered with "offline" rather than "password".
        assertEquals("offline", Technician().connect("000000000", HostHub.password))
    }

    @Test
    fun switchingOffStopsTheServiceAndALostServiceWarnsOnTheMainScreen() {
        phone.supportOn()
        click(phone.support, "Vypnout podporu")
        // Robolectric only records the stop request, so the test destroys the service itself on
        // the next line.
        assertEquals(HostService::class.java.name, shadowOf(phone.app).nextStoppedService.component!!.className)
        phone.service.destroy()
        phone.until { HostHub.state == HostHub.State.OFF }
        assertTrue(shown(phone.support).containsAll(listOf("Podpora je vypnutá.", "Zapnout podporu", "Heslo: –")))
        // A deliberate switch-off must leave no lost-support warning on a freshly built
        // MainActivity.
        assertFalse(shown(Robolectric.buildActivity(MainActivity::class.java).setup().get()).contains(warning))

        phone.supportOn()
        // Destroying the service while support is still switched on imitates an unexpected loss,
        // so the warning must appear.
        phone.service.destroy()
        assertNull(HostService.instance)
        assertTrue(shown(Robolectric.buildActivity(MainActivity::class.java).setup().get()).contains(warning))
    }
}
