/*
 * Builds the start screen: a scrolling column with a logo and two cards, one opening PanelActivity
 * and the other opening SupportActivity. The red warning built in onCreate is kept in a field, so
 * onResume can show or hide it each time the screen comes back to the foreground. A new intent
 * rebuilds the whole screen.
 */
package cz.selrador.nsremote.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import cz.selrador.nsremote.R
import cz.selrador.nsremote.host.HostHub

/**
 * Hlavní obrazovka: výběr role.
 */
class MainActivity : Activity() {

    /**
     * Nullable because the view only exists once onCreate has run; onResume always follows
     * onCreate, so it is set there.
     */
    private var lost: TextView? = null

    /**
     * Rechecked on every resume, so coming back from SupportActivity after support is switched on
     * again hides the warning without rebuilding the layout.
     */
    override fun onResume() {
        super.onResume()
        // Varování se ukáže, jen když se podpora vypnula nečekaně.
        lost?.visibility = if (HostHub.lostUnexpectedly(this)) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devBroker(intent)

        val c = this
        val root = Ui.column(c)
        val logo = ImageView(c).apply {
            setImageResource(R.drawable.ns_logo)
            adjustViewBounds = true
            contentDescription = "NS Remote"
        }
        // Fixed 80 by 80 dp box, converted to pixels for the screen density by Ui.dp.
        root.addView(logo, LinearLayout.LayoutParams(Ui.dp(c, 80), Ui.dp(c, 80)))
        root.addView(Ui.header(c, "NS Remote"))
        root.addView(Ui.text(c, "Vzdálená plocha DeskHelper. Vyberte, co chcete udělat.", 15f, Ui.GREY))

        // Karta: připojit se k počítači (konzole technika).
        val techCard = Ui.card(c)
        techCard.addView(Ui.text(c, "Připojit se k počítači", 18f, bold = true))
        techCard.addView(Ui.text(c, "Jste technik: přihlaste se a ovládejte počítač se systémem Windows z telefonu (klepnutí = klik, dva prsty = posun, klávesnice).", 14f, Ui.GREY))
        techCard.addView(Ui.wide(Ui.button(c, "Otevřít panel technika") {
            startActivity(Intent(this, PanelActivity::class.java))
        }))
        root.addView(Ui.wide(techCard, 20))

        // Karta: podpora tohoto telefonu (host).
        val hostCard = Ui.card(c)
        hostCard.addView(Ui.text(c, "Podpora tohoto telefonu", 18f, bold = true))
        hostCard.addView(Ui.text(c, "Potřebujete pomoc: technik uvidí vaši obrazovku a po vašem souhlasu ji může ovládat. Každé připojení musíte povolit.", 14f, Ui.GREY))
        lost = Ui.text(c, "Podpora se nečekaně vypnula – technik se teď nepřipojí. Otevřete podporu a zapněte ji znovu.", 14f, Ui.RED, bold = true)
        // Added with its default visibility; onResume decides the real state before the screen is
        // shown.
        hostCard.addView(Ui.wide(lost!!, 6))
        hostCard.addView(Ui.wide(Ui.button(c, "Otevřít podporu telefonu", Ui.NAVY) {
            startActivity(Intent(this, SupportActivity::class.java))
        }))
        root.addView(Ui.wide(hostCard, 14))

        val scroll = ScrollView(c)
        scroll.setBackgroundColor(Ui.BG)
        scroll.addView(root)
        Ui.insets(this, scroll)
        setContentView(scroll)
    }

    /**
     * recreate tears the activity down and runs onCreate and onResume again, so the layout and the
     * warning state are rebuilt from scratch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        devBroker(intent)
        // Po novém intentu obrazovku sestavíme znovu.
        recreate()
    }

    /** Ladicí háček; v tomto sestavení nic nedělá. */
    private fun devBroker(i: Intent?) {}
}
