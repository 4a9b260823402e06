/*
 * Runs one remote-support session on the phone through a relay server. It opens a WebSocket and
 * runs a key exchange bound to the session id and the secret isk. It then waits for the person at
 * the phone to consent, streams the screen and replays the technician's input. Socket messages,
 * the open event, consent answers and most timer ticks are posted to the single nsr-session
 * executor, so state handling runs in order on one thread. State goes CONNECTING → E2E → CONSENT →
 * LIVE or DENIED, and close() sets CLOSED under the object's monitor, taking effect only on its
 * first call. Every outgoing message is sealed by one sealer guarded by sendLock, with text as
 * type 0 and video as type 1.
 */
package cz.selrador.nsremote.host

import android.media.projection.MediaProjection
import android.os.SystemClock
import cz.selrador.nsremote.core.Act
import cz.selrador.nsremote.core.ConsentClock
import cz.selrador.nsremote.core.Cpace
import cz.selrador.nsremote.core.E2E
import cz.selrador.nsremote.core.IdleGate
import cz.selrador.nsremote.core.InputGate
import cz.selrador.nsremote.core.RemoteInput
import cz.selrador.nsremote.core.Wire
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jedna relace s technikem přes server. Jedno vlákno (nsr-session) dělá
 * stav a I/O: WebSocket → kryptografie → ovládání. Časovače (nsr-session-t,
 * 1 vlákno) většinou jen plánují úlohy do fronty hlavního vlákna.
 *
 * Závislosti na Service/přístupnosti jdou přes [Env].
 */
class HostSession(
    private val agent: HostAgent,
    val sid: String,
    private val relayKey: String,
    val accId: Long,
    val name: String,
    val email: String,
    val limit: Int,
    private val isk: ByteArray,
    val serverView: Boolean,
) {
    /**
     * Hooks into the surrounding service: askConsent runs once on entering CONSENT, consentOver
     * after a denial, perform for each gated Act, liveStarted once streaming starts and again when
     * input comes back, and inputReady decides viewOnly at go-live.
     */
    interface Env {
        fun askConsent(s: HostSession)
        /** Konec dotazu na souhlas (odmítnuto/časový limit). */
        fun consentOver(s: HostSession)
        fun perform(a: Act)
        fun liveStarted(s: HostSession)
        fun inputReady(): Boolean
        fun idleWarn(s: HostSession, leftMs: Long)
        fun idleEnd(s: HostSession)
        fun idleCleared(s: HostSession, byTechnician: Boolean)
        fun screenSize(): Pair<Int, Int>
    }

    /**
     * CLOSED is final, because every transition checks the expected earlier state under the
     * object's monitor and close() returns at once if it already sees CLOSED.
     */
    enum class St { CONNECTING, E2E, CONSENT, DENIED, LIVE, CLOSED }

    lateinit var env: Env

    /**
     * Written only inside synchronized(this) blocks and read without the lock, which is why it is
     * volatile.
     */
    @Volatile var st: St = St.CONNECTING
        private set
    /**
     * Fixed at go-live to serverView or no input service, and then it only changes if that step
     * runs. While true, input messages are dropped and the ok message offers only the chat
     * capability.
     */
    @Volatile var viewOnly: Boolean = serverView
        private set
    /** true = dotaz na telefonu vypršel bez odpovědi. */
    val consentExpired: Boolean get() = endWhy == "bez souhlasu"
    /**
     * For example, name "A" and email "a@b" give "A <a@b>", and an empty email gives just "A".
     */
    val who: String get() = if (email.isNotEmpty()) "$name <$email>" else name

    /**
     * Runs all state handling. After close() shuts it down, post() drops anything that arrives
     * late.
     */
    private val exec: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "nsr-session") }
    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "nsr-session-t") }
    /**
     * Swallowing the rejection lets socket callbacks and timer ticks that race with close()
     * disappear quietly.
     */
    private fun post(task: () -> Unit) {
        try { exec.execute(task) } catch (_: RejectedExecutionException) {}
    }

    /**
     * Assigned in start(). Both video() and seal() give up while it is null.
     */
    private var ws: WebSocket? = null
    /**
     * Lives only from opened() until the panel key has been turned into session keys.
     */
    private var eph: E2E.Ephemeral? = null
    /**
     * Swapped in and cleared under sendLock, the lock seal() holds while it encrypts and sends, so
     * no frame uses half-cleared keys.
     */
    private var sealer: E2E.Sealer? = null
    private var opener: E2E.Opener? = null
    private val sendLock = Any()
    private var devPub = ""
    private val input = RemoteInput()
    private var streamer: ScreenStreamer? = null
    /**
     * Default end reason, used by onFailure and by onClosing for unmapped codes. It is overwritten
     * by "bye", by deny() and by serverEnd().
     */
    @Volatile private var endWhy = "spojeni"
    /**
     * Start point for the uptime that ping replies report in milliseconds.
     */
    private val startNanos = System.nanoTime()
    private val idle = IdleGate(now = SystemClock.elapsedRealtime())
    /**
     * Created when CONSENT begins. Its answers decide whether a timeout, a denial or go-live may
     * win.
     */
    @Volatile private var consentClock: ConsentClock? = null

    // ---- připojení k serveru (relace `relay`) --------------------

    fun start() {
        // Watchdog: this runs on the timer thread and calls close() directly. close() is
        // synchronized, so that is allowed off the executor.
        HostAgent.log("pripojeni pres server: $who (heslem)")
        // pokud klíč panelu nepřijde do 15 s, relace se ukončí
        timer.schedule({
            if (st == St.CONNECTING || st == St.E2E) {
                HostAgent.log("klic panelu neprisel vcas")
                close("e2e")
            }
        }, 15, TimeUnit.SECONDS)
        val base = agent.broker.replaceFirst(Regex("^http"), "ws")
        ws = agent.http.newWebSocket(Request.Builder().url("$base/ws/relay").build(),
            object : WebSocketListener() {
                // Events are copied and posted so that the crypto and state code runs only on
                // nsr-session.
                override fun onOpen(ws: WebSocket, r: Response) = post { opened(ws) }
                override fun onMessage(ws: WebSocket, text: String) {
                    post { onText(text) }
                }
                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    val d = bytes.toByteArray()
                    post { onBinary(d) }
                }
                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with 1000. Codes 4001, 4003 and 4004 map to fixed
                    // reasons, and any other code keeps endWhy.
                    ws.close(1000, null)
                    close(when (code) { 4001 -> "limit"; 4003 -> "odmitnuto";
                        4004 -> "odebrano"; else -> endWhy })
                }
                override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                    close(endWhy)
                }
            })
    }

    private fun opened(w: WebSocket) {
        // The join message goes first, in plaintext. It is followed by the e2e offer: the
        // ephemeral public key, a signature by the long-term device key over
        // "nsremote-e2e-v1|sid|pub", that public key, and a Cpace confirmation computed from isk.
        w.send(JSONObject().put("t", "relay").put("sid", sid).put("k", relayKey).toString())
        // klíč telefonu – krátkodobý (ephemeral)
        val e = E2E.Ephemeral(); eph = e
        devPub = E2E.b64(e.publicRaw)
        w.send(JSONObject()
            .put("t", "e2e").put("pub", devPub)
            .put("sig", agent.key.sign("nsremote-e2e-v1|$sid|$devPub"))
            .put("dpk", agent.key.publicKey)
            .put("kc", Cpace.deviceConfirm(isk, sid, devPub))
            .toString())
        // close() may have run meanwhile; CLOSED is never overwritten.
        synchronized(this) { if (st == St.CONNECTING) st = St.E2E }
    }

    /**
     * Acts only in E2E, on the first "e2e" message with a non-empty pub. Every other text, and
     * every text in any other state, is ignored.
     */
    private fun onText(raw: String) {
        if (st == St.E2E) {
            val m = try { JSONObject(raw) } catch (_: Exception) { return }
            if (m.optString("t") != "e2e") return        // v E2E ještě neplatí plaintext
            val pub = m.optString("pub", ""); if (pub.isEmpty()) return
            try {
                // The session keys come from the ephemeral agreement, salted with a value from sid
                // and isk. Any failure while decoding or deriving ends the session as "e2e".
                val shared = eph!!.derive(E2E.unb64(pub))
                val keys = E2E.Keys(shared, Cpace.e2eSalt(sid, isk))
                synchronized(sendLock) {
                    sealer = E2E.Sealer(keys.send); opener = E2E.Opener(keys.recv)
                }
                eph = null
            } catch (e: Exception) {
                HostAgent.log("klic panelu neplatny: ${e.message}")
                close("e2e"); return
            }
            // šifrování je navázáno; dál už jen explicitní souhlas člověka u telefonu
            // Under the monitor that close() takes: a session closed meanwhile asks for no consent.
            synchronized(this) { if (st != St.E2E) return; st = St.CONSENT }
            // From here the messages travel encrypted, because the sealer already exists. The
            // consent window starts, its check is scheduled, and then the UI is asked.
            HostHub.set(HostHub.State.ASKING, who = who)
            text("""{"t":"wait","why":"phone","msg":"Čeká se na souhlas uživatele telefonu…"}""")
            consentClock = ConsentClock(SystemClock.elapsedRealtime())
            consentCheck(ConsentClock.WINDOW_MS)
            env.askConsent(this)
            return
        }
        // Všechno ostatní se ignoruje – host zde neposílá plaintext.
    }

    // ---- souhlas u telefonu + zahájení live ----------------------

    /** Naplánuje kontrolu, zda dotaz na souhlas mezitím nevypršel. */
    private fun consentCheck(afterMs: Long) {
        try {
            // Fires on the timer but checks on the executor. It denies only if the session is
            // still in CONSENT and the clock calls it expired, and sharing() only picks the log
            // line.
            timer.schedule({ post {
                val cc = consentClock ?: return@post
                if (st == St.CONSENT && cc.expired(SystemClock.elapsedRealtime())) {
                    HostAgent.log(
                        if (cc.sharing()) "sdileni obrazovky nikdo nepotvrdil vcas (systemovy dotaz): $who"
                        else "souhlas nikdo nepotvrdil do 60 s: $who"
                    )
                    deny("timeout")
                }
            } }, afterMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {}
    }

    fun allowedOnPhone() {
        // The time is taken on the caller's thread before posting, so time spent in the queue is
        // not counted against the person.
        val now = SystemClock.elapsedRealtime()
        post {
            val cc = consentClock ?: return@post
            if (st == St.CONSENT && cc.allowed(now)) {
                val later = SystemClock.elapsedRealtime()
                HostAgent.log("souhlas: Povolit, ceka se na systemovy dotaz na sdileni obrazovky")
                text("""{"t":"wait","why":"share","msg":"Uživatel telefonu povolil připojení, čeká se na potvrzení sdílení obrazovky…"}""")
                // Moves the timeout check to the clock's new deadline, clamped at 0. For example,
                // a deadline of 90_000 with later 70_000 checks again in 20_000 ms.
                consentCheck(maxOf(0L, cc.deadline() - later))
            }
        }
    }

    fun consent(projection: MediaProjection?) {
        // i pozdě doručené gesto musí MediaProjection korektně ukončit,
        // ale nesmí rozhodnout o přechodu stavu, pokud už dotaz vypršel.
        try {
            // A null projection means refusal. If the executor is already shut down, a granted
            // projection is stopped here so it does not keep running.
            exec.execute { consentOnExec(projection) }
        } catch (_: RejectedExecutionException) {
            if (projection != null) try { projection.stop() } catch (_: Exception) {}
        }
    }

    private fun consentOnExec(projection: MediaProjection?) {
        // A refusal counts only while still in CONSENT, so a late refusal after a timeout or a
        // close does nothing.
        if (projection == null) {
            if (st == St.CONSENT) {
                HostAgent.log("pripojeni odmitnuto na telefonu: $who")
                deny("user")
            }
            return
        }
        // Checking the state, asking the clock, choosing viewOnly and publishing input permission
        // all happen under the same monitor as close(). That way close() cannot slip in halfway
        // through.
        val go = synchronized(this) {
            if (st != St.CONSENT) return@synchronized false
            val cc = consentClock
            if (cc != null && !cc.goLive()) return@synchronized false
            viewOnly = serverView || !env.inputReady()
            st = St.LIVE
            HostHub.inputAllowed = !viewOnly
            HostHub.set(HostHub.State.SESSION, who = who, viewOnly = viewOnly)
            true
        }
        // A late or cancelled go-live still has to release the projection the system granted.
        if (!go) { try { projection.stop() } catch (_: Exception) {}; return }
        HostAgent.log("souhlas potvrzen na telefonu: $who")
        // chat is always offered. nav and text only appear when input can actually be performed.
        val caps = arrayListOf("chat")
        if (!viewOnly) { caps.add("nav"); caps.add("text") }
        text(JSONObject().put("t", "ok").put("host", agent.deviceName).put("via", "server")
            .put("os", "android").put("pake", "cpace1").put("limit", limit).put("view", viewOnly)
            .put("caps", JSONArray(caps)).toString())
        if (viewOnly && !serverView)
            text("""{"t":"chat","text":"Na telefonu není zapnuté ovládání (služba přístupnosti NS Remote), proto jen sledování."}""")
        if (!viewOnly)
            text("""{"t":"chat","text":"Tlačítka aplikace NS Remote na telefonu (Podpora, souhlas, Pokračovat) jde stisknout jen rukou u telefonu – to je ochrana uživatele. Připojení ukončíte tlačítkem Odpojit."}""")
        // The streamer's callbacks feed straight into the session: config becomes a cfg text, each
        // frame goes through video(), and a system stop closes the session as "telefon".
        val sMedia = ScreenStreamer(agent.ctx(), projection, object : ScreenStreamer.Sink {
            override fun config(w: Int, h: Int, codec: String) =
                text(Wire.cfg(w, h, codec))
            override fun frame(key: Boolean, ptsUs: Long, data: ByteArray) =
                video(key, ptsUs, data)
            override fun stopped() {
                HostAgent.log("sdileni obrazovky ukonceno systemem")
                close("telefon")
            }
        })
        // close() may have run while the streamer was being built. In that case it is stopped
        // here; otherwise it is published so that close() will stop it.
        synchronized(this) {
            if (st == St.CLOSED) { sMedia.stop(); return }
            streamer = sMedia
        }
        sMedia.start()
        env.liveStarted(this)
        // časovač jen tikne, samotná kontrola nečinnosti běží na exec
        idle.confirm(SystemClock.elapsedRealtime())
        timer.scheduleWithFixedDelay({
            try { exec.execute(::idleCheck) } catch (_: Exception) {}
        }, 15, 15, TimeUnit.SECONDS)
        // průběžně odeslat nashromážděné otočení kolečka myši
        timer.scheduleWithFixedDelay({ post {
            input.flushWheel(System.currentTimeMillis())?.let(::act)
        } }, 50, 50, TimeUnit.MILLISECONDS)
    }

    /** Odmítnutí souhlasu (uživatelem nebo vypršením): přechod na DENIED,
     * oznámení panelu a zavření relace za 400 ms. */
    private fun deny(why: String) {
        // A denial applies only in CONSENT and only if the clock agrees. A timeout stores "bez
        // souhlasu", which consentExpired reads.
        val denied = synchronized(this) {
            if (st != St.CONSENT) false else {
                val cc = consentClock
                if (cc != null && !cc.deny()) false
                else {
                    st = St.DENIED
                    endWhy = if (why == "timeout") "bez souhlasu" else "odmitnuto"
                    true
                }
            }
        }
        if (!denied) return
        // A failing UI hook must not stop the deny message or the close that follows.
        try { env.consentOver(this) } catch (_: Exception) {}
        text(JSONObject().put("t", "deny").put("why", why).toString())
        // krátká prodleva, aby zpráva deny stihla odejít před zavřením
        try { timer.schedule({ close("odmitnuto") }, 400, TimeUnit.MILLISECONDS) }
        catch (_: RejectedExecutionException) { close("odmitnuto") }
    }

    // ---- šifrované zprávy od panelu ----

    private fun onBinary(frame: ByteArray) {
        val o = opener ?: return
        val (type, msg) = try { o.open(frame) } catch (e: Exception) {
            HostAgent.log("ramec od panelu neprosel kontrolou: ${e.message}")
            close("decrypt"); return
        }
        if (type == 0) {
            val m = try { JSONObject(String(msg, Charsets.UTF_8)) } catch (_: Exception) { return }
            handle(m)
        }
    }

    private fun handle(o: JSONObject) {
        val t = o.optString("t")
        // "bye" is accepted in any state but only sets the reason. The socket closing later ends
        // the session.
        if (t == "bye") { endWhy = "technik"; return }
        if (st != St.LIVE) return
        val now = System.currentTimeMillis()
        // Chat and input messages count as activity before they are handled, even when input is
        // then discarded as view-only.
        if (t in ACTIVITY) activity(SystemClock.elapsedRealtime())
        when (t) {
            "key" -> { streamer?.requestKey(); return }
            "chat" -> { val chat = o.optString("text").takeIf { it.length in 1..2000 }
                        ?: return; ChatNote.show(agent.ctx(), who, chat); return }
            "ping" -> { text(JSONObject().put("t","pong").put("c", o.opt("c") ?: 0)
                        .put("h", (System.nanoTime() - startNanos)/1_000_000).toString()); return }
            "mm", "md", "mu", "wh", "kd", "ku", "nav", "rel", "text" -> {}
            else -> return
        }
        // jen sledování nebo zakázané ovládání → vstupy zahodit
        if (viewOnly || !InputGate.ok(HostHub.inputAllowed, HostHub.consentOnScreen)) return
        // A missing coordinate becomes NaN and is passed to RemoteInput unchanged.
        val x = o.optDouble("x", Double.NaN)
        val y = o.optDouble("y", Double.NaN)
        // Each RemoteInput call returns an Act or null. text can give several, wh only collects,
        // and rel lets go of held buttons without any Act.
        when (t) {
            "mm" -> input.mouseMove(x, y)
            "md" -> input.mouseDown(o.optInt("b", 0), x, y, now)?.let(::act)
            "mu" -> input.mouseUp(o.optInt("b", 0), x, y, now)?.let(::act)
            "wh" -> input.wheel(o.optDouble("dx", 0.0), o.optDouble("dy", 0.0), now)   // odešle průběžný flushWheel
            "kd", "ku" -> input.key(o.optString("code"), t == "kd")?.let(::act)
            "nav" -> input.nav(o.optString("a"))?.let(::act)
            "text" -> input.text(o.optString("s")).forEach(::act)
            "rel" -> input.releaseAll()
        }
    }

    /** Služba přístupnosti se během živé relace vypnula/zapnula – informovat technika. */
    fun inputServiceChanged(on: Boolean) {
        // Only full-control live sessions react. Turning it off only informs the technician, and
        // act() still checks the gate on every action.
        post {
            if (st != St.LIVE || serverView) return@post
            if (!on) {
                HostAgent.log("ovladani vypnuto behem pripojeni (pristupnost): $who")
                text(JSONObject().put("t", "chat").put("text",
                    "Na telefonu se vypnula služba přístupnosti NS Remote – ovládání teď nefunguje, obraz běží dál. Až ji člověk u telefonu zapne, ovládání se vrátí.").toString())
            } else if (viewOnly) {
                text(JSONObject().put("t", "chat").put("text",
                    "Na telefonu se zapnulo ovládání, ale toto připojení je povolené jen ke sledování. Pro ovládání se připojte znovu (člověk u telefonu to znovu povolí).").toString())
            } else {
                // inputAllowed is set again only under the monitor and only while LIVE. This keeps
                // a close() that just cleared it from being undone.
                var notify = false
                synchronized(this) {
                    if (st == St.LIVE) {
                        HostHub.inputAllowed = true
                        notify = true
                    }
                }
                if (!notify) return@post
                HostAgent.log("ovladani znovu zapnuto behem pripojeni: $who")
                text(JSONObject().put("t", "chat").put("text", "Ovládání telefonu je zase zapnuté.").toString())
                env.liveStarted(this)
            }
        }
    }

    private fun act(a: Act) {
        // Checked when the action runs, which also covers the timer's wheel flushes.
        if (st == St.LIVE && InputGate.ok(HostHub.inputAllowed, HostHub.consentOnScreen)) env.perform(a)
    }
    /**
     * Returns false when there is no sealer (before the keys exist or after close) or when OkHttp
     * refuses the send, for example because the socket is closing or its buffer is full.
     */
    private fun seal(type: Int, d: ByteArray): Boolean {
        synchronized(sendLock) {
            val s = sealer ?: return false
            return ws?.send(s.seal(type, d).toByteString()) ?: false
        }
    }
    /**
     * Type 0 carries UTF-8 JSON. A failed send is ignored.
     */
    fun text(s: String) { seal(0, s.toByteArray(Charsets.UTF_8)) }
    @Volatile private var dropping = false
    /**
     * The thresholds work on OkHttp's queued bytes. Above 1_500_000, non-key frames are dropped
     * and dropping begins. A keyframe always goes out. Once the queue falls below 200_000,
     * dropping ends and a keyframe is requested. In between, for example at q = 800_000 while
     * dropping, only keyframes pass, so the picture starts again from a clean keyframe.
     */
    private fun video(key: Boolean, ptsUs: Long, data: ByteArray) {
        val w = ws ?: return
        // backpressure: pomalá linka → zahazovat snímky, pak vynutit keyframe
        val q = w.queueSize()
        if (q > 1_500_000 && !key) {
            if (!dropping) { dropping = true; HostAgent.log("pomala linka - zahazuji snimky") }
            return
        }
        if (dropping && q < 200_000) { dropping = false; streamer?.requestKey(); if (!key) return }
        if (dropping && !key) return
        seal(1, Wire.frame(key, ptsUs, data))
    }

    // ---- nečinnost + ukončení ------------------------------------

    private fun activity(now: Long) {
        // When touch reports true, the UI is told that the idle state was cleared by the
        // technician.
        if (idle.touch(now)) env.idleCleared(this, true)
    }

    fun idleNeedsUser(): Boolean = idle.needsUser()

    /** Uživatel telefonu potvrdil pokračování relace. */
    fun keepAlive() {
        // Runs on the executor and is dropped once the session is closed. Only a confirm that
        // returns true clears the UI and tells the technician.
        try {
            exec.execute {
                if (st == St.LIVE && idle.confirm(SystemClock.elapsedRealtime())) {
                    env.idleCleared(this, false)
                    text(JSONObject().put("t", "chat")
                        .put("text", "Uživatel telefonu potvrdil, že připojení pokračuje.").toString())
                }
            }
        } catch (_: RejectedExecutionException) {}
    }

    /**
     * Polled every 15 s. For WARN, minutes are rounded up: 61_000 ms left gives 2 min and 60_000
     * ms gives 1. END is passed to env.idleEnd and not closed here.
     */
    private fun idleCheck() {
        if (st != St.LIVE) return
        val now = SystemClock.elapsedRealtime()
        when (idle.check(now)) {
            IdleGate.Verdict.WARN -> {
                val min = (idle.leftMs(now) + 59_999) / 60_000
                val needsUser = idle.needsUser()
                HostAgent.log("necinnost: upozorneni (" +
                    (if (needsUser) "potvrzeni u telefonu" else "bez cinnosti technika") +
                    "), konec za $min min")
                text(JSONObject().put("t", "chat").put("text",
                    if (needsUser)
                        "Připojení k telefonu běží už dlouho. Člověk u telefonu musí v oznámení potvrdit Pokračovat, jinak za $min min skončí."
                    else
                        "Připojení k telefonu je 15 minut bez činnosti a za $min min skončí. Pokud chcete pokračovat, pohněte myší nebo napište.").toString())
                env.idleWarn(this, idle.leftMs(now))
            }
            IdleGate.Verdict.END -> {
                HostAgent.log("necinnost: konec pripojeni")
                env.idleEnd(this)
            }
            IdleGate.Verdict.NONE -> Unit
        }
    }

    /**
     * An empty reason keeps the one stored before.
     */
    fun serverEnd(why: String) { if (why.isNotEmpty()) endWhy = why; close(endWhy) }

    /**
     * The state changes under the monitor, so only the first call gets past it. After that the
     * steps run in order: stop the streamer outside the lock, close the socket with a reason of at
     * most 60 characters, drop the keys, release held input, stop the timers, refuse new executor
     * tasks, and report to the agent.
     */
    fun close(why: String) {
        val toStop: ScreenStreamer?
        synchronized(this) {
            if (st == St.CLOSED) return
            st = St.CLOSED
            HostHub.inputAllowed = false
            toStop = streamer     // jen reference; samotné stop() níž mimo zámek
        }
        HostAgent.log("pripojeni ukonceno ($why): $who")
        // chyba při stop() nesmí přeskočit zbytek ukončení
        try { toStop?.stop() } catch (_: Exception) {}
        streamer = null
        try { ws?.close(1000, why.take(60)) } catch (_: Exception) {}
        synchronized(sendLock) { sealer = null; opener = null }
        input.releaseAll()                          // držená tlačítka nesmí „viset"
        timer.shutdownNow()
        exec.shutdown()
        agent.ended(this)
    }

    /**
     * ping and key are not listed, so pings and keyframe requests do not hold off the idle gate.
     */
    companion object {
        /** Zprávy od technika, které se počítají jako činnost. */
        private val ACTIVITY = setOf("mm", "md", "mu", "wh", "kd", "ku", "text", "nav", "chat")
    }
}
