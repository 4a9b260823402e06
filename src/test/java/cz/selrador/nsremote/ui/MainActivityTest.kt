/*
 * Robolectric tests of the launcher screen. It must show the logo, the app title and both roles,
 * and it must open PanelActivity and SupportActivity from its buttons. It must show the
 * lost-support warning only in one case. HostHub.lostUnexpectedly is driven through
 * Settings.Global.BOOT_COUNT and the package's lastUpdateTime. The tests expect true only after
 * setWanted(true) under an unchanged boot count. They expect false after a different boot count,
 * an app update, setWanted(false) or an unreadable boot count.
 */
package cz.selrador.nsremote.ui

import android.content.pm.PackageInfo
import android.provider.Settings
import android.widget.ImageView
import cz.selrador.nsremote.Phone
import cz.selrador.nsremote.R
import cz.selrador.nsremote.host.HostHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val warning = "Podpora se nečekaně vypnula – technik se teď nepřipojí. Otevřete podporu a zapněte ji znovu."

    /**
     * Writes the global boot count, so a test can imitate a reboot by changing the number.
     */
    private fun boot(n: Int) = Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, n)
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launchShowsBothRolesAndOpensThem() {
        val main = launch()
        // Walks the first child of the content view down two more levels to an ImageView, so this
        // breaks if the layout's nesting changes.
        val logo = main.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
            .let { (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup }.getChildAt(0) as ImageView
        assertEquals(R.drawable.ns_logo, shadowOf(logo.drawable).createdFromResId)
        val shown = Phone.shown(main)
        for (t in listOf("NS Remote", "Připojit se k počítači", "Podpora tohoto telefonu"))
            assertTrue(t, shown.contains(t))
        assertFalse(shown.contains(warning))
        assertTrue(Phone.open(main, "Otevřít panel technika") is PanelActivity)
        assertTrue(Phone.open(main, "Otevřít podporu telefonu") is SupportActivity)
    }

    @Test
    fun warningOnlyWhenSupportIsLostNotAfterRebootOrUpdate() {
        boot(4)
        HostHub.setWanted(app, true)
        assertTrue(Phone.shown(launch()).contains(warning))
        // a reboot clears the wish for good
        boot(5)
        assertFalse(Phone.shown(launch()).contains(warning))
        boot(4)
        assertFalse(HostHub.lostUnexpectedly(app))
        // an app update
        HostHub.setWanted(app, true)
        // Reinstalling the package with lastUpdateTime 6000 must count as an app update, so the
        // wish set just before is not reported as lost.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = app.packageName; lastUpdateTime = 6000
        })
        assertFalse(HostHub.lostUnexpectedly(app))
        // switched off on purpose, or an unreadable boot count
        HostHub.setWanted(app, false)
        assertFalse(HostHub.lostUnexpectedly(app))
        // A null BOOT_COUNT leaves the count unreadable. The test expects no loss to be reported
        // then, even with support wanted.
        Settings.Global.putString(app.contentResolver, Settings.Global.BOOT_COUNT, null)
        HostHub.setWanted(app, true)
        assertFalse(HostHub.lostUnexpectedly(app))
    }
}
