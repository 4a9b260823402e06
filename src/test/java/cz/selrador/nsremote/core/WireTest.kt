/*
 * Checks the Wire helpers that pack and inspect the video stream. Frames get a header of a type
 * byte, a key-frame flag and a big-endian timestamp, followed by only the chosen slice of payload.
 * Annex B data splits into NAL units. The codec string comes from the SPS, and the encode size is
 * scaled to fit while both sides stay even.
 */
package cz.selrador.nsremote.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class WireTest {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun frameHasTypeKeyFlagBigEndianPtsAndOnlyTheWindow() {
        val f = Wire.frame(true, 0x0102030405060708, b(9, 8, 7, 6), off = 1, len = 2)
        // The header is type 2, key flag 1 and the 8 timestamp bytes, most significant first. Only
        // bytes 1..2 of the payload (8, 7) follow.
        assertArrayEquals(b(2, 1, 1, 2, 3, 4, 5, 6, 7, 8, 8, 7), f)
        assertEquals(0, Wire.frame(false, 1, b())[1].toInt())
    }

    @Test
    fun nalsSplitOnThreeAndFourByteStartCodes() {
        // The leading 0xAA before the first start code is dropped. Three- and four-byte codes both
        // split units, and the start codes are not kept.
        val n = Wire.nals(b(0xAA, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0, 0, 0, 0, 1, 0x65, 0))
        assertEquals(3, n.size)
        assertArrayEquals(b(0x67, 0x42), n[0])
        assertArrayEquals("a trailing zero before a 4-byte code belongs to it", b(0x68, 0), n[1])
        assertArrayEquals(b(0x65, 0), n[2])
        // Without a start code, nothing is returned.
        assertEquals(0, Wire.nals(b(0, 0, 2, 5)).size)
    }

    @Test
    fun codecStringComesFromTheSpsOrFallsBack() {
        // The parameter set of type 8 is skipped. The SPS bytes after its header give profile,
        // constraints and level, in upper-case hex.
        assertEquals("avc1.640C1F", Wire.codecString(b(0, 0, 0, 1, 0x68, 1, 2, 3, 0, 0, 1, 0x27, 0x64, 0x0C, 0x1F)))
        // An SPS too short to hold all three bytes gives the fixed fallback, not one built from
        // 0x42 0xC0.
        assertEquals("avc1.42E01F", Wire.codecString(b(0, 0, 1, 0x67, 0x42, 0xC0)))
    }

    @Test
    fun encodeSizeFitsTheLongSideAndKeepsBothEven() {
        assertEquals(1280 to 720, Wire.encodeSize(1920, 1080))
        assertEquals(720 to 1280, Wire.encodeSize(1080, 1920))
        // A long side already under 1280 is kept and rounded down to even, and so is the short
        // side: 1279×721 becomes 1278×720.
        assertEquals(1278 to 720, Wire.encodeSize(1279, 721))
        // Scaling 3 by 1280/4000 gives under 1, yet the short side never drops below 2.
        assertEquals(1280 to 2, Wire.encodeSize(4000, 3))
    }
}
