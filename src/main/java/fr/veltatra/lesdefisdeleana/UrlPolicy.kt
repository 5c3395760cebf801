/*
 * Every check first runs the URL through parseHttps, then compares host, port and path against
 * either the fixed asset origin or the origin parsed from apiBase. A missing port counts as 443,
 * so implicit and explicit default ports match.
 */
package fr.veltatra.lesdefisdeleana

import java.net.URI

/** Classifies HTTPS URLs as local asset, API or external targets. */
internal class UrlPolicy(apiBase: String) {
    /**
     * Null when apiBase fails parseHttps, which makes isApiRequest always false and apiOrigin
     * null.
     */
    private val api = parseHttps(apiBase)

    fun isLocalDocument(url: String): Boolean {
        val target = parseHttps(url) ?: return false
        return isAssetOrigin(target) && target.path == DOCUMENT_PATH
    }

    fun isLocalResource(url: String): Boolean {
        val target = parseHttps(url) ?: return false
        // Rejects dot segments and backslashes so that a path under /assets/www/ cannot climb out
        // of it.
        return isAssetOrigin(target)
            && target.path.startsWith(ASSET_PATH)
            && target.path.split('/').none { it == ".." || it == "." }
            && !target.path.contains('\\')
    }

    fun isApiRequest(url: String): Boolean {
        val apiUri = api ?: return false
        val target = parseHttps(url) ?: return false
        if (!sameOrigin(target, apiUri)) return false
        if (target.path.split('/').any { it == ".." || it == "." }) return false
        // Trailing slashes are trimmed, so a base of /v1/ becomes /v1: /v1 and /v1/items match,
        // while /v1items does not.
        val basePath = apiUri.path.orEmpty().trimEnd('/')
        return target.path == basePath || target.path.startsWith("$basePath/")
    }

    fun isExternalHttps(url: String): Boolean =
        parseHttps(url)?.let { !isAssetOrigin(it) } ?: false

    /**
     * Omits the port when it is absent or 443.
     */
    fun apiOrigin(): String? = api?.let {
        "https://${it.host}${if (it.port == -1 || it.port == 443) "" else ":${it.port}"}"
    }

    private fun isAssetOrigin(uri: URI) = uri.host.equals(ASSET_HOST, ignoreCase = true) && uri.port.normalizedPort() == 443

    private fun sameOrigin(left: URI, right: URI) = left.host.equals(right.host, ignoreCase = true) && left.port.normalizedPort() == right.port.normalizedPort()

    private fun Int.normalizedPort() = if (this == -1) 443 else this

    /**
     * Any parse failure yields null, as do non-HTTPS schemes, blank hosts, user info and ports
     * outside 1–65535.
     */
    private fun parseHttps(value: String): URI? = try {
        URI(value).takeIf {
            it.scheme.equals("https", ignoreCase = true)
                && !it.host.isNullOrBlank()
                && it.rawUserInfo == null
                && (it.port == -1 || it.port in 1..65535)
        }
    } catch (_: Exception) { null }

    companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val ASSET_PATH = "/assets/www/"
        const val DOCUMENT_PATH = "/assets/www/index.html"
        const val START_URL = "https://$ASSET_HOST$DOCUMENT_PATH"
    }
}
