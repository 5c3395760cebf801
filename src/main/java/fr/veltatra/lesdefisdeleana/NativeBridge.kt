/*
 * Exposes five methods to page JavaScript through WebView's JavascriptInterface, each forwarding
 * straight to the wrapped MainActivity.
 */
package fr.veltatra.lesdefisdeleana

import android.webkit.JavascriptInterface
import org.json.JSONException

internal class NativeBridge(private val activity: MainActivity) {
    /**
     * WebView invokes these on its own background thread, not the main thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getConfig(): String = activity.configJson()

    @JavascriptInterface
    fun pageReady() = activity.pageReady()

    @JavascriptInterface
    fun setMapFullscreen(enabled: Boolean) = activity.setMapFullscreen(enabled)

    @JavascriptInterface
    fun saveDrawing(dataUrl: String, filename: String) = activity.saveDrawing(dataUrl, filename)

    @JavascriptInterface
    fun openExternal(url: String) = activity.openExternal(url)
}
