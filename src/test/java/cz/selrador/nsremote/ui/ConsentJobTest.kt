/*
 * Robolectric tests of the consent screen that a technician's connect request opens on the phone,
 * driven by advancing the main looper by hand. The Allow button must stay disabled for exactly two
 * seconds. A refusal or the back key must send a deny with reason "user", and an unanswered
 * request must be denied with "timeout" after a minute. Each refusal or timeout must also rotate
 * the password. The allowed path continues into screen sharing: the technician must get an ok with
 * the view flag and the chat capability, a video config, and key frames at the start and on
 * request. The @After hook destroys HostService if one is still running.
 */
package cz.selrador.nsremote.ui

import android.app.NotificationManager
import android.os.Looper
import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.Phone.Companion.click
import cz.selrador.nsremote.Phone.Companion.find
import cz.selrador.nsremote.Phone.Companion.shown
import cz.selrador.nsremote.host.HostHub
import cz.selrador.nsremote.host.HostService
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Technician

@RunWith(RobolectricTestRunner::class)
class ConsentJobTest {
    private val phone = Phone()

    @After fun off() { if (HostService.instance != null) phone.service.destroy() }

    /** Whether the next video frame (Wire format) is a key frame. */
    private fun frame(tech: Technician): Boolean = tech.frames.poll(5, TimeUnit.SECONDS)!!.let { it[0].toInt() == 2 && it[1].toInt() == 1 }

    @Test
    fun allowedSessionStreamsTheScreen() {
        phone.supportOn()
        val tech = Technician()
        val consent = phone.consent(tech)
        assertTrue(shown(consent).containsAll(listOf("Jan Technik", "jan@example.cz",
            "Uvidí celou vaši obrazovku, dokud připojení neukončíte. Ovládat ji nebude (ovládání je vypnuté).")))
        // Before the user answers, the technician must be told to wait with the reason "phone".
        assertEquals("phone", tech.next("wait")!!.getString("why"))
        assertFalse(find(consent, "Povolit").isEnabled)
        // Advancing 1990 ms and then 10 ms brackets the 2000 ms mark: Allow must still be disabled
        // just before it and enabled exactly at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990))
        assertFalse(find(consent, "Povolit").isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(find(consent, "Povolit").isEnabled)

        phone.live(tech, consent = consent)
        // Once consent is given, the wait reason must change to "share".
        assertEquals("share", tech.next("wait")!!.getString("why"))
        val ok = tech.next("ok")!!
        assertTrue(ok.getBoolean("view"))
        assertEquals("[\"chat\"]", ok.getJSONArray("caps").toString())
        val cfg = tech.next("cfg")!!
        assertEquals(listOf(320, 470, "avc1.42C029"), listOf(cfg.getInt("w"), cfg.getInt("h"), cfg.getString("codec")))
        // The first frame must be a key frame and the second must not. After the technician sends
        // {"t":"key"}, the loop skips frames until a key frame arrives, or it fails through
        // frame() after a five-second gap.
        assertTrue(frame(tech))
        assertFalse(frame(tech))
        tech.send(org.json.JSONObject().put("t", "key"))
        while (!frame(tech)) Unit
        val nm = phone.app.getSystemService(NotificationManager::class.java)
        // At least one posted notification must offer an action titled "Ukončit" (end).
        assertTrue(shadowOf(nm).allNotifications.any { n -> n.actions?.any { it.title == "Ukončit" } == true })
        assertTrue(shown(phone.support).contains("Technik je připojený."))
    }

    @Test
    fun refusalOrBackSendsDenyAndANewPassword() {
        phone.supportOn()
        // Runs the same checks twice, once refusing with the button and once with the back key.
        // Both routes must deny with reason "user", finish the activity, return the host to ONLINE
        // and replace the password.
        for (refuse in listOf<(ConsentActivity) -> Unit>({ click(it, "Odmítnout") }, { @Suppress("DEPRECATION") it.onBackPressed() })) {
            val pw = HostHub.password
            val tech = Technician()
            val consent = phone.consent(tech)
            refuse(consent)
            assertEquals("user", tech.next("deny")!!.getString("why"))
            assertTrue(consent.isFinishing)
            phone.until { HostHub.state == HostHub.State.ONLINE && HostHub.password != pw }
            assertTrue(shown(phone.support).contains("Heslo: ${HostHub.password}"))
        }
    }

    @Test
    fun unansweredRequestExpiresAfterAMinute() {
        phone.supportOn()
        val pw = HostHub.password
        val tech = Technician()
        val consent = phone.consent(tech)
        // Advancing the main looper by the full 60 seconds must deny the request with reason
        // "timeout", finish the consent screen, show the expiry toast and replace the password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("timeout", tech.next("deny", 70)!!.getString("why"))
        phone.until { consent.isFinishing && HostHub.password != pw }
        assertEquals("Žádost o připojení vypršela. Pokud technik pořád potřebuje pomoct, ať se připojí znovu.",
            ShadowToast.getTextOfLatestToast())
        assertNotEquals(pw, HostHub.password)
    }
}
