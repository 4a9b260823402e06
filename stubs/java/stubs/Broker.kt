// Stand-in for the NS Remote broker behind https://broker.example (the app's HostHub.broker):
// devices on /ws/device, technicians on /ws/tech and the relay on /ws/relay, as ../shared/NOTES.md
// describes the protocol. TLS for broker.example on 127.0.0.1:443; the test JVM's hosts file and
// trust store point the app's unchanged OkHttpClient at it.
package stubs

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class Broker private constructor() : Dispatcher() {
    private class Device(val ws: WebSocket, val id: String, val dpk: String)
    /** A technician's connect request while the device answers it. */
    private class Ask(val ws: WebSocket, val m: JSONObject, val device: Device) { var n = ""; var sid = ""; var k = "" }
    private class Relay(val deviceKey: String, val techKey: String) {
        val sides = arrayOfNulls<WebSocket>(2)
        val queued = arrayOf(ArrayList<Any>(), ArrayList<Any>())
    }

    private val rnd = SecureRandom()
    private val ids = ConcurrentHashMap<String, String>()           // device key -> ID
    private val online = ConcurrentHashMap<String, Device>()        // ID -> connected device
    private val asks = ConcurrentHashMap<Int, Ask>()                // rq -> request
    private val relays = ConcurrentHashMap<String, Relay>()         // sid -> relay
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private var rq = 0

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/ws/device" -> MockResponse().withWebSocketUpgrade(DeviceSide())
        "/ws/tech" -> MockResponse().withWebSocketUpgrade(TechSide())
        "/ws/relay" -> MockResponse().withWebSocketUpgrade(RelaySide())
        else -> MockResponse().setResponseCode(404)
    }

    private fun token(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private inner class DeviceSide : WebSocketListener() {
        private var me: Device? = null
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            when (m.optString("t")) {
                "hello" -> {
                    val dpk = m.getString("dpk")
                    val id = ids.getOrPut(dpk) { (100_000_000 + rnd.nextInt(900_000_000)).toString() }
                    me = Device(webSocket, id, dpk).also { online[id] = it }
                    webSocket.send(JSONObject().put("t", "id").put("id", id).toString())
                }
                "challenge" -> asks[m.getInt("rq")]?.let {
                    it.n = m.getString("n")
                    it.ws.send(JSONObject().put("t", "challenge").put("n", it.n).toString())
                }
                "proof" -> asks[m.getInt("rq")]?.let { a ->
                    if (!m.getBoolean("ok")) {
                        asks.remove(m.getInt("rq")); denied(a.ws, "password"); return
                    }
                    a.sid = token(12); a.k = token(16)
                    val deviceKey = token(16)
                    relays[a.sid] = Relay(deviceKey, a.k)
                    val t = a.m
                    webSocket.send(JSONObject().put("t", "session").put("mode", "password").put("n", a.n)
                        .put("acc", t.getLong("acc")).put("sid", a.sid).put("k", deviceKey)
                        .put("name", t.optString("name")).put("email", t.optString("email"))
                        .put("limit", t.optInt("limit")).put("view", t.optBoolean("view")).toString())
                }
                "session" -> asks.entries.firstOrNull { it.value.sid == m.getString("sid") }?.let { (rq, a) ->
                    asks.remove(rq)
                    if (!m.getBoolean("ok")) { relays.remove(a.sid); denied(a.ws, "busy"); return }
                    a.ws.send(JSONObject().put("t", "session").put("sid", a.sid).put("k", a.k)
                        .put("dpk", a.device.dpk).toString())
                    val limit = a.m.optInt("limit")
                    if (limit > 0) timer.schedule({ closeRelay(a.sid, 4001) }, limit.toLong(), TimeUnit.MINUTES)
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() { me?.let { online.remove(it.id, it) } }
    }

    private inner class TechSide : WebSocketListener() {
        private var ask = -1
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            when (m.optString("t")) {
                "connect" -> {
                    val d = online[m.optString("id")] ?: return denied(webSocket, "offline")
                    ask = synchronized(this@Broker) { ++rq }
                    asks[ask] = Ask(webSocket, m, d)
                    d.ws.send(JSONObject().put("t", "challenge").put("rq", ask).toString())
                }
                "proof" -> asks[ask]?.let {
                    it.device.ws.send(JSONObject().put("t", "proof").put("rq", ask).put("n", it.n)
                        .put("p", m.getString("p")).put("acc", it.m.getLong("acc")).toString())
                }
            }
        }
    }

    private fun denied(ws: WebSocket, why: String) {
        ws.send(JSONObject().put("t", "denied").put("why", why).toString())
    }

    private inner class RelaySide : WebSocketListener() {
        private var relay: Relay? = null
        private var side = -1
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (relay == null) return join(webSocket, JSONObject(text))
            forward(text)
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = forward(bytes)

        private fun join(ws: WebSocket, m: JSONObject) {
            val r = relays[m.optString("sid")]
            val k = m.optString("k")
            side = when (k) { r?.deviceKey -> 0; r?.techKey -> 1; else -> -1 }
            if (r == null || side < 0 || r.sides[side] != null) { ws.close(4003, "relay"); return }
            relay = r
            synchronized(r) {
                r.sides[side] = ws
                // what the other side sent before this one joined
                r.queued[1 - side].forEach { send(ws, it) }
                r.queued[1 - side].clear()
            }
        }

        private fun forward(msg: Any) {
            val r = relay ?: return
            synchronized(r) { r.sides[1 - side]?.let { send(it, msg) } ?: r.queued[side].add(msg) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            val c = if (code in 1000..1003 || code >= 3000) code else 1000
            webSocket.close(c, null)
            relay?.let { synchronized(it) { it.sides[1 - side] }?.close(c, reason) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            relay?.let { synchronized(it) { it.sides[1 - side] }?.close(1001, null) }
        }
    }

    private fun send(ws: WebSocket, msg: Any) {
        if (msg is String) ws.send(msg) else ws.send(msg as ByteString)
    }

    /** The broker ends a relay: both sides are closed with [code] (4001 limit, 4003, 4004). */
    fun closeRelay(sid: String, code: Int) {
        val r = relays.remove(sid) ?: return
        synchronized(r) { r.sides.forEach { it?.close(code, null) } }
    }

    companion object {
        /** One broker per JVM: it holds port 443. */
        val up: Broker by lazy {
            val b = Broker()
            val ks = KeyStore.getInstance("PKCS12")
            val pass = "changeit".toCharArray()
            FileInputStream(System.getProperty("broker.keystore", "target/broker.p12")).use { ks.load(it, pass) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            MockWebServer().apply {
                useHttps(tls.socketFactory, false)
                dispatcher = b
                start(InetAddress.getByName("127.0.0.1"), 443)
            }
            b
        }
    }
}
