/*
 * Launches MainActivity through the package's launcher intent and checks the first screen: a
 * transparent WebView loading the start page under the splash view, splash progress following page
 * progress, and the ready message still shown when the page becomes ready after a long wait.
 */
package fr.veltatra.lesdefisdeleana

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherIntentOpensSplashOverLoadingWebView() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        // The content root holds the WebView first and the splash above it.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = root.getChildAt(0) as WebView
        val splash = root.getChildAt(1) as EurekaSplashView
        assertEquals(0f, webView.alpha)
        assertEquals(UrlPolicy.START_URL, shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webChromeClient.onProgressChanged(webView, 50)
        // The progress field is private, so it is read by reflection; page progress 50 shows as
        // 0.48.
        val progress = EurekaSplashView::class.java.getDeclaredField("progress").apply { isAccessible = true }
        assertEquals(0.48f, progress.getFloat(splash), 0.001f)

        // Ready after a long load still says so, instead of asking to wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        shadowOf(webView).webViewClient.onPageStarted(webView, UrlPolicy.START_URL, null)
        (shadowOf(webView).getJavascriptInterface("EleanaNative") as NativeBridge).pageReady()
        val texts = mutableListOf<String>()
        // A canvas that records each string passed to drawText instead of drawing it; texts[1] is
        // the second line the splash draws.
        splash.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        assertEquals("L’aventure peut commencer !", texts[1])
    }
}
