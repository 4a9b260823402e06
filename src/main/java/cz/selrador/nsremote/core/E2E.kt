/*
 * Builds an end-to-end encrypted channel. An ephemeral P-256 key pair agrees on an ECDH secret
 * hashed with SHA-256, and Keys expands it with HKDF into one key per direction. Sealer and Opener
 * then wrap typed messages into counter-numbered AES-GCM frames. Each frame is an 8-byte
 * big-endian counter followed by ciphertext and tag, and that counter plus a direction number
 * forms the nonce, so frames must be opened in the exact order they were sealed. The file also
 * converts public keys to raw or string form and ECDSA signatures between DER and r‖s.
 */
package cz.selrador.nsremote.core

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Koncové šifrování: ECDH P-256, HKDF, AES-GCM a převody podpisů ECDSA.
object E2E {
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    /**
     * Uncompressed point: 0x04, then X and Y as 32 bytes each, 65 bytes in total.
     */
    fun rawPublic(pk: ECPublicKey): ByteArray = Cpace.cat(byteArrayOf(4), Cpace.i2b(pk.w.affineX, 32), Cpace.i2b(pk.w.affineY, 32))
    fun pubString(pk: ECPublicKey): String = "p256:" + b64(rawPublic(pk))

    // DER ECDSA → IEEE P1363 (r‖s, 64 B).
    fun derToP1363(der: ByteArray): ByteArray {
        // o is a read cursor shared by the nested len() and int() helpers, which advance it as
        // they consume bytes.
        var o = 0
        require(der[o++].toInt() == 0x30) { "DER: chybí SEQUENCE" }
        // In short form the byte is the length itself. In long form, e.g. 0x81 0x46, the low bits
        // give how many following bytes hold a big-endian length, here 70.
        fun len(): Int {
            val b = der[o++].toInt() and 0xff
            if (b and 0x80 == 0) return b
            val n = b and 0x7f; var v = 0
            repeat(n) { v = (v shl 8) or (der[o++].toInt() and 0xff) }
            return v
        }
        // The SEQUENCE length is read only to step past it; the body is not checked against it.
        len()
        fun int(): BigInteger {
            require(der[o++].toInt() == 0x02) { "DER: chybí INTEGER" }
            val ln = len()
            val bs = der.copyOfRange(o, o + ln); o += ln
            // Hodnota se čte jako nezáporná, případný úvodní nulový bajt nevadí.
            return BigInteger(1, bs)
        }
        val r = int(); val s = int()
        // Each component is written as exactly 32 bytes, so a 33-byte DER value with a leading
        // zero still yields a 64-byte result.
        return Cpace.cat(Cpace.i2b(r, 32), Cpace.i2b(s, 32))
    }

    // IEEE P1363 (r‖s) → DER ECDSA. P-256: každá složka má nejvýš 33 B, takže tělo SEQUENCE
    // je vždy pod 128 B a krátká forma délky proto stačí.
    fun p1363ToDer(sig: ByteArray): ByteArray {
        fun enc(b: ByteArray): ByteArray {
            // toByteArray gives the minimal two's-complement form: a value whose top byte is 0x80
            // or more gains a leading 0x00 (33 bytes), while leading zero bytes are dropped.
            val v = BigInteger(1, b).toByteArray()
            return Cpace.cat(byteArrayOf(0x02, v.size.toByte()), v)
        }
        val body = Cpace.cat(enc(sig.copyOfRange(0, 32)), enc(sig.copyOfRange(32, 64)))
        return Cpace.cat(byteArrayOf(0x30, body.size.toByte()), body)
    }

    // HKDF (RFC 5869) s jediným blokem výstupu T(1) = 32 B.
    fun hkdf32(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        // Extract step: salt is the HMAC key and ikm the message; the result keys the single
        // expand step.
        val prk = Cpace.hmac(salt, ikm)
        return Cpace.hmac(prk, Cpace.cat(info.toByteArray(Charsets.UTF_8), byteArrayOf(1)))
    }

    // 12B IV: [dir u32 BE][ctr u64 BE].
    fun nonce(dir: Int, ctr: Long): ByteArray {
        val n = ByteArray(12)
        // Example: dir 1, ctr 5 gives 00 00 00 01 then 00 00 00 00 00 00 00 05.
        for (i in 0 until 4) n[i] = (dir ushr (24 - 8 * i)).toByte()
        for (i in 0 until 8) n[4 + i] = (ctr ushr (56 - 8 * i)).toByte()
        return n
    }

    // AES/GCM, 16B tag připojený za šifrový text.
    fun gcmSeal(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return c.doFinal(plain)
    }

    fun gcmOpen(key: ByteArray, nonce: ByteArray, data: ByteArray, off: Int, len: Int): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return c.doFinal(data, off, len)
    }

    /**
     * Each instance holds a fresh key pair; only the raw public point is exposed, and the private
     * key is used only inside derive.
     */
    class Ephemeral {
        private val kp: KeyPair
        val publicRaw: ByteArray
        init {
            val g = KeyPairGenerator.getInstance("EC"); g.initialize(ECGenParameterSpec("secp256r1"))
            kp = g.generateKeyPair()
            publicRaw = rawPublic(kp.public as ECPublicKey)
        }
        // ECDH s klíčem protistrany; sdílené tajemství se hashuje SHA-256.
        fun derive(peerRaw: ByteArray): ByteArray {
            // The two decoded entries are taken as the point's X and Y.
            val pt = Cpace.decodePoint(peerRaw) ?: throw SecurityException("neplatný klíč protistrany")
            val pub = KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(pt[0], pt[1]), (kp.public as ECPublicKey).params))
            val ka = KeyAgreement.getInstance("ECDH"); ka.init(kp.private); ka.doPhase(pub, true)
            return MessageDigest.getInstance("SHA-256").digest(ka.generateSecret())
        }
    }

    /**
     * Both sides must pass the same z and salt; the two labels yield a separate key for each
     * direction.
     */
    class Keys(z: ByteArray, salt: ByteArray) {
        val send = hkdf32(z, salt, "nsremote-e2e-v1|d2c")
        val recv = hkdf32(z, salt, "nsremote-e2e-v1|c2d")
    }

    class Opener(private val key: ByteArray, private val dir: Int = 2) {
        var next = 0L; private set
        /**
         * Returns the first decrypted byte as the type (0..255) and the remaining bytes as the
         * payload.
         */
        fun open(frame: ByteArray): Pair<Int, ByteArray> {
            // 25 bytes is the minimum: 8 counter bytes, 1 type byte and the 16-byte tag.
            if (frame.size < 25) throw SecurityException("krátký rámec")
            var ctr = 0L
            for (i in 0 until 8) ctr = (ctr shl 8) or (frame[i].toLong() and 0xff)
            // Only a counter equal to next is accepted, so replayed, skipped or reordered frames
            // throw and next stays unchanged.
            if (ctr != next) throw SecurityException("pořadí")
            val pt = gcmOpen(key, nonce(dir, ctr), frame, 8, frame.size - 8)
            // next advances only after authentication succeeds; a failing gcmOpen throws before
            // this line.
            next++
            return (pt[0].toInt() and 0xff) to pt.copyOfRange(1, pt.size)
        }
    }

    class Sealer(private val key: ByteArray, private val dir: Int = 1) {
        var next = 0L; private set
        fun seal(type: Int, data: ByteArray, off: Int = 0, len: Int = data.size): ByteArray {
            // The counter is taken and advanced before encryption, so later calls never reuse a
            // nonce under this key, even if this call throws.
            val ctr = next++
            val pt = ByteArray(1 + len); pt[0] = type.toByte()
            // The plaintext is the type's low 8 bits followed by len bytes of data starting at
            // off.
            System.arraycopy(data, off, pt, 1, len)
            val ct = gcmSeal(key, nonce(dir, ctr), pt)
            // The frame layout is the counter followed by the ciphertext with its tag, which is
            // what Opener.open parses.
            val f = ByteArray(8 + ct.size)
            for (i in 0 until 8) f[i] = (ctr ushr (56 - 8 * i)).toByte()
            System.arraycopy(ct, 0, f, 8, ct.size)
            return f
        }
    }
}
