/*
 * Robolectric tests of the technician panel, a WebView whose page is served and controlled by the
 * activity's own WebViewClient, WebChromeClient and NSRAndroid bridge. Each test gets a fresh
 * MainActivity, opens the panel from its button and reaches the WebView as the first child of the
 * content view's first child. The clients and the bridge are then read through Robolectric
 * shadows. The cases cover what the client serves or refuses, which links leave the app, the
 * immersive toggle, and a back key that asks the page through evaluated JavaScript with a timeout.
 * They also cover handing file picks back to the page and restoring the page, rather than
 * reloading it, after recreation.
 */
package cz.selrador.nsremote.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.InsetsController
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import cz.selrador.nsremote.Phone
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanelActivityTest {
    /**
     * JUnit creates a new test-class instance for each test, so these initializers give every test
     * its own MainActivity, panel and WebView.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val panel = Phone.open(main, "Otevřít panel technika") as PanelActivity
    private fun webOf(a: Activity) = (a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
        .getChildAt(0) as android.view.ViewGroup).getChildAt(0) as WebView
    private val web = webOf(panel)
    private val client = shadowOf(web).webViewClient

    /**
     * A minimal main-frame GET request with a user gesture and no headers. Only the URL varies
     * between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun panelServesTheBundledConsole() {
        assertEquals(PanelActivity.START, shadowOf(web).lastLoadedUrl)
        // The client must answer the start URL itself, with no-store and nosniff headers, and the
        // HTML must contain the hidden view element, NSRBack and a file input.
        val page = client.shouldInterceptRequest(web, request(PanelActivity.START))!!
        assertEquals("text/html", page.mimeType)
        assertEquals(mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"), page.responseHeaders)
        val html = page.data.readBytes().decodeToString()
        assertTrue(html.contains("id=\"view\" hidden") && html.contains("NSRBack") && html.contains("type=\"file\""))
    }

    @Test
    fun onlyFilesUnderWebOverHttpsAreServed() {
        // Each of these must get a 404 response rather than null: a missing file, a file outside
        // web, a path with .. segments, and plain http. Only a different host gets null, which
        // leaves that load to the WebView.
        for (url in listOf("https://appassets.androidplatform.net/web/missing.js",
            "https://appassets.androidplatform.net/other/index.html",
            "https://appassets.androidplatform.net/web/../web/index.html",
            "http://appassets.androidplatform.net/web/index.html"))
            assertEquals(url, 404, client.shouldInterceptRequest(web, request(url))!!.statusCode)
        assertNull(client.shouldInterceptRequest(web, request("https://broker.example/api")))
    }

    @Test
    fun linksOpenOutsideOrAreBlocked() {
        // false keeps a page under web inside the WebView. true means the client took the URL:
        // https and mailto links are started as ACTION_VIEW, while an intent: URL is swallowed and
        // no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/web/x.html")))
        for (url in listOf("https://www.example.com/", "mailto:help@example.cz")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val i = shadowOf(panel).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, i.action to i.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x#Intent;end")))
        assertNull(shadowOf(panel).nextStartedActivity)
    }

    @Test
    fun pageTogglesImmersive() {
        // The bridge is looked up by its registered name, and immersive is called by reflection on
        // whatever object was registered. The looper is idled after each call so that work posted
        // to the main thread runs before the check.
        val bridge = shadowOf(web).getJavascriptInterface("NSRAndroid")
        val immersive = bridge.javaClass.getMethod("immersive", Boolean::class.java)
        val bars = { (panel.window.insetsController as InsetsController).requestedVisibleTypes and WindowInsets.Type.systemBars() }
        immersive.invoke(bridge, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, bars())
        immersive.invoke(bridge, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WindowInsets.Type.systemBars(), bars())
    }

    private fun back() {
        // Reads the private backCb field by reflection and invokes it as the system would for a
        // back gesture, so renaming that field breaks these tests.
        val cb = PanelActivity::class.java.getDeclaredField("backCb").apply { isAccessible = true }
        (cb.get(panel) as OnBackInvokedCallback).onBackInvoked()
    }

    /**
     * Plays the page's reply by feeding the string to the callback of the last evaluated
     * JavaScript.
     */
    private fun answer(v: String) = shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(v)

    @Test
    fun backAsksThePageFirst() {
        // Answer "1" means the page handled back, so nothing happens. Answer "0" moves the task
        // back while the panel is task root; once it is not task root, "0" finishes the activity.
        back(); answer("1")
        assertFalse(panel.isFinishing || shadowOf(panel).isTaskMovedToBack)
        back(); answer("0")
        assertTrue(shadowOf(panel).isTaskMovedToBack)
        shadowOf(panel).setIsTaskRoot(false)
        back(); answer("0")
        assertTrue(panel.isFinishing)
    }

    @Test
    fun backWithoutAnswerMovesTaskBackAndSecondPressIsDropped() {
        // A second press while the first still waits for an answer is dropped. One "1" answer
        // therefore settles both, and nothing moves even two seconds later.
        back(); back(); answer("1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shadowOf(panel).isTaskMovedToBack)
        // With no answer, the task must not have moved back at 1400 ms but must have by 1600 ms,
        // so the fallback timeout lies in that window.
        back()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertFalse(shadowOf(panel).isTaskMovedToBack)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(shadowOf(panel).isTaskMovedToBack)
    }

    @Test
    fun fileChooserHandsPicksToThePage() {
        val got = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chooser = shadowOf(web).webChromeClient
        // Opens a chooser, checks that the launched intent allows multiple picks, and delivers the
        // given result back to the panel as the system would.
        fun pick(result: Int, data: Intent?) {
            assertTrue(chooser.onShowFileChooser(web, ValueCallback { got.add(it) }, params))
            val req = shadowOf(panel).nextStartedActivityForResult
            assertTrue(req.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(panel).receiveResult(req.intent, result, data)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val a = Uri.parse("content://files/a"); val b = Uri.parse("content://files/b")
        // A single data Uri, a ClipData with two items and a cancel must reach the page as [a],
        // [a, b] and null.
        pick(Activity.RESULT_OK, Intent().setData(a))
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        pick(Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(a), got[0])
        assertArrayEquals(arrayOf(a, b), got[1])
        assertNull(got[2])
        // a chooser still open is answered with null before the next one
        chooser.onShowFileChooser(web, ValueCallback { got.add(it) }, params)
        chooser.onShowFileChooser(web, ValueCallback { got.add(it) }, params)
        // got held three results before these two calls. Opening the second chooser answers the
        // first with null, so exactly one more entry exists, at index 3.
        assertEquals(4, got.size)
        assertNull(got[3])
    }

    @Test
    fun recreatedPanelRestoresInsteadOfReloading() {
        // The panel is built through its own controller so that recreate() can be used. The new
        // activity's WebView must have loaded no URL, because its state is restored instead.
        val controller = Robolectric.buildActivity(PanelActivity::class.java).setup()
        val first = controller.get()
        controller.recreate()
        assertTrue(first !== controller.get())
        assertNull(shadowOf(webOf(controller.get())).lastLoadedUrl)
    }
}
