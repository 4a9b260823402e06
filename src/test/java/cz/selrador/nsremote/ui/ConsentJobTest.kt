package cz.selrador.nsremote.ui

import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.host.HostService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Technician

@RunWith(RobolectricTestRunner::class)
class ConsentJobTest {
    private val phone = Phone()

    @After fun off() { if (HostService.instance != null) phone.service.destroy() }

    @Test
    fun allowedSessionStreamsTheScreen() {
        phone.supportOn()
        val tech = Technician()
        phone.live(tech)
        val ok = tech.next("ok")!!
        println(ok)
        val cfg = tech.next("cfg")!!
        println(cfg)
        println(tech.frames.poll(5, java.util.concurrent.TimeUnit.SECONDS)?.size)
    }
}
