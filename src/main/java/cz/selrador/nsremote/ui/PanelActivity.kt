/*
 * Shows a bundled web panel in a full-screen WebView, answering every request to one fixed https
 * host from the app's assets folder. onCreate sets up the WebView, its two clients and a
 * JavaScript bridge through which the page turns immersive mode on and off. The immersive flag is
 * shared by barsHidden and the insets listener to decide how much padding the frame gets.
 * pushGestures turns the system gesture zones into CSS pixels for the page. A back press first
 * asks the page whether it handled it, with a timer as a fallback.
 */
package cz.selrador.nsremote.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets.Type
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import cz.selrador.nsremote.host.HostHub

import java.io.ByteArrayInputStream
import java.util.Locale

class PanelActivity : Activity() {
  private lateinit var web: WebView
  /**
   * The WebView callback for a pending file chooser, kept until onActivityResult answers it; any
   * older one is answered with null before being replaced.
   */
  private var fileCb: ValueCallback<Array<Uri>>? = null
  private val backTimer = Handler(Looper.getMainLooper())
  private var backBusy = false
  /**
   * Incremented when a back check starts and again when it is resolved, so a timer or script reply
   * whose captured sequence number no longer matches does nothing.
   */
  private var backSeq = 0
  /**
   * Returns 1 after calling window.NSRBack (if it exists) when the element 'view' exists and is
   * not hidden, and 0 otherwise; evaluateJavascript passes the result back as the string "1" or
   * "0".
   */
  private val backJs = "(function(){var v=document.getElementById('view');if(v&&!v.hidden){try{if(window.NSRBack)window.NSRBack()}catch(e){}return 1}return 0})()"
  /**
   * Typed Any? and built only on API 33 and up; onStart and onStop cast it only under the same
   * version check.
   */
  private val backCb: Any? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      OnBackInvokedCallback { back { defaultBack() } }
    else null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    WebView.setWebContentsDebuggingEnabled(false)
    // development server that replaces the production address in the bundled assets; unset
    val server: String? = null
    web = WebView(this)
    HostHub.broker(this)
    web.apply {
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        mediaPlaybackRequiresUserGesture = false
        setSupportZoom(false)
        builtInZoomControls = false
        userAgentString += " NSRemoteAndroid/1.0.0"
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      }
      webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
          val url = req.url
          // Requests to other hosts return null so the WebView loads them itself; own-host
          // requests must be https under /web/ with no "..", otherwise they get a 404. For
          // example, /web/app.js is read from the asset "web/app.js".
          if (url.host != HOST) {
            return null
          }
          if (url.scheme != "https") return notFound()
          val path = url.path ?: return notFound()
          if (!path.startsWith("/web/") || path.contains("..")) return notFound()
          val asset = path.removePrefix("/")
          return try {
            var bytes = assets.open(asset).use { it.readBytes() }
            // Only these three assets are rewritten when a server is set; replacing the leading
            // "http" turns an https address into wss and an http address into ws.
            if (server != null && (asset == "web/broker.js" || asset == "web/index.html" || asset == "web/host.js")) {
              val wss = server.replaceFirst(Regex("^http"), "ws")
              bytes = String(bytes, Charsets.UTF_8)
                .replace("wss://panel.vendor.example", wss)
                .replace(PROD, server)
                .toByteArray(Charsets.UTF_8)
            }
            // Only the text after the last dot is used, so "a.min.js" maps to "js"; a name with no
            // dot gives "" and is sent as application/octet-stream.
            val ext = asset.substringAfterLast('.', "")
            WebResourceResponse(MIME[ext] ?: "application/octet-stream", "utf-8", ByteArrayInputStream(bytes))
              .apply { responseHeaders = mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff") }
          } catch (e: Exception) {
            // A missing or unreadable asset becomes a 404 rather than an error.
            notFound()
          }
        }

        // new page: resend the gesture insets
        override fun onPageFinished(view: WebView, url: String?) { gestureJs = ""; pushGestures() }

        // Own-host https pages stay in the WebView. Other https and mailto links go to an external
        // app, and a failure to start one is ignored. Every other scheme is blocked by returning
        // true.
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
          if (req.url.host == HOST && req.url.scheme == "https") return false
          if (req.url.scheme == "https" || req.url.scheme == "mailto") {
            try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (e: Exception) {}
          }
          return true
        }
      }
      webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>,
                                       p: FileChooserParams): Boolean {
          fileCb?.onReceiveValue(null)
          fileCb = cb
          return try {
            // Request code 7 is the one onActivityResult checks. If no activity can be started,
            // the callback is cleared and false is returned.
            this@PanelActivity.startActivityForResult(p.createIntent().apply {
              putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }, 7)
            true
          } catch (e: Exception) {
            fileCb = null; false
          }
        }
      }
      // JavascriptInterface methods are called off the UI thread, so the window changes are posted
      // with runOnUiThread.
      addJavascriptInterface(object {
        @JavascriptInterface
        fun immersive(on: Boolean) = runOnUiThread { barsHidden(on) }
      }, "NSRAndroid")
    }
    val frame = FrameLayout(this).apply {
      setBackgroundColor(Ui.NAVY)
      addView(web)
    }
    // let the window content extend into the display cutout
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes = window.attributes.apply {
        // ALWAYS needs API 30; on API 28 and 29 SHORT_EDGES is used instead.
        layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        else
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // in immersive mode pad only for the keyboard, otherwise for bars, keyboard and cutout
      frame.setOnApplyWindowInsetsListener { v, ins ->
        val i = ins.getInsets(if (immersive) Type.ime()
          else Type.systemBars() or Type.ime() or Type.displayCutout())
        v.setPadding(i.left, i.top, i.right, i.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        ins
      }
      // light bar icons on the dark panel
      window.decorView.windowInsetsController?.setSystemBarsAppearance(
        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    } else {
      Ui.insets(this, frame)
    }
    // Kept so barsHidden can ask for the insets to be applied again after the immersive flag
    // changes.
    root = frame
    setContentView(frame)
    // re-measure the gesture insets after every layout pass of the WebView
    web.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      web.post { pushGestures() }
    }
    // A fresh start opens START; a recreated activity gets back the WebView state saved in
    // onSaveInstanceState.
    if (savedInstanceState == null) {
      web.loadUrl(START)
    } else {
      web.restoreState(savedInstanceState)
    }
  }

  private var root: View? = null
  private var immersive = false
  /**
   * The last script sent by pushGestures; it is cleared on every page load so that the new page
   * gets the values even if they did not change.
   */
  var gestureJs = ""
  private fun barsHidden(on: Boolean) {
    if (isFinishing || isDestroyed) return
    // Set before requestApplyInsets so the listener already pads for the keyboard only; entering
    // immersive mode also hides the soft keyboard.
    immersive = on
    if (on) try {
      getSystemService(InputMethodManager::class.java)
        ?.hideSoftInputFromWindow(web.windowToken, 0)
    } catch (e: Exception) {}
    root?.requestApplyInsets()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.apply {
        if (on) {
          systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          hide(Type.systemBars())
        } else show(Type.systemBars())
      }
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        if (on) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        else 0
    }
  }

  // UI thread only.
  fun pushGestures() {
    // The gesture inset APIs exist only from API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    if (isFinishing || isDestroyed) return
    val root = window.decorView.rootWindowInsets ?: return
    val (system, mandatory) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      root.getInsets(Type.systemGestures()) to root.getInsets(Type.mandatorySystemGestures())
    else root.systemGestureInsets to root.mandatorySystemGestureInsets
    val loc = IntArray(2); web.getLocationInWindow(loc)
    val vw = window.decorView.width; val vh = window.decorView.height
    if (vw <= 0 || vh <= 0 || web.width <= 0 || web.height <= 0) return
    val left = loc[0]; val top = loc[1]
    // Each value is how far the WebView reaches into a gesture zone: the sides use system gesture
    // insets, the top and bottom use mandatory ones. With a full-width WebView at x=0, a decor
    // width of 1080 and 48px zones, l=48 and r=0+1080-(1080-48)=48.
    val l = maxOf(0, system.left - left)
    val r = maxOf(0, left + web.width - (vw - system.right))
    val t = maxOf(0, mandatory.top - top)
    val b = maxOf(0, top + web.height - (vh - mandatory.bottom))
    // Guards against dividing by zero; at density 2.75, 48px becomes 17.5.
    val density = resources.displayMetrics.density.takeIf { it > 0 } ?: 1f
    // Locale.ROOT keeps the decimal separator a period, so the script stays valid JavaScript in
    // every locale.
    val js = String.format(Locale.ROOT,
      "window.NSRGestureInsets={l:%.1f,t:%.1f,r:%.1f,b:%.1f}", l / density, t / density,
      r / density, b / density)
    // The script is only evaluated when its text changed, so repeated layout passes with the same
    // insets do not send it again.
    if (js != gestureJs) { gestureJs = js; web.evaluateJavascript(js, null) }
  }

  /**
   * A 404 with an empty body, used for every rejected own-host request.
   */
  private fun notFound() = WebResourceResponse(
    "text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

  @Deprecated("Activity API")
  override fun onActivityResult(request: Int, result: Int, data: Intent?) {
    if (request == 7) {
      val parsed = WebChromeClient.FileChooserParams.parseResult(result, data)
      // When the picker returns clipData, all of its URIs are passed on; otherwise the array from
      // parseResult is used. The callback is then cleared so it is answered only once.
      val picked = data?.clipData
        ?.let { c -> Array(c.itemCount) { c.getItemAt(it).uri } }
        ?: parsed
      fileCb?.onReceiveValue(picked)
      fileCb = null
    }
    super.onActivityResult(request, result, data)
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    // Stores the WebView history in the bundle for restoreState in onCreate.
    web.saveState(out)
  }

  private fun back(fallback: () -> Unit) {
    // If no reply comes within 1500 ms, the timer moves the task to the background. A reply of "1"
    // means the page handled the press; any other reply runs the fallback. Both paths bump
    // backSeq, so whichever comes second does nothing.
    if (backBusy) return // a back check is already pending
    backBusy = true
    val seq = ++backSeq
    // page did not answer in time: move the task to the background
    backTimer.postDelayed({
      if (seq == backSeq && backBusy) {
        backBusy = false
        backSeq += 1
        if (!isFinishing) moveTaskToBack(true)
      }
    }, 1_500L)
    web.evaluateJavascript(backJs) { consumed ->
      if (seq != backSeq) return@evaluateJavascript
      backSeq += 1
      backBusy = false
      if (consumed != "1" && !isFinishing) fallback()
    }
  }
  private fun defaultBack() {
    // A task root is sent to the background rather than finished.
    if (isTaskRoot) moveTaskToBack(true) else finish()
  }

  override fun onStart() {
    super.onStart()
    // Registered only while the activity is started, so back presses are intercepted only between
    // onStart and onStop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      onBackInvokedDispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCb as OnBackInvokedCallback)
  }

  override fun onStop() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCb as OnBackInvokedCallback)
    super.onStop()
  }

  @Deprecated("Activity API")
  override fun onBackPressed() = back { super.onBackPressed() }

  override fun onDestroy() {
    // Removes a pending back timer so it cannot fire after the WebView is destroyed.
    backTimer.removeCallbacksAndMessages(null)
    web.destroy()
    super.onDestroy()
  }

  companion object {
    /**
     * In the three rewritten assets, this address and its wss form are replaced by the server
     * value.
     */
    private const val PROD = "https://panel.vendor.example"
    const val HOST = "appassets.androidplatform.net"
    const val START = "https://appassets.androidplatform.net/web/index.html"
    // MIME types of the bundled assets by file extension
    private val MIME = mapOf(
      "html" to "text/html", "js" to "text/javascript", "css" to "text/css",
      "svg" to "image/svg+xml", "png" to "image/png", "woff2" to "font/woff2",
      "woff" to "font/woff", "ttf" to "font/ttf", "json" to "application/json")
  }
}
