// Stand-in for the device's H.264 surface encoder, which Robolectric's MediaCodec lacks: the input
// surface it hands out, and output as a real encoder gives it (a codec-config buffer with SPS and
// PPS, then one access unit per 100 ms: a key frame first and whenever a sync frame is requested).
package stubs

import android.media.MediaCodec
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class SurfaceEncoder : ShadowMediaCodec() {
    @Volatile private var keyWanted = true
    private var count = 0
    private var out: ByteBuffer = ByteBuffer.allocate(0)

    @Implementation
    protected fun createInputSurface(): Surface = Surface()

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) keyWanted = true
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        Thread.sleep(minOf(timeoutUs / 1000, 100))
        val (data, flags) = when {
            count == 0 -> CONFIG to MediaCodec.BUFFER_FLAG_CODEC_CONFIG
            keyWanted -> { keyWanted = false; KEY to MediaCodec.BUFFER_FLAG_KEY_FRAME }
            else -> DELTA to 0
        }
        out = ByteBuffer.wrap(data)
        info.set(0, data.size, count++ * 100_000L, flags)
        return 0
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer =
        if (input) super.getBuffer(true, index) else out.duplicate()

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {}

    companion object {
        private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        /** SPS (baseline profile 0x42, constraints 0xC0, level 4.1) and PPS. */
        val CONFIG = bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x29, 0x8D, 0x68, 0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80)
        val KEY = bytes(0, 0, 0, 1, 0x65, 0x88, 0x84, 0x00, 0x33)
        val DELTA = bytes(0, 0, 0, 1, 0x41, 0x9A, 0x02, 0x04)
    }
}
