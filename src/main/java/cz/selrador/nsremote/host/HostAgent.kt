package cz.selrador.nsremote.host

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log

import cz.selrador.nsremote.core.PasswordGate
import cz.selrador.nsremote.ui.ConsentActivity

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Zařízení u serveru: ID a heslo, výzvy a důkazy hesla, nabídky relací.
 * Drží ho [HostService]; relace běží jako [HostSession] s prostředím = služba.
 */
class HostAgent(private val svc: HostService) {
    val broker: String = HostHub.broker(svc)
    val http = OkHttpClient()
    val key: DeviceKey = DeviceKey.load()
    val deviceName: String = Build.MODEL ?: "Android"
    fun ctx(): Context = svc

    @Volatile private var id = ""
    @Volatile private var ws: WebSocket? = null
    @Volatile private var online = false
    @Volatile private var stopped = false
    /** Nejvýš jedna relace najednou. */
    @Volatile var session: HostSession? = null
        private set
    private val gate = PasswordGate({ id }, ::userPresent, log = ::log)
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "nsr-agent") }

    fun start() {
        gate.onChange = { HostHub.set(password = gate.password) }
        HostHub.set(HostHub.State.CONNECTING, password = gate.password, note = "")
        timer.scheduleWithFixedDelay({ gate.tick(session != null) }, 1, 1, TimeUnit.MINUTES)
        connect()
    }

    private fun connect() {
        if (stopped) return
        val base = broker.replaceFirst(Regex("^http"), "ws")
        ws = http.newWebSocket(Request.Builder().url("$base/ws/device").build(), object : WebSocketListener() {
            override fun onOpen(w: WebSocket, r: Response) {
                w.send(JSONObject().put("t", "hello").put("dpk", key.publicKey).put("name", deviceName).toString())
            }
            override fun onMessage(w: WebSocket, text: String) = onText(w, text)
            override fun onClosing(w: WebSocket, code: Int, reason: String) { w.close(1000, null); lost(w) }
            override fun onFailure(w: WebSocket, t: Throwable, r: Response?) = lost(w)
        })
    }

    /** Spojení se serverem spadlo: za 5 s znovu. */
    private fun lost(w: WebSocket) {
        if (ws !== w || stopped) return
        ws = null; online = false
        log("spojeni se serverem ztraceno")
        HostHub.set(if (session == null) HostHub.State.CONNECTING else null,
            note = "Spojení se serverem se přerušilo, připojuji znovu…")
        try { timer.schedule(::connect, 5, TimeUnit.SECONDS) } catch (_: RejectedExecutionException) {}
    }

    private fun onText(w: WebSocket, raw: String) {
        val m = try { JSONObject(raw) } catch (_: Exception) { return }
        when (m.optString("t")) {
            "id" -> {
                id = m.optString("id"); online = true
                HostHub.set(if (session == null) HostHub.State.ONLINE else null,
                    deviceId = id, password = gate.password, note = "")
            }
            "challenge" -> w.send(JSONObject().put("t", "challenge").put("rq", m.opt("rq"))
                .put("n", gate.challenge()).toString())
            "proof" -> {
                val ok = gate.proof(m.optString("n"), m.optString("p"), m.optLong("acc"))
                w.send(JSONObject().put("t", "proof").put("rq", m.opt("rq")).put("ok", ok).toString())
                if (!ok && gate.lockedUntil > System.currentTimeMillis())
                    HostHub.set(note = "Příliš mnoho chybných hesel: heslo se změnilo a připojení je na chvíli zablokované.")
            }
            "session" -> offer(w, m)
            "end" -> session?.takeIf { it.sid == m.optString("sid") }?.serverEnd(m.optString("why"))
        }
    }

    private fun offer(w: WebSocket, m: JSONObject) {
        val sid = m.optString("sid"); val acc = m.optLong("acc")
        val isk = gate.takeSession(m.optString("mode"), m.optString("n"), acc)
        val s = synchronized(this) {
            if (isk == null || session != null || stopped) null
            else HostSession(this, sid, m.optString("k"), acc, m.optString("name"), m.optString("email"),
                m.optInt("limit"), isk, m.optBoolean("view")).also { session = it }
        }
        w.send(JSONObject().put("t", "session").put("sid", sid).put("ok", s != null).toString())
        if (s == null) return
        s.env = svc
        s.start()
    }

    /** Relace skončila: zpět ONLINE s novým heslem. */
    fun ended(s: HostSession) {
        synchronized(this) { if (session !== s) return; session = null }
        if (ConsentActivity.pending === s) ConsentActivity.pending = null
        HostHub.idleWarning = false
        HostHub.set(if (stopped) null else if (online) HostHub.State.ONLINE else HostHub.State.CONNECTING,
            who = "", viewOnly = false)
        gate.sessionEnded()
        svc.sessionEnded(s)
    }

    fun stop() {
        stopped = true
        timer.shutdownNow()
        session?.close("vypnuto")
        ws?.close(1000, null); ws = null
        HostHub.set(HostHub.State.OFF, password = "", note = "", who = "")
    }

    /** Heslo platí jen s člověkem u odemčeného telefonu se zapnutou obrazovkou. */
    private fun userPresent(): Boolean =
        svc.getSystemService(PowerManager::class.java).isInteractive &&
            !svc.getSystemService(KeyguardManager::class.java).isKeyguardLocked

    companion object {
        fun log(msg: String) { Log.i("NSRemote", msg) }
    }
}
