// Stand-in for the technician's web console: its side of the broker protocol (../shared/NOTES.md).
// It connects with the phone's ID and password, answers the CPace challenge as the responder, joins
// the relay, checks the phone's e2e message and then exchanges sealed messages with the phone.
package stubs

import cz.selrador.nsremote.core.Cpace
import cz.selrador.nsremote.core.E2E
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class Technician(
    val acc: Long = 7, val name: String = "Jan Technik", val email: String = "jan@example.cz",
    val limit: Int = 0, val view: Boolean = false,
) {
    private val http = OkHttpClient()
    private val broker = "wss://broker.example"
    /** What the broker answers on /ws/tech. */
    private val answers = LinkedBlockingQueue<JSONObject>()
    /** Messages opened from the phone; video frames (Wire format) separately. */
    val inbox = LinkedBlockingQueue<JSONObject>()
    val frames = LinkedBlockingQueue<ByteArray>()
    /** The relay's close code, once the relay has closed. */
    @Volatile var closed: Int? = null
    private var relay: WebSocket? = null
    private var sealer: E2E.Sealer? = null
    private var opener: E2E.Opener? = null

    /** Connects to the phone [id] with [password]: "session" or the broker's "denied" reason. */
    fun connect(id: String, password: String): String {
        val ws = http.newWebSocket(Request.Builder().url("$broker/ws/tech").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { answers.add(JSONObject(text)) }
        })
        ws.send(JSONObject().put("t", "connect").put("id", id).put("acc", acc).put("name", name)
            .put("email", email).put("limit", limit).put("view", view).toString())
        val ch = answer()
        if (ch.getString("t") != "challenge") return ch.getString("why")
        val isk = proof(ws, ch.getString("n"), id, password)
        val s = answer()
        ws.close(1000, null)
        if (s.getString("t") != "session") return s.getString("why")
        join(s.getString("sid"), s.getString("k"), s.getString("dpk"), isk)
        return "session"
    }

    private fun answer() = answers.poll(20, TimeUnit.SECONDS) ?: error("no answer from the broker")

    private fun proof(ws: WebSocket, n: String, id: String, password: String): ByteArray {
        val (p, isk) = proof(n, id, password, acc)
        ws.send(JSONObject().put("t", "proof").put("p", p).toString())
        return isk
    }

    private fun join(sid: String, key: String, dpk: String, isk: ByteArray) {
        relay = http.newWebSocket(Request.Builder().url("$broker/ws/relay").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                if (m.optString("t") == "e2e") e2e(webSocket, m, sid, dpk, isk)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val (type, data) = opener!!.open(bytes.toByteArray())
                if (type == 0) inbox.add(JSONObject(String(data))) else frames.add(data)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closed = code; webSocket.close(1000, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closed == null) closed = 1006
            }
        })
        relay!!.send(JSONObject().put("t", "relay").put("sid", sid).put("k", key).toString())
    }

    /** Checks the phone's key (signature by the device key, CPace key confirmation) and answers with ours. */
    private fun e2e(ws: WebSocket, m: JSONObject, sid: String, dpk: String, isk: ByteArray) {
        val pub = m.getString("pub")
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(publicKey(m.getString("dpk")))
        sig.update("nsremote-e2e-v1|$sid|$pub".toByteArray())
        val bad = when {
            m.getString("dpk") != dpk -> "dpk"
            !sig.verify(E2E.p1363ToDer(E2E.unb64(m.getString("sig")))) -> "sig"
            m.getString("kc") != Cpace.deviceConfirm(isk, sid, pub) -> "kc"
            else -> null
        }
        if (bad != null) { ws.close(1000, bad); return }
        val eph = E2E.Ephemeral()
        val keys = E2E.Keys(eph.derive(E2E.unb64(pub)), Cpace.e2eSalt(sid, isk))
        sealer = E2E.Sealer(keys.recv, 2)
        opener = E2E.Opener(keys.send, 1)
        ws.send(JSONObject().put("t", "e2e").put("pub", E2E.b64(eph.publicRaw)).toString())
    }

    private fun publicKey(dpk: String): java.security.PublicKey {
        val raw = E2E.unb64(dpk.removePrefix("p256:"))
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(BigInteger(1, raw.copyOfRange(1, 33)), BigInteger(1, raw.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }

    /** Sends one sealed JSON message to the phone. */
    fun send(m: JSONObject) {
        relay!!.send(sealer!!.seal(0, m.toString().toByteArray()).toByteString())
    }

    /** Sends raw bytes as they are (e.g. a frame that fails to open). */
    fun sendRaw(b: ByteArray) { relay!!.send(b.toByteString()) }

    /** The next message of type [t] from the phone; other messages on the way are dropped. */
    fun next(t: String, seconds: Long = 10): JSONObject? {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            val left = end - System.nanoTime()
            val m = inbox.poll(maxOf(0, left), TimeUnit.NANOSECONDS) ?: return null
            if (m.optString("t") == t) return m
        }
    }

    fun bye() = send(JSONObject().put("t", "bye"))

    fun close() { relay?.close(1000, "technik") }

    companion object {
        /** The responder's side of CPace for challenge [n]: Yb = yb·G, K = yb·Ya,
         *  tb = HMAC(isk, "nsremote-cpace1-tb"); the proof `p` and the isk. */
        fun proof(n: String, id: String, password: String, acc: Long): Pair<String, ByteArray> {
            val parts = n.split('.')
            val sid = Cpace.unB64u(parts[1])!!
            val ya = Cpace.unB64u(parts[2])!!
            val g = Cpace.calculateGenerator(password.toByteArray(), Cpace.ci(id), sid)
            val yb = Cpace.sampleScalar()
            val ybEnc = Cpace.encodePoint(Cpace.smul(yb, g))
            val k = Cpace.scalarMultVfy(yb, ya)!!
            val isk = Cpace.isk(sid, k, ya, ByteArray(0), ybEnc, acc.toString().toByteArray())
            val tb = Cpace.hmac(isk, "nsremote-cpace1-tb".toByteArray())
            return "cpace1.p.${Cpace.b64u(ybEnc)}.${Cpace.b64u(tb)}" to isk
        }
    }
}
