// Stand-in for the system's screen-capture dialog and projection service: the dialog's result
// carries a binder whose IMediaProjection records the callback that MediaProjection gives it in
// start(), so the system can stop the capture (stop() or the app's own MediaProjection.stop()).
package stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

class Capture {
    @Volatile private var callback: IMediaProjectionCallback? = null
    @Volatile var stopped = false
        private set

    private val binder = object : Binder() {
        override fun queryLocalInterface(descriptor: String) = projection
    }

    private val projection: IMediaProjection = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
    ) { _, m, args ->
        when (m.name) {
            "start" -> { callback = args[0] as IMediaProjectionCallback; null }
            "stop" -> { stop(); null }
            "asBinder" -> binder
            "isValid", "canProjectVideo" -> true
            "applyVirtualDisplayFlags" -> args[0]
            "getTaskId" -> -1
            else -> when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; else -> null }
        }
    } as IMediaProjection

    /** The dialog's result data, as the user's "Start now" gives it. */
    fun grant(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
    })

    /** The system ends the capture (e.g. the user stops sharing from the status bar). */
    fun stop() {
        stopped = true
        callback?.onStop()
    }
}
