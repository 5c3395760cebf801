/*
 * Drives MainActivity under Robolectric by playing the WebView's part: it calls the WebViewClient
 * and the EleanaNative bridge directly, answers evaluated scripts and advances the main looper's
 * clock. The tests cover request interception, the native handshake, splash timing, drawing export
 * to MediaStore, external links behind a dialog, fullscreen, back handling, lifecycle events, load
 * and crash recovery, and state restore. Each test starts from a freshly set-up activity, and most
 * first load the start page, which is what sends the handshake script.
 */
package fr.veltatra.lesdefisdeleana

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters are read afresh on every use because retry, crash recovery and recreate
     * replace the views and the WebView.
     */
    private val activity get() = controller.get()
    /**
     * Child 0 of this root is the WebView, or the recovery layout after a failure; child 1, while
     * present, is the splash.
     */
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val webView get() = root.getChildAt(0) as WebView
    private val client get() = shadowOf(webView).webViewClient
    private val bridge get() = shadowOf(webView).getJavascriptInterface("EleanaNative") as NativeBridge
    /**
     * Empty when no script has run yet, which guardsRequestsAndNavigation relies on.
     */
    private val lastScript get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
    private val assets = "https://${UrlPolicy.ASSET_HOST}${UrlPolicy.ASSET_PATH}"

    @Before
    fun start() {
        // The splash animates without end, and Robolectric runs its frames while making the activity visible,
        // moving the clock by seconds; with animators off, as a device may have them, the clock stays put.
        ValueAnimator.setDurationScale(0f)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Plays the WebView's part: the start page starts and finishes loading. */
    private fun loadStartPage() {
        client.onPageStarted(webView, UrlPolicy.START_URL, null)
        client.onPageFinished(webView, UrlPolicy.START_URL)
    }

    /**
     * A bare GET request with no headers; mainFrame false makes it a subresource request.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Completes the last evaluateJavascript call with the page's result, then drains the main
     * looper so the work that follows runs.
     */
    private fun answerPage(result: String?) {
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the recovery layout that replaces the WebView: title, message and retry button, in
     * that order.
     */
    private fun recoveryTexts() = (root.getChildAt(0) as LinearLayout).let { layout ->
        (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun servesBundledPageWithSecurityHeaders() {
        // A main-frame request for the start page is answered from the bundled files, with the
        // security headers added.
        val page = client.shouldInterceptRequest(webView, request(UrlPolicy.START_URL, mainFrame = true))!!
        assertTrue(page.data.readBytes().decodeToString().contains("app.js"))
        assertEquals("nosniff", page.responseHeaders["X-Content-Type-Options"])
        assertEquals("no-referrer", page.responseHeaders["Referrer-Policy"])
        val csp = page.responseHeaders["Content-Security-Policy"]!!
        assertTrue(csp.contains("script-src 'self';") && csp.contains("connect-src 'self' https://api.service.example;"))
        assertNotNull(client.shouldInterceptRequest(webView, request(assets + "app.js"))!!.data)

        // A missing module still gets a response typed from its extension, with no body.
        val module = client.shouldInterceptRequest(webView, request(assets + "missing.mjs"))!!
        assertEquals("text/javascript", module.mimeType)
        assertNull(module.data)
        assertEquals("application/json", client.shouldInterceptRequest(webView, request(assets + "data.json"))!!.mimeType)
    }

    @Test
    fun guardsRequestsAndNavigation() {
        // Foreign subresources get 403, while null for the API request lets the WebView fetch it
        // itself.
        assertEquals(403, client.shouldInterceptRequest(webView, request("https://example.org/x.js"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(webView, request("https://api.service.example/api.php?q=1")))
        // An asset file may not be loaded as the top-level page.
        assertEquals(403, client.shouldInterceptRequest(webView, request(assets + "app.js", mainFrame = true))!!.statusCode)
        // Returning true keeps the WebView from navigating off-origin; the start page is allowed.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/", mainFrame = true)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request(UrlPolicy.START_URL, mainFrame = true)))

        // With a foreign page loaded, pageReady neither sends a script nor removes the splash,
        // even after two seconds.
        client.onPageStarted(webView, "https://example.org/", null)
        client.onPageFinished(webView, "https://example.org/")
        bridge.pageReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", lastScript)
        assertEquals(2, root.childCount)
    }

    @Test
    fun handshakeSendsConfigAndPageReadyShowsPageAfterOneSecond() {
        // getConfig answers synchronously with JSON; the same object later appears as the
        // native-ready event's detail.
        val config = JSONObject(bridge.getConfig())
        assertEquals("2.7.0-preview", config.getString("version"))
        loadStartPage()
        assertTrue(lastScript.startsWith("window.dispatchEvent(new CustomEvent(\"eleana:native-ready\""))
        assertTrue(lastScript.contains("{detail:$config}"))

        val splash = root.getChildAt(1) as EurekaSplashView
        // pageReady does not reveal the page at once: the splash and a transparent WebView remain
        // at 900 ms, and by 1.9 s the splash is gone and the WebView is opaque.
        bridge.pageReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertSame(splash, root.getChildAt(1))
        assertEquals(0f, webView.alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, root.childCount)
        assertEquals(1f, webView.alpha)
    }

    /**
     * The save result is reported asynchronously, so this idles the looper and sleeps up to 200
     * times, about two seconds, until the drawing-saved event appears; on timeout it just returns
     * and the caller's assertions fail.
     */
    private fun saveAndWait(dataUrl: String, name: String) {
        bridge.saveDrawing(dataUrl, name)
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (lastScript.contains("eleana:drawing-saved")) return
            Thread.sleep(10)
        }
    }

    @Test
    fun savesDrawingToPicturesAndReportsIt() {
        loadStartPage()
        // png comes from DrawingExportTest in the same package.
        val bytes = png(3, 2)
        saveAndWait("data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), "Ma/maison.png")

        val resolver = shadowOf(activity.contentResolver)
        // The image is inserted once with the cleaned name under Pictures/Eleana, and one update
        // sets IS_PENDING to 0; the stored bytes equal the input.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Mamaison.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/Eleana", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val update = resolver.updateStatements.single()
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertTrue(bytes.contentEquals(activity.contentResolver.openInputStream(update.uri)!!.readBytes()))
        // The page is told the final cleaned name, not the one it sent.
        assertTrue(lastScript.contains("{detail:{\"ok\":true,\"filename\":\"Mamaison.png\"}}"))
        assertEquals("Dessin enregistr\u00e9 dans Photos \u00b7 Eleana", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun badDrawingReportsFailure() {
        loadStartPage()
        // Data that is not a valid PNG reports ok false and never reaches MediaStore.
        saveAndWait("data:image/png;base64,AAAA", "dessin")
        assertTrue(lastScript.contains("{detail:{\"ok\":false}}"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
        assertEquals("Le dessin n\u2019a pas pu \u00eatre export\u00e9. R\u00e9essaie.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Opens the confirmation dialog, presses the given button and lets the result run.
     */
    private fun confirmExternal(url: String, button: Int) {
        bridge.openExternal(url)
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun openExternalAsksThenStartsBrowser() {
        loadStartPage()
        bridge.openExternal("https://example.org/page")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog names only the host, not the full URL.
        assertEquals(activity.getString(R.string.external_message, "example.org"), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/page", started.dataString)
    }

    @Test
    fun openExternalCancelNoBrowserAndRejectedUrls() {
        loadStartPage()
        confirmExternal("https://example.org/", DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(activity).nextStartedActivity)

        // With activity checks on, Robolectric refuses an intent nothing can handle, which
        // simulates a device without a browser.
        shadowOf(activity.application).checkActivities(true)
        confirmExternal("https://example.org/", DialogInterface.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.external_unavailable), ShadowToast.getTextOfLatestToast())

        val last = ShadowAlertDialog.getLatestAlertDialog()
        // A 2068-character URL is refused before any dialog, so the latest dialog stays the
        // earlier one.
        bridge.openExternal("https://example.org/" + "a".repeat(2048))
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun mapFullscreenHidesBarsAndFollowsLifecycle() {
        val insets = activity.window.insetsController!!
        // True while any system bar type is still requested visible.
        fun barsVisible() = insets.requestedVisibleTypes and WindowInsets.Type.systemBars() != 0
        loadStartPage()
        bridge.setMapFullscreen(true)
        assertFalse(barsVisible())
        // Pausing restores the bars, and resuming hides them again because fullscreen is still
        // requested.
        controller.pause()
        assertTrue(barsVisible())
        controller.resume()
        assertFalse(barsVisible())
        bridge.setMapFullscreen(false)
        assertTrue(barsVisible())
    }

    @Test
    fun backAsksPageThenHistoryThenFinishes() {
        loadStartPage()
        activity.onBackPressed()
        // Back first asks the page through a cancelable event; an answer of true means the page
        // handled it, so neither goBack nor finish happens.
        assertTrue(lastScript.contains("new CustomEvent('eleana:back',{cancelable:true})"))
        answerPage("true")
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // When the page answers false, history is used if available, and the activity finishes
        // only when it is not.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        answerPage("false")
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        answerPage("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseAndResumeReachThePageAndWebView() {
        loadStartPage()
        controller.pause()
        // Pause sends the page event and pauses media in one script; the WebView's own onPause is
        // checked after that script is answered.
        assertTrue(lastScript.startsWith("window.dispatchEvent(new CustomEvent('eleana:pause'));"))
        assertTrue(lastScript.contains("media.pause()"))
        answerPage(null)
        assertTrue(shadowOf(webView).wasOnPauseCalled())

        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // Resume sends its event with an empty detail object as the whole last script.
        assertEquals("window.dispatchEvent(new CustomEvent(\"eleana:resume\",{detail:{}}));", lastScript)
    }

    @Test
    fun loadErrorShowsRecoveryAndRetryLoadsAgain() {
        val old = webView
        loadStartPage()
        // A main-frame error replaces the WebView with the recovery layout.
        client.onReceivedError(old, request(UrlPolicy.START_URL, mainFrame = true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val texts = listOf(R.string.load_error_title, R.string.load_error_message, R.string.load_error_retry)
        assertEquals(texts.map { activity.getString(it) }, recoveryTexts())

        (root.getChildAt(0) as LinearLayout).getChildAt(2).performClick()
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNotSame(old, webView)
        assertEquals(UrlPolicy.START_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(root.getChildAt(1) is EurekaSplashView)
    }

    @Test
    fun subresourceErrorIsIgnoredWhileCrashAndSplashTimeoutRecover() {
        // A failed subresource alone leaves the WebView in place.
        client.onReceivedError(webView, request(assets + "app.js"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "not found"
        })
        assertTrue(root.getChildAt(0) is WebView)
        // Without pageReady the splash times out: nothing happens at 29 s, and recovery appears at
        // 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(root.getChildAt(0) is WebView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(activity.getString(R.string.load_error_title), recoveryTexts()[0])

        (root.getChildAt(0) as LinearLayout).getChildAt(2).performClick()
        val crashed = webView
        // Returning true reports the crash as handled, so Android does not kill the app; the dead
        // WebView is destroyed and recovery is offered.
        assertTrue(client.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertTrue(shadowOf(crashed).wasDestroyCalled())
        assertEquals(activity.getString(R.string.load_error_retry), recoveryTexts()[2])
    }

    @Test
    fun recreatedActivityRestoresWebViewState() {
        loadStartPage()
        val visited = UrlPolicy.START_URL + "?univers=3"
        // A visited entry pushed into history must survive recreate, so the new WebView loads it
        // rather than the start page.
        shadowOf(webView).pushEntryToHistory(visited)
        val before = webView
        controller.recreate()
        assertNotSame(before, webView)
        assertEquals(visited, shadowOf(webView).lastLoadedUrl)
    }
}
