package cz.selrador.nsremote

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.selrador.nsremote.host.HostHub
import cz.selrador.nsremote.host.HostService
import cz.selrador.nsremote.host.HostSession
import cz.selrador.nsremote.ui.ConsentActivity
import cz.selrador.nsremote.ui.MainActivity
import cz.selrador.nsremote.ui.SupportActivity
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStub
import stubs.Broker
import stubs.Capture
import stubs.Technician

/** The phone as a test drives it: the app's screens and services, started as the app joins them. */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var support: SupportActivity
    lateinit var service: ServiceController<HostService>

    init {
        AndroidKeyStoreStub.install()
        Broker.up
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // granted at install on a device
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
    }

    /** Main screen → "Otevřít podporu telefonu" → "Zapnout podporu" → the started HostService, until ONLINE. */
    fun supportOn(): Phone {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        support = open(main, "Otevřít podporu telefonu") as SupportActivity
        click(support, "Zapnout podporu")
        service = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { HostHub.state == HostHub.State.ONLINE && HostHub.deviceId.isNotEmpty() }
        return this
    }

    /** The technician connects, the phone shows the consent screen, "Povolit" and a granted capture: LIVE. */
    fun live(tech: Technician, capture: Capture = Capture(), consent: ConsentActivity = consent(tech)): ConsentActivity {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        click(consent, "Povolit")
        shadowOf(consent).receiveResult(shadowOf(consent).nextStartedActivityForResult.intent, Activity.RESULT_OK, capture.grant())
        until { session()?.st == HostSession.St.LIVE }
        return consent
    }

    /** The technician connects with the shown ID and password; the consent screen it opens. */
    fun consent(tech: Technician): ConsentActivity {
        assertTrue(tech.connect(HostHub.deviceId, HostHub.password) == "session")
        until { session()?.st == HostSession.St.CONSENT }
        val i = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ConsentActivity::class.java, i).setup().get()
    }

    fun session(): HostSession? = HostService.instance?.agent?.session

    /** Runs the main looper until [cond] holds (10 s at most). */
    fun until(seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // what the app's threads post to the main thread right after
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }

    companion object {
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** Waits for the phone's chat to [this] technician that starts with [text]. */
        fun Technician.chat(text: String) { while (!next("chat", 20)!!.getString("text").startsWith(text)) Unit }

        fun shown(a: Activity): List<String> = texts(a.window.decorView)

        /** The first view on [a]'s screen that shows [label]. */
        fun find(a: Activity, label: String): View {
            val v = ArrayList<View>()
            a.window.decorView.findViewsWithText(v, label, View.FIND_VIEWS_WITH_TEXT)
            assertTrue("no $label", v.isNotEmpty())
            return v[0]
        }

        fun click(a: Activity, label: String) {
            find(a, label).performClick()
            ShadowLooper.idleMainLooper()
        }

        /** Clicks [label] and builds the activity that it starts. */
        fun open(a: Activity, label: String): Activity {
            click(a, label)
            val i: Intent = shadowOf(a).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
        }
    }
}
