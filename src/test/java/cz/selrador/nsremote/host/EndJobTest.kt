/*
 * Covers how a live session ends and what the phone shows and sends along the way: chat
 * notifications, ping replies, idle warnings and how they are cleared, and each cause of ending
 * with its logged reason. A started-service intent is not run by Robolectric, so press hands it to
 * the HostService controller by hand. ended is the shared check after every ending. It waits for
 * the session to go and a new password to appear, checks the support screen and the removed
 * notification, and clears the log.
 */
package cz.selrador.nsremote.host

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Looper
import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.Phone.Companion.chat
import cz.selrador.nsremote.Phone.Companion.click
import cz.selrador.nsremote.Phone.Companion.shown
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Broker
import stubs.Capture
import stubs.Technician

@RunWith(RobolectricTestRunner::class)
class EndJobTest {
    private val phone = Phone()
    private val nm get() = phone.app.getSystemService(NotificationManager::class.java)

    @After fun off() { if (HostService.instance != null) phone.service.destroy() }

    private fun notification(title: String): Notification? =
        shadowOf(nm).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith(title) }
    /** Presses [label] on a notification: its intent reaches the running HostService. */
    private fun press(n: Notification, label: String) {
        n.actions.first { it.title == label }.actionIntent.send()
        // The action's intent only queues a service start, so it is delivered to the running
        // service here for the command to run.
        phone.service.withIntent(shadowOf(phone.app).nextStartedService).startCommand(0, 2)
    }
    /** Waits until the session has ended with [why] and the phone shows a new password. */
    private fun ended(why: String, before: String) {
        // A new password is part of the wait, so the check does not pass before the renewal that
        // follows every ending.
        phone.until { phone.session() == null && HostHub.state == HostHub.State.ONLINE && HostHub.password != before }
        assertTrue(why, ShadowLog.getLogsForTag("NSRemote").any { it.msg.startsWith("pripojeni ukonceno ($why)") })
        assertTrue(shown(phone.support).containsAll(listOf("Heslo: ${HostHub.password}", "Připraveno: technik se může připojit.")))
        assertNull(notification("Technik je připojen"))
        // Clearing the log makes the reason check in the next loop pass see only new lines.
        ShadowLog.clear()
    }

    @Test
    fun chatPingAndTheTechniciansBye() {
        phone.supportOn()
        val tech = Technician()
        phone.live(tech)
        val pw = HostHub.password
        // While live, the service runs as a media projection foreground service. The type is
        // dropped once the session ends.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, phone.service.get().foregroundServiceType and
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // A zero-width space, a right-to-left override and a bell are hidden in the text. The
        // shown text has them removed but keeps the newline.
        tech.send(JSONObject().put("t", "chat").put("text", "Dobr\u200bý \u202eden\u0007\nklikněte"))
        tech.send(JSONObject().put("t", "ping").put("c", 42))
        // The pong comes after the chat has been handled, so the chat notification below already
        // exists.
        assertEquals(42, tech.next("pong")!!.getInt("c"))
        val chat = notification("Zpráva od technika (Jan Technik <jan@example.cz>)")!!
        assertEquals(HostService.CHANNEL, chat.channelId)
        assertEquals("Dobrý den\nklikněte", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        tech.bye()
        tech.close()
        ended("technik", pw)
        assertEquals(0, phone.service.get().foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }

    @Test
    fun idleWarnsAndEndsUnlessSomeoneIsThere() {
        phone.supportOn()
        val tech = Technician()
        phone.live(tech)
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofMinutes(15))
        tech.chat("Připojení k telefonu je 15 minut bez činnosti a za 2 min skončí.")
        phone.until { HostHub.idleWarning }
        // Pressing continue on the idle notification confirms presence. The technician is told,
        // and the warning and its notification go away.
        press(notification("Připojení je bez činnosti")!!, "Pokračovat")
        tech.chat("Uživatel telefonu potvrdil, že připojení pokračuje.")
        phone.until { !HostHub.idleWarning }
        assertNull(notification("Připojení je bez činnosti"))

        main.idleFor(Duration.ofMinutes(15))
        tech.chat("Připojení k telefonu je 15 minut bez činnosti")
        phone.until { HostHub.idleWarning }
        // On the second warning, the technician's mouse move is enough to clear it.
        tech.send(JSONObject().put("t", "mm").put("x", 0.5).put("y", 0.5))
        phone.until { !HostHub.idleWarning && notification("Připojení je bez činnosti") == null }

        val pw = HostHub.password
        // Seventeen quiet minutes cover the 15-minute warning and its 2-minute grace, so the
        // session ends with the idle reason.
        main.idleFor(Duration.ofMinutes(17))
        phone.until(20) { phone.session() == null }
        ended("necinnost", pw)
    }

    @Test
    fun everyOtherWayALiveSessionEnds() {
        phone.supportOn()
        // Each entry pairs the reason expected in the log with one way to end. The entries cover
        // three relay close codes, the notification button and the support screen button, stopping
        // the capture, and 40 bytes that cannot be decrypted.
        val enders = listOf<Pair<String, (Technician, Capture) -> Unit>>(
            "limit" to { _, _ -> Broker.up.closeRelay(phone.session()!!.sid, 4001) },
            "odmitnuto" to { _, _ -> Broker.up.closeRelay(phone.session()!!.sid, 4003) },
            "odebrano" to { _, _ -> Broker.up.closeRelay(phone.session()!!.sid, 4004) },
            "uzivatel" to { _, _ -> press(notification("Technik je připojen")!!, "Ukončit") },
            "uzivatel" to { _, _ -> click(phone.support, "Ukončit připojení") },
            "telefon" to { _, capture -> capture.stop() },
            "decrypt" to { tech, _ -> tech.sendRaw(ByteArray(40) { 7 }) },
        )
        for ((why, end) in enders) {
            // Each ending uses a new technician and capture on the same phone, so every pass also
            // shows that the phone is ready again.
            val tech = Technician()
            val capture = Capture()
            phone.live(tech, capture)
            val pw = HostHub.password
            end(tech, capture)
            ended(why, pw)
            // Every ending must stop the capture and close the technician's connection.
            assertTrue(why, capture.stopped)
            phone.until { tech.closed != null }
        }
    }

    @Test
    fun chatNoteKeepsNewlinesAndDropsHiddenCharacters() {
        ChatNote.show(phone.app, "T", "a\u0000\u001f\u007f\u0085\u200e\u202a\u2067\ufeff\tb\ncdě")
        val text = shadowOf(nm).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // NUL, other controls, DEL, NEL, direction marks, the byte order mark and the tab are all
        // removed, while the newline and "ě" stay.
        assertEquals("ab\ncdě", text)
        // "ab\ncdě" is 6 characters, and only that count reaches the log.
        assertEquals("only the length is logged", "chat od technika (6 znaku)", ShadowLog.getLogsForTag("NSRemote").last().msg)
    }
}
