/*
 * Implements a CPace password-authenticated key exchange over P-256. newChallenge hashes the
 * password, and optionally a second secret rt, together with a device-bound channel id and a
 * session id onto the curve. It multiplies each resulting generator by a fresh scalar and packs
 * the public points into a dot-separated string. parseProof splits the peer's reply, and finish
 * multiplies the peer point by the matching stored scalar, hashes both points into the ISK, and
 * accepts the result only if the peer's HMAC tag matches. Field arithmetic, projective addition,
 * the ladder and RFC 9380 hashing are all BigInteger helpers inside this object.
 */
package cz.selrador.nsremote.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * CPace nad P-256 (suite CPaceP256_XMD:SHA-256_SSWU_NU_).
 */
object Cpace {
    /**
     * Prefixes the challenge string and every proof that parseProof accepts.
     */
    const val VER = "cpace1"

    /**
     * Field prime, group order and coefficients of y² = x³ + Ax + B; A is P−3, i.e. −3 mod P,
     * which padd's formulas assume.
     */
    val P: BigInteger = hex("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff")
    val N: BigInteger = hex("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551")
    val A: BigInteger = P.subtract(BigInteger.valueOf(3))
    val B: BigInteger = hex("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b")
    val GX: BigInteger = hex("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296")
    val GY: BigInteger = hex("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5")
    /**
     * SSWU constant for mapToCurve, stored as P−10 so it is already reduced.
     */
    private val ZS = P.subtract(BigInteger.TEN) // Z = -10
    /**
     * DSI heads the generator string, DST keys expandXmd, and DSI_ISK heads the ISK hash.
     */
    private val DSI = "CPaceP256_XMD:SHA-256_SSWU_NU_".toByteArray(Charsets.US_ASCII)
    private val DST = "CPaceP256_XMD:SHA-256_SSWU_NU__DST".toByteArray(Charsets.US_ASCII)
    private val DSI_ISK = "CPaceP256_XMD:SHA-256_SSWU_NU__ISK".toByteArray(Charsets.US_ASCII)
    /**
     * One shared generator serves both scalar sampling and session ids.
     */
    private val rnd = SecureRandom()
    private val ONE = BigInteger.ONE
    private val ZERO = BigInteger.ZERO

    fun hex(h: String): BigInteger = BigInteger(h, 16)
    /**
     * The signum 1 reads the bytes as unsigned big-endian, so a leading high bit cannot make the
     * value negative.
     */
    fun b2i(b: ByteArray, off: Int = 0, len: Int = b.size - off): BigInteger = BigInteger(1, b.copyOfRange(off, off + len))

    /** big-endian unsigned BigInteger → bytes pevné délky. */
    fun i2b(x: BigInteger, len: Int): ByteArray {
        // toByteArray may add a sign byte (33 bytes for a 256-bit value). Copying only the low len
        // bytes right-aligned drops it and zero-pads shorter values, e.g. a 31-byte value lands in
        // out[1..31].
        val s = x.toByteArray()
        val out = ByteArray(len)
        val n = minOf(len, s.size)
        System.arraycopy(s, s.size - n, out, len - n, n)
        return out
    }

    fun cat(vararg parts: ByteArray): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var o = 0
        for (p in parts) { System.arraycopy(p, 0, out, o, p.size); o += p.size }
        return out
    }

    private fun u8(s: String) = s.toByteArray(Charsets.UTF_8)
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun hmac(key: ByteArray, msg: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256"); m.init(SecretKeySpec(key, "HmacSHA256")); return m.doFinal(msg)
    }

    // ---- base64url (padding-free) ----
    fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    /** Dekóduj base64url BEZ padding a ODMÍTNI cizí znaky. */
    fun unB64u(s: String?): ByteArray? {
        if (s == null) return null
        for (c in s) {
            // Only the URL-safe alphabet passes, so '=' padding and the standard '+' and '/' are
            // refused before decoding.
            val ok = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_'
            if (!ok) return null
        }
        // A length of 4n+1 leaves 6 bits that cannot form a byte, e.g. "AAAAA" is refused.
        if (s.length % 4 == 1) return null // neplatná délka base64url bez paddingu
        // Any other decoder failure becomes null rather than an exception.
        return runCatching { Base64.getUrlDecoder().decode(s) }.getOrNull()
    }

    /**
     * Equal-length inputs are compared by OR-ing the XOR of every byte pair, so the loop runs the
     * full length wherever they differ. Null or a size mismatch returns false early.
     */
    fun ctEq(a: ByteArray?, b: ByteArray?): Boolean {
        if (a == null || b == null || a.size != b.size) return false
        var d = 0
        for (i in a.indices) d = d or (a[i].toInt() xor b[i].toInt())
        return d == 0
    }

    // ==== P-256 skupina (projektivní souřadnice, Montgomery ladder) ====
    private fun md(a: BigInteger): BigInteger = a.mod(P)
    private fun mul(a: BigInteger, b: BigInteger): BigInteger = a.multiply(b).mod(P)
    /**
     * add and sub expect inputs already in [0, P), so a single correction step brings the result
     * back into range.
     */
    private fun add(a: BigInteger, b: BigInteger): BigInteger = (a.add(b)).let { if (it >= P) it.subtract(P) else it }
    private fun sub(a: BigInteger, b: BigInteger): BigInteger = (a.subtract(b)).let { if (it.signum() < 0) it.add(P) else it }
    /** x^(p-2) mod p = x^-1 (p-2 >= 0). Pro x=0 → 0 (inv0 konvence). */
    private fun inv0(x: BigInteger): BigInteger = md(x).modPow(P.subtract(BigInteger.valueOf(2)), P)
    /**
     * Euler's criterion: x^((p−1)/2) is 1 for nonzero squares, 0 for zero, and P−1 otherwise.
     */
    private fun isSquare(x: BigInteger): Boolean { // Euler pro prvočíslo
        val t = md(x).modPow(P.subtract(ONE).shiftRight(1), P); return t.signum() == 0 || t == ONE
    }
    /** modPow pro p ≡ 3 (mod 4): ^((p+1)/4). Správné jen když QR. */
    private fun sqrt(x: BigInteger): BigInteger = md(x).modPow(P.add(ONE).shiftRight(2), P)
    /**
     * The mask −bit is all ones for 1 and zero for 0. For bit 1, b xor (a xor b) gives a; for bit
     * 0, b comes back.
     */
    private fun sel(bit: Int, a: BigInteger, b: BigInteger): BigInteger = b.xor(BigInteger.valueOf(-bit.toLong()).and(a.xor(b)))

    // projektivní bod = [x,y,z] BigInteger; identita z=0.
    fun o() = arrayOf(ZERO, ONE, ZERO)
    fun isO(p: Array<BigInteger>) = p[2].signum() == 0

    /** Sčítání bodů v projektivních souřadnicích (a=-3); používá se i pro zdvojení. */
    fun padd(p: Array<BigInteger>, q: Array<BigInteger>): Array<BigInteger> {
        // No branch distinguishes equal inputs or the identity, and smul relies on that by passing
        // R0 twice and starting from o().
        val (x1, y1, z1) = p; val (x2, y2, z2) = q
        val t0 = mul(x1, x2); val t1 = mul(y1, y2); val t2 = mul(z1, z2)
        val t3 = mul(add(x1, y1), add(x2, y2))
        val t4 = sub(t3, add(t0, t1))
        val t5 = mul(add(y1, z1), add(y2, z2))
        val t6 = sub(t5, add(t1, t2))
        val t7 = mul(add(x1, z1), add(x2, z2))
        val t8 = sub(t7, add(t0, t2))
        val t9 = mul(B, t2)
        val t10 = sub(t8, t9)
        val t11 = add(add(t10, t10), t10)
        val t12 = sub(t1, t11)
        val t13 = add(t1, t11)
        val t14 = add(add(t2, t2), t2)
        val t15 = mul(B, t8)
        val t16 = sub(t15, add(t14, t0))
        val t17 = add(add(t16, t16), t16)
        val t18 = sub(add(add(t0, t0), t0), t14)
        val x3 = sub(mul(t13, t4), mul(t6, t17))
        val y3 = add(mul(t13, t12), mul(t18, t17))
        val z3 = add(mul(t12, t6), mul(t4, t18))
        return arrayOf(x3, y3, z3)
    }

    /** Konstanční-časový cswap: prohodí P↔Q dle bitu BEZ podmíněných větví. */
    private fun cswap(p: Array<BigInteger>, q: Array<BigInteger>, bit: Int) {
        // Same mask trick as sel, but both arrays are rewritten in place.
        val mask = BigInteger.valueOf(-bit.toLong())
        for (i in 0..2) {
            val t = mask.and(p[i].xor(q[i]))
            p[i] = p[i].xor(t); q[i] = q[i].xor(t)
        }
    }

    /** Konstanční-časový Montgomery ladder; jeden padd+dbl na bit, tajný bit do cswap. */
    fun smul(s: BigInteger, pt: Array<BigInteger>): Array<BigInteger> {
        // Invariant through the loop: R1 = R0 + pt.
        var R0 = o()
        // Copied so the in-place swaps never touch the caller's array.
        var R1 = pt.copyOf()
        // Always 256 iterations whatever the size of s, so only bits below 256 count; e.g. s = 5
        // (101b) leaves R0 = 5·pt.
        for (i in 255 downTo 0) {
            val bit = if (s.testBit(i)) 1 else 0
            // When the bit is 1, the swap makes the update yield (R0+R1, 2R1) instead of (2R0,
            // R0+R1); the second swap restores the register roles.
            cswap(R0, R1, bit)
            val sum = padd(R0, R1); val dbl = padd(R0, R0)
            for (k in 0..2) { R1[k] = sum[k]; R0[k] = dbl[k] }
            cswap(R0, R1, bit)
        }
        return R0
    }

    fun affine(p: Array<BigInteger>): Array<BigInteger> {
        // inv0(0) is 0, so the identity would map to (0, 0); encodePoint rejects it before this
        // call.
        val zi = inv0(p[2]); return arrayOf(mul(p[0], zi), mul(p[1], zi))
    }

    private fun onCurve(x: BigInteger, y: BigInteger): Boolean {
        val lhs = mul(y, y)
        val rhs = add(add(mul(mul(x, x), x), mul(A, x)), B)
        return lhs == rhs
    }

    /** Bod → 65B nekomprimovaný 0x04‖X‖Y (re-encode). */
    fun encodePoint(p: Array<BigInteger>): ByteArray {
        // The identity has no 65-byte uncompressed form.
        if (isO(p)) throw SecurityException("neutrální prvek")
        val a = affine(p)
        return cat(byteArrayOf(0x04), i2b(a[0], 32), i2b(a[1], 32))
    }

    /** 65B → bod, nebo null při špatné délce/prefixu/off-curve/out-of-range. */
    fun decodePoint(b: ByteArray?): Array<BigInteger>? {
        if (b == null || b.size != 65 || b[0].toInt() != 4) return null
        val x = b2i(b, 1, 32); val y = b2i(b, 33, 32)
        // Coordinates must be reduced and satisfy the curve equation; the accepted point gets z =
        // 1.
        if (x >= P || y >= P || !onCurve(x, y)) return null
        return arrayOf(x, y, ONE)
    }

    // ==== hash-to-curve (RFC 9380): expand_message_xmd + hash_to_field + SSWU NU ====
    fun expandXmd(msg: ByteArray, dst: ByteArray, len: Int): ByteArray {
        require(dst.size <= 255) { "DST > 255" }
        // Number of 32-byte SHA-256 blocks, e.g. len 96 gives 3.
        val ell = (len + 31) / 32
        require(ell <= 255 && len <= 65535) { "expand_message_xmd: délka" }
        val dstP = cat(dst, byteArrayOf(dst.size.toByte()))
        // 64 zero bytes (one SHA-256 block), then msg, a two-byte length, a zero byte, and the DST
        // with its own length byte.
        val msgPrime = cat(ByteArray(64), msg, byteArrayOf((len shr 8).toByte(), (len and 0xff).toByte(), 0), dstP)
        val b0 = sha256(msgPrime)
        var bi = sha256(cat(b0, byteArrayOf(1), dstP))
        val out = ByteArray(ell * 32)
        System.arraycopy(bi, 0, out, 0, 32)
        for (i in 2..ell) {
            // Each later block hashes b0 xor the previous block, so every block depends on b0.
            val mix = ByteArray(32) { (b0[it].toInt() xor bi[it].toInt()).toByte() }
            bi = sha256(cat(mix, byteArrayOf(i.toByte()), dstP))
            System.arraycopy(bi, 0, out, (i - 1) * 32, 32)
        }
        return out.copyOf(len)
    }

    /** count prvků u₁..u_count nad Fp (L=48 pro P-256), redukovaných mod p. */
    fun hashToField(msg: ByteArray, dst: ByteArray, count: Int): Array<BigInteger> {
        // 48 bytes per element keep the bias of the mod p reduction negligible; count 2 requests
        // 96 bytes.
        val L = 48 // ceil((256 + 128) / 8)
        val uniform = expandXmd(msg, dst, L * count)
        return Array(count) { i -> md(b2i(uniform, i * L, L)) }
    }

    /** map_to_curve_SSWU (a=-3). */
    fun mapToCurve(u: BigInteger): Array<BigInteger> {
        val u2 = mul(u, u)
        val z2 = mul(ZS, u2)
        val z2sq = mul(z2, z2)
        // tv1 is 1/(Z²u⁴ + Zu²). inv0 makes it 0 when that sum is 0 (e.g. u = 0), which is the
        // exceptional case.
        val tv1 = inv0(add(z2sq, z2))
        val exc = tv1.signum() == 0
        // The exceptional case takes B/(Z·A); otherwise x1 = −B/A · (1 + tv1).
        val x1 = sel(if (exc) 1 else 0, mul(B, inv0(mul(ZS, A))), mul(mul(sub(ZERO, B), inv0(A)), add(ONE, tv1)))
        val x2 = mul(z2, x1)
        val g1 = add(add(mul(mul(x1, x1), x1), mul(A, x1)), B)
        val g2 = add(add(mul(mul(x2, x2), x2), mul(A, x2)), B)
        // Both roots are computed. Only the one whose g is a square is a real root, and sel keeps
        // it.
        val y1 = sqrt(g1); val y2 = sqrt(g2)
        val one = isSquare(g1)
        val x = sel(if (one) 1 else 0, x1, x2)
        var y = sel(if (one) 1 else 0, y1, y2)
        // Makes y's parity match u's, so the result is determined by u.
        if (u.testBit(0) != y.testBit(0)) y = sub(ZERO, y)
        return arrayOf(x, y, ONE)
    }

    /**
     * The two-element variant adds two mapped points; the generator path uses the single-element
     * encodeToCurve.
     */
    fun hashToCurve(msg: ByteArray, dst: ByteArray): Array<BigInteger> {
        val us = hashToField(msg, dst, 2); return padd(mapToCurve(us[0]), mapToCurve(us[1]))
    }
    fun encodeToCurve(msg: ByteArray, dst: ByteArray): Array<BigInteger> = mapToCurve(hashToField(msg, dst, 1)[0])

    // ==== varint/len-prepend + transcript + generator_string ====
    fun leb128(n0: Int): ByteArray {
        val out = ArrayList<Byte>(); var v = n0
        // 7 bits per byte, low first, with the high bit marking that more follow: 300 encodes as
        // 0xAC 0x02.
        do { var b = v and 0x7f; v = v ushr 7; if (v != 0) b = b or 0x80; out.add(b.toByte()) } while (v != 0)
        return out.toByteArray()
    }
    fun prependLen(b: ByteArray): ByteArray = cat(leb128(b.size), b)
    /**
     * Every part is length-prefixed, so concatenations of different splits cannot collide.
     */
    fun lvCat(vararg a: ByteArray): ByteArray = cat(*a.map { prependLen(it) }.toTypedArray())

    fun generatorString(prs: ByteArray, ci: ByteArray, sid: ByteArray): ByteArray {
        val B = 63
        // Zero padding fills the prefixed DSI and prs up to 63 bytes. The 30-byte DSI prefixed is
        // 31 and a 6-byte password is 7, so the pad is 25. Passwords longer than 31 bytes get no
        // pad.
        val padLen = maxOf(0, B - prependLen(prs).size - prependLen(DSI).size)
        return lvCat(DSI, prs, ByteArray(padLen), ci, sid)
    }

    fun calculateGenerator(prs: ByteArray, ci: ByteArray, sid: ByteArray): Array<BigInteger> =
        encodeToCurve(generatorString(prs, ci, sid), DST)

    fun sampleScalar(): BigInteger {
        val b = ByteArray(32)
        // Rejection sampling returns a uniform scalar in [1, N−1]; zero and values ≥ N are
        // redrawn.
        while (true) { rnd.nextBytes(b); val z = b2i(b); if (z.signum() != 0 && z < N) return z }
    }

    /** null, není-li x platný bod nebo je-li výsledek identita; jinak x-ová souřadnice s·Y (32B). */
    fun scalarMultVfy(s: BigInteger, x: ByteArray?): ByteArray? {
        // A malformed or off-curve encoding fails at decoding. An identity product also gives
        // null, and only x is returned.
        val pt = decodePoint(x) ?: return null
        val r = smul(s, pt)
        if (isO(r)) return null
        return i2b(affine(r)[0], 32) // x s BE I2OSP, pevné 32B
    }

    fun transcriptIr(ya: ByteArray, ada: ByteArray, yb: ByteArray, adb: ByteArray): ByteArray =
        cat(lvCat(ya, ada), lvCat(yb, adb))

    fun isk(sid: ByteArray, k: ByteArray, ya: ByteArray, ada: ByteArray, yb: ByteArray, adb: ByteArray): ByteArray =
        sha256(cat(lvCat(DSI_ISK, sid, k), transcriptIr(ya, ada, yb, adb)))

    /**
     * Binds the generator to this device id.
     */
    fun ci(deviceId: String): ByteArray = u8("nsremote|$deviceId")

    /**
     * Holds the secret scalars ya and yr, the wire string n, and the creation time atMs.
     */
    class Challenge(
        val n: String, val pw: String, val rt: String?, val sid: ByteArray,
        val ya: BigInteger, val yaEnc: ByteArray, val yr: BigInteger?, val yrEnc: ByteArray?,
        val atMs: Long)
    class Proof(val kind: String, val yb: ByteArray, val tb: ByteArray)

    fun newChallenge(pw: String, rt: String?, deviceId: String, sid: ByteArray? = null, ya: BigInteger? = null,
                     yr: BigInteger? = null, nowMs: Long = System.currentTimeMillis()): Challenge {
        // 18 random bytes give a 24-character base64url sid with no padding.
        val sidB = sid ?: randomBytes(18)
        val ciB = ci(deviceId)
        val yaS = ya ?: sampleScalar()
        val yaEnc = encodePoint(smul(yaS, calculateGenerator(u8(pw), ciB, sidB)))
        // Wire form: cpace1.<sid>.<Ya>, plus .<Yr> when rt is present.
        val encoded = buildString { append(VER).append('.').append(b64u(sidB)).append('.').append(b64u(yaEnc)) }
        var yrS: BigInteger? = null; var yrEnc: ByteArray? = null
        // The second exchange runs only for a non-empty rt, with the same sid and ci but rt as the
        // password.
        if (!rt.isNullOrEmpty()) {
            yrS = yr ?: sampleScalar()
            yrEnc = encodePoint(smul(yrS, calculateGenerator(u8(rt), ciB, sidB)))
        }
        val final = if (yrEnc != null) "$encoded.${b64u(yrEnc)}" else encoded
        return Challenge(final, pw, rt, sidB, yaS, yaEnc, yrS, yrEnc, nowMs)
    }

    fun parseProof(p: String?): Proof? {
        if (p == null || !p.startsWith("$VER.")) return null
        // Exactly cpace1.<kind>.<Yb>.<tb>; kind p selects ya in finish and r selects yr.
        val parts = p.split('.')
        if (parts.size != 4 || (parts[1] != "p" && parts[1] != "r")) return null
        val yb = unB64u(parts[2]) ?: return null; val tb = unB64u(parts[3]) ?: return null
        // Yb must be an uncompressed point and tb a SHA-256 HMAC.
        if (yb.size != 65 || tb.size != 32) return null
        return Proof(parts[1], yb, tb)
    }

    /** ISK (32B) při úspěchu, jinak null (neplatný Y_b / identita / neplatné tb). */
    fun finish(c: Challenge, kind: String, yb: ByteArray, tb: ByteArray, account: Long): ByteArray? {
        val useR = kind == "r"
        // An r proof is refused when the challenge was made without rt.
        if (useR && c.yrEnc == null) return null
        val sScalar = if (useR) c.yr!! else c.ya
        val shared = if (useR) c.yrEnc!! else c.yaEnc
        val k = scalarMultVfy(sScalar, yb) ?: return null
        // Transcript: own point with empty associated data, then the peer point with the account
        // number as decimal UTF-8.
        val isk = isk(c.sid, k, shared, ByteArray(0), yb, u8(account.toString()))
        // The peer must have computed the same ISK to produce this tag; ctEq compares the two.
        val tbCheck = hmac(isk, u8("nsremote-cpace1-tb"))
        return if (ctEq(tbCheck, tb)) isk else null
    }

    /** Klíčové potvrzení zařízení: base64(HMAC(isk, 'nsremote-cpace1-ta|{sid}|{pub}')) */
    fun deviceConfirm(isk: ByteArray, sid: String, pub: String): String =
        Base64.getEncoder().encodeToString(hmac(isk, u8("nsremote-cpace1-ta|$sid|$pub")))

    /** sid, je-li ISK null; jinak sid‖ISK. */
    fun e2eSalt(sid: String, isk: ByteArray?): ByteArray =
        if (isk == null) u8(sid) else cat(u8(sid), isk)

    /**
     * Fills n bytes from the shared SecureRandom.
     */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rnd.nextBytes(it) }
}
