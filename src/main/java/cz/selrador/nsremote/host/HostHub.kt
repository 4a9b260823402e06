package cz.selrador.nsremote.host

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import cz.selrador.nsremote.core.Lost

import java.util.LinkedHashSet

/** Snímek stavu pro UI + seznam listenerů. */
object HostHub {
    enum class State { OFF, CONNECTING, ONLINE, ASKING, SESSION }

    /**
     * Written from any thread; volatile so main-thread readers see the latest value.
     */
    @Volatile var state: State = State.OFF
        private set
    @Volatile var deviceId: String = "";  private set
    @Volatile var password: String = "";  private set
    @Volatile var viewOnly: Boolean = false; private set
    @Volatile var note: String = "";      private set
    /** `inputAllowed` = řízení pro tuto session.
     *  `consentOnScreen`/`idleWarning` = stav pro UI. */
    @Volatile var inputAllowed: Boolean = false
    @Volatile var consentOnScreen: Boolean = false
    @Volatile var who: String = "";       private set
    @Volatile var idleWarning = false
        set(value) {
            // Listeners are notified only on a real change.
            if (field != value) {
                field = value; changed()
            }
        }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<() -> Unit>()

    /**
     * Adding and the first call both run on main, so the listener gets the current state at once,
     * and the set is touched only on main.
     */
    fun listen(l: () -> Unit) { main.post { listeners.add(l); l() } }   // okamžitě naplní stav
    fun unlisten(l: () -> Unit) { main.post { listeners.remove(l) } }

    private fun changed() { main.post { ArrayList(listeners).forEach { it() } } }

    /** Nastavení fieldů + notifikace listenerů přes main thread (UI čte z main). */
    fun set(
        state: State? = null, deviceId: String? = null, password: String? = null, note: String? = null,
        who: String? = null, viewOnly: Boolean? = null
    ) {
        // A null argument leaves the field unchanged, and listeners are notified even if nothing
        // changed.
        state?.let { this.state = it }
        deviceId?.let { this.deviceId = it }
        password?.let { this.password = it }
        note?.let { this.note = it }
        who?.let { this.who = it }
        viewOnly?.let { this.viewOnly = it }
        changed()
    }

    /** Uloží, zda má host běžet, spolu s aktuálním počtem bootů a podpisem instalace. */
    fun setWanted(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("host", Context.MODE_PRIVATE).edit()
            .putBoolean("wanted", on)
            .putInt("wantedBoot", bootCount(ctx))
            .putString("wantedInstall", install(ctx)).apply()
    }

    /** Host je chtěný jen tehdy, když se od uložení nezměnil boot_count ani podpis instalace;
     *  jinak se příznak smaže. */
    fun wanted(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences("host", Context.MODE_PRIVATE)
        if (!p.getBoolean("wanted", false)) return false
        val boot = bootCount(ctx)
        // An unreadable count (-1) or any reboot since setWanted clears the flag, so the host
        // never resumes after a reboot. The default -2 never equals a valid count.
        if (boot < 0 || p.getInt("wantedBoot", -2) != boot) {
            p.edit().putBoolean("wanted", false).apply(); return false // držitel ze starého bootu
        }
        // The stored "versionCode/lastUpdateTime" string is compared with the current one. For
        // example, "12/5000" against "12/6000" after an update clears the flag.
        if (!Lost.sameInstall(p.getString("wantedInstall", null), install(ctx))) {
            HostAgent.log("podpora vypnuta aktualizaci aplikace (ne pad)")
            p.edit().putBoolean("wanted", false).apply()
            return false
        }
        return true
    }

    /** Host je chtěný, ale služba ani její agent neběží. */
    fun lostUnexpectedly(ctx: Context): Boolean {
        if (!wanted(ctx)) return false
        val svc = HostService.instance
        // A null service instance and a null agent both count as lost.
        return svc?.agent == null
    }

    private fun bootCount(ctx: Context): Int = try {
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT)
    } catch (_: Exception) { -1 }

    private fun install(ctx: Context): String = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode needs API 28; older versions use the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "$code/${pi.lastUpdateTime}"
    } catch (_: Exception) { "" }

    fun broker(ctx: Context): String {
        return "https://broker.example"
    }

    fun setDevBroker(ctx: Context, url: String) {
        // v této sestavě bez účinku
    }
}
