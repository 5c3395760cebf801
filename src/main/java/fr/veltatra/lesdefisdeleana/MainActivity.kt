/*
 * Runs a web app from bundled assets inside a full-screen WebView. Request filtering lets only
 * local documents load, and only the API origin may reach the network. A splash overlay covers the
 * hidden WebView until pageReady fades it in. A 30-second watchdog or a load failure swaps in a
 * recovery screen whose retry button rebuilds the WebView. Page-facing features (map fullscreen,
 * drawing export, external links) are internal methods gated by the shared volatile flags
 * trustedDocument, foreground and webAvailable. Native-to-page messages go out as window
 * CustomEvents through dispatch, and lifecycle callbacks mute, pause, resume and finally destroy
 * the WebView.
 */
package fr.veltatra.lesdefisdeleana

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
  private lateinit var root: FrameLayout
  private lateinit var webView: WebView
  /**
   * True only while the webView field holds a live WebView; cleared when it is destroyed after a
   * renderer crash, a retry or onDestroy. Volatile so reads from non-UI threads see the latest
   * value.
   */
  @Volatile private var webAvailable = false
  private var splash: EurekaSplashView? = null
  /**
   * Uptime in milliseconds when the current splash was added; pageReady uses it to keep the splash
   * visible for at least one second.
   */
  private var splashStartedAt = 0L
  private var externalDialog: AlertDialog? = null
  private var backCallback: OnBackInvokedCallback? = null
  /**
   * The single-thread executor together with exportInProgress allows one export at a time; calls
   * made while one runs are dropped, not queued.
   */
  private val exportExecutor = Executors.newSingleThreadExecutor()
  private val exportInProgress = AtomicBoolean(false)
  private val policy = UrlPolicy("https://api.service.example/api.php")
  /**
   * True only while the current main-frame URL passes isLocalDocument; cleared on renderer crash,
   * recovery and destroy.
   */
  @Volatile private var trustedDocument = false
  @Volatile private var foreground = false
  private var mapFullscreenRequested = false
  /**
   * Original system-bar state captured when fullscreen is entered and restored when it ends; null
   * means there is nothing to restore.
   */
  private var previousSystemBarsBehavior: Int? = null
  private var previousSystemUiVisibility: Int? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(106, 60, 211)) }
    setContentView(root)
    configureInsets()
    createWebView(savedInstanceState)
    // On API 33 and later back goes through this callback; older versions reach handleBack through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      backCallback = OnBackInvokedCallback { handleBack() }
      onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback!!)
    }
  }
  private fun configureInsets() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      // Pads root by the system bar, cutout and keyboard insets so the WebView stays clear of
      // them, and returns CONSUMED so children do not apply them again.
      root.setOnApplyWindowInsetsListener { view, insets ->
        val safe = insets.getInsets(
          WindowInsets.Type.systemBars() or
            WindowInsets.Type.displayCutout() or
            WindowInsets.Type.ime()
        )
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
        WindowInsets.CONSUMED
      }
    } else root.fitsSystemWindows = true
  }
  internal fun setMapFullscreen(enabled: Boolean) = runOnUiThread {
    // Enabling is refused while backgrounded, but disabling is still accepted so the page can
    // always leave fullscreen.
    if (!trustedDocument || !webAvailable || isDestroyed || enabled && !foreground) return@runOnUiThread
    mapFullscreenRequested = enabled
    applyMapFullscreen()
  }
  private fun applyMapFullscreen() {
    // Recomputed from every condition, so calls from onPause, onPageStarted or onDestroy drop
    // fullscreen even when the request flag is still set.
    val enabled = mapFullscreenRequested && trustedDocument && foreground && webAvailable && !isDestroyed
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val controller = window.insetsController
      if (controller != null) {
        if (enabled) {
          // The Elvis keeps the first saved value, so a repeated enable does not overwrite the
          // original behavior with the fullscreen one.
          previousSystemBarsBehavior = previousSystemBarsBehavior ?: controller.systemBarsBehavior
          controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          controller.hide(WindowInsets.Type.systemBars())
        } else {
          controller.show(WindowInsets.Type.systemBars())
          previousSystemBarsBehavior?.let { controller.systemBarsBehavior = it }
          previousSystemBarsBehavior = null
        }
      }
    } else {
      @Suppress("DEPRECATION")
      val decor = window.decorView
      @Suppress("DEPRECATION")
      if (enabled) {
        // Same rule for the legacy flags: the original visibility is saved once and combined with
        // the hide flags.
        previousSystemUiVisibility = previousSystemUiVisibility ?: decor.systemUiVisibility
        decor.systemUiVisibility = previousSystemUiVisibility!! or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      } else {
        previousSystemUiVisibility?.let { decor.systemUiVisibility = it }
        previousSystemUiVisibility = null
      }
    }
    // Makes the insets listener recompute padding after the bars are hidden or shown.
    root.requestApplyInsets()
  }
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Re-applies the requested fullscreen whenever the window regains focus.
    if (hasFocus && mapFullscreenRequested) applyMapFullscreen()
  }
  private fun createWebView(savedInstanceState: Bundle? = null) {
    // Serves APK assets under /assets/ on the loader's domain; requests it does not map get null
    // from shouldInterceptRequest.
    val assetLoader = WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
    webView = WebView(this).also {
      webAvailable = true
      // Kept invisible until pageReady fades it in, so the splash is all that shows during
      // loading.
      it.alpha = 0f
      it.setBackgroundColor(Color.rgb(247, 244, 237))
      WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
      it.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        mediaPlaybackRequiresUserGesture = true
        builtInZoomControls = false
        displayZoomControls = false
        setSupportZoom(false)
        setGeolocationEnabled(false)
        safeBrowsingEnabled = true
        cacheMode = WebSettings.LOAD_DEFAULT
        textZoom = 100
        userAgentString = "$userAgentString EleanaAndroid/${BuildConfig.VERSION_NAME}"
      }
      CookieManager.getInstance().apply {
        setAcceptCookie(true)
        // Third-party cookies are accepted only when the policy yields an API origin.
        setAcceptThirdPartyCookies(it, policy.apiOrigin() != null)
      }
      // Exposed to scripts as window.EleanaNative; removed before the WebView is destroyed in
      // retry and onDestroy.
      it.addJavascriptInterface(NativeBridge(this), "EleanaNative")
      it.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) = splash?.updateProgress(newProgress) ?: Unit
        // Every permission request (camera, microphone and so on) is denied.
        override fun onPermissionRequest(request: PermissionRequest) = request.deny()
      }
      it.webViewClient = object : WebViewClient() {
        // Returning true cancels the navigation, so any URL that is not a local document never
        // loads in this WebView.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
          !policy.isLocalDocument(request.url.toString())
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
          !policy.isLocalDocument(url)
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
          val url = request.url.toString()
          // A main-frame load of a non-local URL gets 403. A subresource outside the local set
          // goes to the network only if it is an API request; a font from some other host, for
          // example, gets 403.
          if (request.isForMainFrame && !policy.isLocalDocument(url)) return blocked()
          if (!policy.isLocalResource(url)) return if (policy.isApiRequest(url)) null else blocked()
          // A local path the asset loader cannot serve becomes an explicit 404 instead of falling
          // through to the network.
          val response = assetLoader.shouldInterceptRequest(request.url) ?: return missing()
          if (request.url.path?.endsWith(".mjs") == true) response.setMimeType("text/javascript")
          if (request.url.path?.endsWith(".json") == true) response.setMimeType("application/json")
          // Map plus keeps the right-hand value on duplicate keys, so these headers replace any
          // the loader set.
          response.responseHeaders = (response.responseHeaders ?: emptyMap()) + mapOf(
            "X-Content-Type-Options" to "nosniff",
            "Referrer-Policy" to "no-referrer",
            "Content-Security-Policy" to contentSecurityPolicy()
          )
          return response
        }
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          // Every navigation starts out of fullscreen, and trust is recomputed from the new URL;
          // an untrusted start is stopped.
          mapFullscreenRequested = false
          applyMapFullscreen()
          trustedDocument = policy.isLocalDocument(url)
          if (!trustedDocument) view.stopLoading()
        }
        override fun onPageFinished(view: WebView, url: String) {
          trustedDocument = policy.isLocalDocument(url)
          if (!trustedDocument) return
          // Hands the page its configuration once a trusted document finishes; if this happens
          // while backgrounded, the page is paused at once.
          dispatch("eleana:native-ready", JSONObject(configJson()))
          if (!foreground) pauseWebContent()
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
          // Only main-frame failures replace the UI; failed subresources are left to the page.
          if (request.isForMainFrame) showRecovery()
        }
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          // Flags are cleared before destroy so later callbacks never touch the dead view;
          // returning true tells WebView the app handled the crash.
          trustedDocument = false
          webAvailable = false
          root.removeView(view)
          view.destroy()
          showRecovery()
          return true
        }
      }
      // Downloads are ignored.
      it.setDownloadListener { _, _, _, _, _ -> Unit }
      root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    splashStartedAt = SystemClock.uptimeMillis()
    val newSplash = EurekaSplashView(this)
    // Added after the WebView, so it draws on top.
    root.addView(newSplash, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    newSplash.postDelayed({
      // The identity check limits the watchdog to this splash; it shows recovery only if pageReady
      // has not already removed it.
      if (splash === newSplash && !isDestroyed) showRecovery()
    }, 30_000)
    splash = newSplash
    // restoreState returns null when nothing could be restored, and then the start URL is loaded
    // fresh.
    if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) return
    webView.loadUrl(UrlPolicy.START_URL)
  }
  internal fun pageReady() {
    runOnUiThread {
      if (!trustedDocument || isDestroyed || !webAvailable) return@runOnUiThread
      val overlay = splash ?: return@runOnUiThread
      overlay.ready()
      // Remaining time to a one-second minimum: ready at 400 ms gives 600 ms of delay, ready at
      // 1500 ms gives -500, coerced to 0.
      val delay = (1_000L - (SystemClock.uptimeMillis() - splashStartedAt)).coerceAtLeast(0L)
      overlay.postDelayed({
        // Checked again after the delay, because destroy, recovery or a navigation may have
        // happened meanwhile.
        if (isDestroyed || splash !== overlay || !trustedDocument) return@postDelayed
        webView.animate().alpha(1f).setDuration(250).start()
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
          root.removeView(overlay)
          if (splash === overlay) splash = null
        }.start()
      }, delay)
    }
  }
  internal fun saveDrawing(dataUrl: String, requestedName: String) {
    // compareAndSet comes last, so the flag is taken only when every other check passes; the
    // finally block releases it.
    if (!trustedDocument || !foreground || isDestroyed || !exportInProgress.compareAndSet(false, true)) return
    exportExecutor.execute {
      var target: Uri? = null
      try {
        val bytes = DrawingExport.decode(dataUrl)
        val fileName = DrawingExport.filename(requestedName)
        val values = ContentValues().apply {
          put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
          put(MediaStore.Images.Media.MIME_TYPE, "image/png")
          put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Eleana")
          // IS_PENDING 1 hides the entry from other apps until the bytes are written; the update
          // below clears it.
          put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        target = contentResolver.insert(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        ) ?: error("Unable to create image")
        contentResolver.openOutputStream(target)?.use { it.write(bytes) }
          ?: error("Unable to write image")
        contentResolver.update(
          target,
          ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
          null,
          null
        )
        // Results go back on the UI thread because dispatch calls into the WebView.
        runOnUiThread {
          dispatch("eleana:drawing-saved", JSONObject().put("ok", true).put("filename", fileName))
          if (!isDestroyed) Toast.makeText(this, "Dessin enregistr\u00e9 dans Photos \u00b7 Eleana", Toast.LENGTH_LONG).show()
        }
      } catch (_: Exception) {
        // Deletes the entry created before the failure; runCatching keeps a failed delete from
        // skipping the failure report.
        target?.let { uri -> runCatching { contentResolver.delete(uri, null, null) } }
        runOnUiThread {
          dispatch("eleana:drawing-saved", JSONObject().put("ok", false))
          if (!isDestroyed) Toast.makeText(this, "Le dessin n\u2019a pas pu \u00eatre export\u00e9. R\u00e9essaie.", Toast.LENGTH_LONG).show()
        }
      } finally {
        exportInProgress.set(false)
      }
    }
  }
  private fun contentSecurityPolicy(): String {
    // With no API origin this is empty and connect-src allows only 'self'. The policy is attached
    // to every locally served response.
    val connect = policy.apiOrigin().orEmpty()
    return "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
      "img-src 'self' data: blob:; media-src 'self' blob:; font-src 'self'; " +
      "connect-src 'self' $connect; frame-src 'none'; object-src 'none'; " +
      "base-uri 'self'; form-action 'none'"
  }
  /**
   * Empty-body refusal used for every blocked request.
   */
  private fun blocked(): WebResourceResponse = WebResourceResponse(
    "text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0))
  )
  private fun missing(): WebResourceResponse = WebResourceResponse(
    "text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0))
  )
  /**
   * Configuration sent with eleana:native-ready. deviceName is trimmed and capped at 60
   * characters, so an empty manufacturer leaves no leading space.
   */
  internal fun configJson(): String = JSONObject()
    .put("apiBase", "https://api.service.example/api.php")
    .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60))
    .put("platform", "android")
    .put("version", BuildConfig.VERSION_NAME)
    .put("billingAvailable", false)
    .put("billingStatus", "not-configured")
    .put("bundledVoiceBank", true)
    .put("voiceMode", "recorded-statements")
    .put("voiceRates", JSONArray(listOf(0.8, 1.0, 1.2, 1.4, 1.5)))
    .toString()
  internal fun openExternal(url: String) {
    val candidate = url.trim()
    // The length and HTTPS checks run on the calling thread before anything is posted to the UI
    // thread.
    if (candidate.length > 2048 || !policy.isExternalHttps(candidate)) return
    runOnUiThread {
      // Only one confirmation dialog at a time, and only while a trusted page is in the
      // foreground.
      if (!trustedDocument || !foreground || isDestroyed || externalDialog?.isShowing == true) return@runOnUiThread
      externalDialog = AlertDialog.Builder(this)
        .setTitle(R.string.external_title)
        .setMessage(getString(R.string.external_message, Uri.parse(candidate).host.orEmpty()))
        .setNegativeButton(R.string.external_cancel, null)
        .setPositiveButton(R.string.external_open) { _, _ ->
          try {
            // Nothing opens until the user confirms. If no app can handle the link, a toast is
            // shown instead of a crash.
            val intent = Intent(
              Intent.ACTION_VIEW, Uri.parse(candidate)
            ).addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
          } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.external_unavailable, Toast.LENGTH_SHORT).show()
          }
        }
        .show()
    }
  }
  /**
   * The name is quoted as a JS string literal and detail is inserted as a JSON literal, so
   * dispatch("eleana:resume") runs window.dispatchEvent(new
   * CustomEvent("eleana:resume",{detail:{}})).
   */
  private fun dispatch(name: String, detail: JSONObject = JSONObject()) {
    if (!webAvailable || !trustedDocument || isDestroyed) return
    webView.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)},{detail:$detail}));",
      null
    )
  }
  private fun handleBack() {
    // With no trusted page there is nothing to ask, so back simply finishes.
    if (!webAvailable || !trustedDocument) {
      finish()
      return
    }
    // dispatchEvent returns false when a listener calls preventDefault, so the script yields
    // "true" when the page consumed the back press; the result arrives as a JSON string.
    webView.evaluateJavascript(
      "(function(){return !window.dispatchEvent(new CustomEvent('eleana:back',{cancelable:true}));})()"
    ) { result ->
      if (isDestroyed || result == "true") return@evaluateJavascript
      // Otherwise back steps through WebView history, or finishes when there is none.
      if (webAvailable && webView.canGoBack()) webView.goBack() else finish()
    }
  }
  @Deprecated("Legacy system back support for Android 10\u201312")
  @Suppress("DEPRECATION")
  override fun onBackPressed() = handleBack()
  private fun pauseWebContent() {
    if (!webAvailable || !trustedDocument || isDestroyed) return
    val script = "window.dispatchEvent(new CustomEvent('eleana:pause'));" +
      "document.querySelectorAll('audio,video').forEach(function(media){media.pause();});"
    webView.evaluateJavascript(script) {
      // Once the page has handled the pause, suspend the WebView if the app is still in the background.
      if (foreground || !webAvailable || isDestroyed) return@evaluateJavascript
      // pauseTimers pauses layout, parsing and JavaScript timers for all WebViews in the process.
      webView.onPause()
      webView.pauseTimers()
    }
  }
  override fun onPause() {
    // Cleared first, so applyMapFullscreen drops fullscreen and later requests are refused.
    foreground = false
    applyMapFullscreen()
    if (webAvailable && WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO)) {
      WebViewCompat.setAudioMuted(webView, true)
    }
    pauseWebContent()
    // Writes pending cookies to persistent storage before the app may be stopped.
    CookieManager.getInstance().flush()
    super.onPause()
  }
  override fun onResume() {
    super.onResume()
    foreground = true
    applyMapFullscreen()
    if (webAvailable) {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO)) {
        WebViewCompat.setAudioMuted(webView, false)
      }
      // Undoes what pauseWebContent did, then tells the page it is back in the foreground.
      webView.resumeTimers()
      webView.onResume()
      dispatch("eleana:resume")
    }
  }
  override fun onSaveInstanceState(outState: Bundle) {
    if (webAvailable) webView.saveState(outState)
    super.onSaveInstanceState(outState)
  }
  private fun showRecovery() {
    if (isDestroyed) return
    // Trust is dropped first so page requests are refused while recovery shows. removeAllViews
    // only detaches the WebView; it is destroyed on retry or in onDestroy.
    trustedDocument = false
    mapFullscreenRequested = false
    applyMapFullscreen()
    splash?.let { root.removeView(it) }
    splash = null
    root.removeAllViews()
    val layout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      // 24 dp in pixels; at density 2.0 this is 48 px.
      val padding = (24 * resources.displayMetrics.density).toInt()
      setPadding(padding, padding, padding, padding)
    }
    layout.addView(TextView(this).apply {
      text = getString(R.string.load_error_title)
      textSize = 25f
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(46, 41, 82))
    })
    layout.addView(TextView(this).apply {
      text = getString(R.string.load_error_message)
      textSize = 18f
      gravity = Gravity.CENTER
      // These 24 values are raw pixels and are not scaled by density.
      setPadding(0, 24, 0, 24)
      setTextColor(Color.rgb(69, 63, 97))
    })
    layout.addView(Button(this).apply {
      text = getString(R.string.load_error_retry)
      setOnClickListener {
        // After a renderer crash webAvailable is already false and the WebView already destroyed,
        // so this block is skipped.
        if (webAvailable) {
          webView.removeJavascriptInterface("EleanaNative")
          webView.destroy()
          webAvailable = false
        }
        splash?.let { root.removeView(it) }
        splash = null
        root.removeAllViews()
        createWebView()
      }
    })
    root.addView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }
  override fun onDestroy() {
    // Leaves fullscreen so the original bar state is restored before the window goes away.
    trustedDocument = false
    mapFullscreenRequested = false
    applyMapFullscreen()
    externalDialog?.dismiss()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) backCallback?.let {
      onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
    }
    // shutdown lets an export already running finish but rejects new ones; its UI callbacks then
    // check isDestroyed.
    exportExecutor.shutdown()
    if (webAvailable) {
      webView.removeJavascriptInterface("EleanaNative")
      root.removeView(webView)
      webView.destroy()
      webAvailable = false
    }
    super.onDestroy()
  }
}
