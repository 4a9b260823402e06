/*
 * Pins the Cpace helpers to published test vectors. It covers hashing to a P-256 point, building
 * the generator string, scalar multiplication on both sides giving one shared secret, and the
 * derived session key. It also checks that invalid peer points are refused and that proof strings
 * and unpadded URL-safe base64 are parsed strictly. Cpace.hex gives the number form that
 * hashToField returns and that smul and scalarMultVfy take as a scalar. The local h gives raw
 * bytes.
 */
package cz.selrador.nsremote.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Published vectors: RFC 9380 (P256_XMD:SHA-256_SSWU_NU_) and the CPace draft's P-256 suite. */
class CpaceTest {
    /**
     * Reads each pair of hex digits as one byte, and toByte wraps values above 0x7f to negatives.
     * An odd trailing digit is dropped.
     */
    private fun h(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun encodeToCurveMatchesRfc9380() {
        // The domain separation tag of the RFC 9380 test suite, which must match byte for byte or
        // every expected point changes.
        val dst = "QUUX-V01-CS02-with-P256_XMD:SHA-256_SSWU_NU_".toByteArray()
        assertEquals(Cpace.hex("c7f96eadac763e176629b09ed0c11992225b3a5ae99479760601cbd69c221e58"),
            Cpace.hashToField("abc".toByteArray(), dst, 1)[0])
        // The empty and "abc" messages map to the listed x||y. The leading 04 is the uncompressed
        // SEC1 form that encodePoint writes.
        for ((msg, xy) in listOf(
            "" to "f871caad25ea3b59c16cf87c1894902f7e7b2c822c3d3f73596c5ace8ddd14d187b9ae23335bee057b99bac1e68588b18b5691af476234b8971bc4f011ddc99b",
            "abc" to "fc3f5d734e8dce41ddac49f47dd2b8a57257522a865c124ed02b92b5237befa4fe4d197ecf5a62645b9690599e1d80e82c500b22ac705a0b421fac7b47157866",
        )) assertEquals(msg, "04$xy", hex(Cpace.encodePoint(Cpace.encodeToCurve(msg.toByteArray(), dst))))
    }

    @Test
    fun cpaceP256MatchesDraftVectors() {
        val prs = "Password".toByteArray()
        val ci = h("0a41696e69746961746f720a42726573706f6e646572")
        val sid = h("34b36454cab2e7842c389f7d88ecb7df")
        // Compares the whole concatenated generator string, so any change in field order, length
        // bytes or padding fails here before the point check.
        assertEquals("1e4350616365503235365f584d443a5348412d3235365f535357555f4e555f0850617373776f7264" +
            "170000000000000000000000000000000000000000000000160a41696e69746961746f720a42726573706f6e6465721034b36454cab2e7842c389f7d88ecb7df",
            hex(Cpace.generatorString(prs, ci, sid)))
        val g = Cpace.calculateGenerator(prs, ci, sid)
        assertEquals("041b51433114e096c9d595f0955f5717a75169afb95557f4a6f51155035dee19c76887bce5c7c054fa1fe48a4a62c7fb96dc75e34259d2f72b8d41f31b8e586bcd",
            hex(Cpace.encodePoint(g)))
        val ya = Cpace.hex("37574cfbf1b95ff6a8e2d7be462d4d01e6dde2618f34f4de9df869b24f532c5d")
        val yb = Cpace.hex("e5672fc9eb4e721f41d80181ec4c9fd9886668acc48024d33c82bb102aecba52")
        val yaEnc = Cpace.encodePoint(Cpace.smul(ya, g))
        val ybEnc = Cpace.encodePoint(Cpace.smul(yb, g))
        assertEquals("04b75c1bcda84a0f324aabb7f25cf853ed7fb327c33f23db6aeb320d81df014649c2ac691925fce0eceac7dbc75eca25e6a1558066a610b4021488279e3b989d52", hex(yaEnc))
        assertEquals("04bb2783a57337e74671f76452876b27839c0ea9e044e3aadaad2e64777ed27a90e80a99438e2f1c072462f2895c6dadf1b43867b92ffb65562b78c793947dcada", hex(ybEnc))
        // The non-null assertion is safe here because a valid peer point gives a secret, while
        // scalarMultVfy returns null when it refuses.
        val k = Cpace.scalarMultVfy(ya, ybEnc)!!
        // Each side multiplies its own scalar with the other's encoded point, and both must reach
        // the same secret.
        assertArrayEquals(k, Cpace.scalarMultVfy(yb, yaEnc))
        assertEquals("8fd12b283805750aeee6151bcd4211a6b71019e8fc416293ade24ed2bce12c39", hex(k))
        // The session key binds sid, the secret, both encoded points and each side's associated
        // data, so swapping "ADa" and "ADb" would change it.
        assertEquals("7ae1e916606e44652e3c0d7231198af6519226339c241e546afd0bbf48e1c96a",
            hex(Cpace.isk(sid, k, yaEnc, "ADa".toByteArray(), ybEnc, "ADb".toByteArray())))
    }

    @Test
    fun scalarMultVfyRefusesInvalidPoints() {
        val s = Cpace.hex("f012501c091ff9b99a123fffe571d8bc01e8077ee581362e1bd213990835643b")
        // x is a point encoding without its last two bytes. Completing it with "5831" gives a
        // point on the curve, while "5857" leaves it off the curve.
        val x = "0424648eb986c2be0af636455cef0550671d6bcd8aa26e0d72ffa1b1fd12ba4e0f78da2b6d2184f31af39e566aef127014b6936c9a37346d10a4ab2514faef"
        assertEquals("f5a191f078c87c36633b78c701751159d56c59f3fe9105b5720673470f303ab9", hex(Cpace.scalarMultVfy(s, h(x + "5831"))!!))
        assertNull("off the curve", Cpace.scalarMultVfy(s, h(x + "5857")))
        assertNull("the identity's encoding", Cpace.scalarMultVfy(s, h("00")))
        // Multiplying by the group order N always gives the identity, so a valid point can still
        // be refused for its result.
        assertNull("result is the identity", Cpace.scalarMultVfy(Cpace.N, h(x + "5831")))
    }

    @Test
    fun proofsAndBase64uAreParsedStrictly() {
        // An all-zero 65-byte point and 32-byte tag give correctly sized fields. Only the size and
        // format are checked here.
        val yb = Cpace.b64u(ByteArray(65)); val tb = Cpace.b64u(ByteArray(32))
        assertNotNull(Cpace.parseProof("cpace1.p.$yb.$tb"))
        // Refused in turn: a wrong version, a wrong tag letter, an extra field, a 32-byte value
        // where the 65-byte point belongs, a padding character, and null.
        for (p in listOf("cpace2.p.$yb.$tb", "cpace1.x.$yb.$tb", "cpace1.p.$yb.$tb.x", "cpace1.p.$tb.$tb", "cpace1.p.$yb.$tb=", null))
            assertNull(p, Cpace.parseProof(p))
        // Five base64 characters leave one spare character, which no byte length can produce.
        assertNull(Cpace.unB64u("AAAAA"))
        // '+' belongs to the standard alphabet, not the URL-safe one.
        assertNull(Cpace.unB64u("AA+A"))
        // '_' is 63 and 'w' is 48. Their first eight bits are all ones, so the result is the
        // single byte 0xFF.
        assertArrayEquals(byteArrayOf(-1), Cpace.unB64u("_w"))
    }
}
