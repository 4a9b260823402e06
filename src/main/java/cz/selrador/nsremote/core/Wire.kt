package cz.selrador.nsremote.core

import org.json.JSONObject
import kotlin.math.max

/** Pure, platform-free pieces of the wire format + framing. */
object Wire {

    /** Build a binary frame:
     *  [0]=0x02, [1]=isKey, [2..9]=PTS µs big-endian u64, then the Annex-B AU.
     *
     *  Copies ONLY the `[off, off+len)` window of a possibly-larger buffer, so the
     *  caller may reuse one oversized scratch buffer (`off`/`len` default to the
     *  whole array). */
    fun frame(key: Boolean, ptsUs: Long, annexB: ByteArray, off: Int = 0, len: Int = annexB.size): ByteArray {
        val out = ByteArray(10 + len)
        out[0] = 0x02
        out[1] = if (key) 1 else 0
        // Big-endian: i = 0 takes the top byte, so ptsUs 1 → bytes 2..8 zero and byte 9 = 1.
        for (i in 0 until 8) out[2 + i] = (ptsUs ushr (8 * (7 - i))).toByte()
        // Throws if the window falls outside annexB.
        System.arraycopy(annexB, off, out, 10, len)
        return out
    }

    /** Split an Annex-B byte stream into its NAL units (start codes stripped).
     *  Handles 3-byte (`00 00 01`) and 4-byte (`00 00 00 01`) start codes; the
     *  longer form is consumed whole so no trailing `00` leaks into the previous NAL. */
    fun nals(b: ByteArray): List<ByteArray> {
        val starts = ArrayList<IntArray>() // [scIndex, nalStart]
        var i = 0
        val n = b.size
        while (i + 3 <= n) {
            if (b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 1.toByte()) {
                var sc = i
                // A zero just before 00 00 01 belongs to the start code, not to the previous NAL's
                // payload.
                if (sc > 0 && b[sc - 1] == 0.toByte()) sc -= 1 // 4-byte start code
                starts.add(intArrayOf(sc, i + 3))
                i += 3
            } else i++
        }
        // Each NAL ends where the next start code begins; bytes before the first start code are
        // discarded.
        return starts.mapIndexed { idx, s ->
            val end = if (idx + 1 < starts.size) starts[idx + 1][0] else n
            b.copyOfRange(s[1], end)
        }
    }

    /** Derive `avc1.PPCCLL` from an Annex-B SPS NAL (profile, constraint byte,
     *  level). Falls back to `avc1.42E01F`. */
    fun codecString(config: ByteArray): String {
        for (nal in nals(config)) {
            // The low 5 bits of the header are the NAL type; the next three bytes are profile,
            // constraint flags and level.
            if (nal.size >= 4 && (nal[0].toInt() and 0x1F) == 7) // SPS
                return "avc1." + "%02X%02X%02X".format(
                    nal[1].toInt() and 0xff, nal[2].toInt() and 0xff, nal[3].toInt() and 0xff
                )
        }
        // Same PPCCLL layout: profile 0x42, constraints 0xE0, level 0x1F.
        return "avc1.42E01F"
    }

    /** The JSON `cfg` message describing the stream; `desc` is always "". */
    fun cfg(w: Int, h: Int, codec: String): String =
        JSONObject().put("t", "cfg").put("w", w).put("h", h).put("codec", codec).put("desc", "").toString()

    /** The frame size: the real size downscaled so the longer side is at most
     *  [maxLong], both dimensions EVEN and at least 2. */
    fun encodeSize(realW: Int, realH: Int, maxLong: Int = 1280): Pair<Int, Int> {
        // E.g. 1920x1080 → k = 2/3 → 1280x720; 1279x721 is below the limit (k = 1) → 1278x720.
        val k = if (max(realW, realH) > maxLong) maxLong.toDouble() / max(realW, realH) else 1.0
        // Truncates, then rounds down to even, never below 2.
        fun even(d: Double): Int = max(2, (d.toInt() / 2) * 2)
        return even(realW * k) to even(realH * k)
    }
}
