package cz.selrador.nsremote.host

import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.Phone.Companion.shown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Technician

@RunWith(RobolectricTestRunner::class)
class SupportJobTest {
    private val phone = Phone()

    @After fun off() { if (HostService.instance != null) phone.service.destroy() }

    @Test
    fun technicianGetsSessionWithShownIdAndPassword() {
        phone.supportOn()
        val screen = shown(phone.support)
        println(screen)
        assertTrue(screen.any { it.replace(" ", "") == "ID:${HostHub.deviceId}" })
        assertTrue(screen.contains("Heslo: ${HostHub.password}"))
        assertEquals("password", Technician().connect(HostHub.deviceId, "WRONG1"))
        phone.consent(Technician())
    }
}
