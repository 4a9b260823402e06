package cz.selrador.nsremote.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.Toast

import cz.selrador.nsremote.core.InputGate
import cz.selrador.nsremote.host.HostAgent
import cz.selrador.nsremote.host.HostHub
import cz.selrador.nsremote.host.HostService
import cz.selrador.nsremote.host.HostSession
import cz.selrador.nsremote.host.InputService

import java.lang.ref.WeakReference

/**
 * Souhlas zákazníka s připojením technika. Zákazník vidí, kdo se chce
 * připojit, a může odmítnout; po povolení následuje systémový dotaz
 * MediaProjection.
 */
class ConsentActivity : Activity() {

    /**
     * Set only once a pending session in the CONSENT state has been picked up; decide() and
     * onActivityResult() do nothing while it is null.
     */
    private var session: HostSession? = null
    /**
     * Set once the outcome is settled, so a later tap, the back button or a repeated call cannot
     * report a second decision.
     */
    private var decided = false
    private lateinit var allow: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opens only for a pending session still waiting for consent; otherwise it finishes at
        // once, before any state or flags are set.
        val s = pending?.takeIf { it.st == HostSession.St.CONSENT } ?: run { finish(); return }
        session = s
        // Lets dismissFor() reach this window. It is held weakly so a destroyed window is not kept
        // in memory.
        current = WeakReference(this)
        HostHub.consentOnScreen = true
        // Rozsvítí obrazovku, aby byla žádost vidět.
        if (Build.VERSION.SDK_INT >= 27) {
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Obsah okna nejde zachytit snímkem ani nahráváním obrazovky.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Proti tapjackingu: od API 31 skryjeme cizí překryvná okna; dotyky
        // přes cizí okna navíc filtruje dispatchTouchEvent.
        if (Build.VERSION.SDK_INT >= 31) {
            window.setHideOverlayWindows(true)
        }

        val c = this
        val root = Ui.column(c)
        root.addView(Ui.header(c, "Připojení k tomuto telefonu"))
        root.addView(Ui.text(c, "Technik se chce připojit:", 15f, Ui.GREY))
        root.addView(Ui.text(c, s.name, 20f, Ui.NAVY, bold = true))
        if (s.email.isNotEmpty()) {
            root.addView(Ui.text(c, s.email, 16f, Ui.NAVY))
        }
        // Ovládat může jen se zapnutou službou vstupu a mimo režim serverView.
        val controlling = InputService.enabled && !s.serverView
        root.addView(Ui.wide(
            Ui.text(c, if (controlling)
                "Uvidí celou vaši obrazovku a bude ji moci ovládat (klepat, psát, Zpět a Domů), dokud připojení neukončíte."
            else
                "Uvidí celou vaši obrazovku, dokud připojení neukončíte. Ovládat ji nebude (ovládání je vypnuté).",
                15f), margin = 12))
        root.addView(Ui.wide(
            Ui.text(c, "Povolte jen tomu, koho znáte a komu jste sami nadiktovali ID a heslo. Nikdo z banky, policie ani operátora vás o to nežádá.", 14f, Ui.RED), margin = 8))
        root.addView(Ui.wide(
            Ui.text(c, "Po povolení se Android zeptá na sdílení obrazovky – potvrďte ho (nabídne-li volbu, zvolte celou obrazovku). Nahoře pak bude červený pruh s tlačítkem Ukončit.", 13f, Ui.GREY), margin = 8))

        val deny = Ui.button(c, "Odmítnout", Ui.NAVY, outline = false) { decide(false) }
        allow = Ui.button(c, "Povolit", Ui.BLUE) { decide(true) }
        // Starts disabled and dimmed so a tap already under way when the window appears cannot
        // grant access.
        allow.isEnabled = false
        allow.alpha = 0.5f
        root.addView(Ui.wide(deny, margin = 18))
        root.addView(Ui.wide(allow, margin = 10))
        // Povolit se odemkne až po dvou sekundách.
        allow.postDelayed({ allow.isEnabled = true; allow.alpha = 1f }, 2000)

        val scroll = ScrollView(c)
        scroll.setBackgroundColor(Ui.BG)
        scroll.addView(root)
        Ui.insets(this, scroll)
        setContentView(scroll)
    }

    private fun decide(yes: Boolean) {
        val s = session ?: return
        // Repeated calls are ignored once decided. After "allow" the flag is set only when the
        // system dialog returns.
        if (decided) return
        if (!yes) {
            decided = true
            s.consent(null)
            finish()
            return
        }
        // Okno zůstává otevřené až do výsledku systémového dotazu.
        allow.isEnabled = false
        s.allowedOnPhone()
        val mpm = getSystemService(MediaProjectionManager::class.java)
        val intent = if (Build.VERSION.SDK_INT >= 34)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        // Stays true while the system capture dialog covers this window; it is cleared on the
        // result or in onDestroy.
        HostHub.consentOnScreen = true
        asked = true
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQ_PROJECTION)
    }

    /** Zda právě běží systémový dotaz MediaProjection. */
    private var asked = false

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PROJECTION) return
        asked = false
        val s = session ?: return
        // The session may expire or be cancelled while the system dialog is open. The note is
        // shown only if the user granted capture too late.
        if (s.st != HostSession.St.CONSENT) {
            // Session mezitím opustila stav souhlasu; výsledek se už nepředává.
            decided = true
            HostHub.consentOnScreen = false
            if (resultCode == Activity.RESULT_OK && s.consentExpired) expiredNote(this, s)
            finish(); return
        }
        decided = true
        HostHub.consentOnScreen = false
        // Bez běžící služby se souhlas bere jako nedaný.
        val svc = HostService.instance
        // Without a running service the result has nowhere to go, so it is reported as a refusal.
        if (svc == null) s.consent(null) else svc.projectionResult(s, resultCode, data)
        finish()
    }

    @Deprecated("Activity API")
    override fun onBackPressed() = decide(false)  // zpětné tlačítko = odmítnout

    /** Dotyky, které InputGate neuzná za lidské (např. přes cizí okno), se zahodí. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!InputGate.humanTouch(ev.flags, Build.VERSION.SDK_INT)) {
            if (ev.action == MotionEvent.ACTION_UP)
                HostAgent.log("souhlas: dotyk pres cizi okno zahozen")
            // Returning true consumes the event, so it never reaches the buttons. It is logged
            // once per gesture, on the final ACTION_UP.
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        HostHub.consentOnScreen = false
        // Clears the reference only if it still points to this instance, so a newer consent window
        // is not forgotten.
        if (current?.get() == this) current = null
        super.onDestroy()
    }

    companion object {
        private const val REQ_PROJECTION = 9

        /** Session čekající na souhlas; ConsentActivity si ji vyzvedne při otevření. */
        @Volatile var pending: HostSession? = null
        private var current: WeakReference<ConsentActivity>? = null

        /** Session, pro kterou už bylo propadnutí žádosti ohlášeno. */
        private var notedFor: WeakReference<HostSession>? = null

        /** Zruš okno souhlasu, je-li otevřené právě pro tuhle session. */
        fun dismissFor(s: HostSession) {
            val a = current?.get() ?: return
            // The identity check keeps a dismissal for one session from closing a window opened
            // for another.
            if (a.session !== s) return
            a.runOnUiThread {
                a.decided = true
                // Zavře i systémový dotaz, pokud ho okno otevřelo.
                if (a.asked) try { a.finishActivity(REQ_PROJECTION) } catch (_: Exception) {}
                if (s.consentExpired) expiredNote(a, s)
                a.finish()
            }
        }

        /** Oznámí vypršení žádosti, pro každou session nejvýš jednou. */
        private fun expiredNote(c: Context, s: HostSession) {
            val prev = notedFor?.get()
            // The session is held weakly, so the note does not keep it in memory. A repeated
            // expiry for the same session shows nothing.
            if (prev === s) return
            notedFor = WeakReference(s)
            Toast.makeText(
                c.applicationContext,
                "Žádost o připojení vypršela. Pokud technik pořád potřebuje pomoct, ať se připojí znovu.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
