/*
 * Checks UrlPolicy's classification against an API base URL: which URLs count as the bundled start
 * document, as bundled resources, as API calls or as external HTTPS links, and what origin is
 * derived from the base. Most cases vary one part, such as scheme, port, host case, user info or
 * path segments, to show which differences are tolerated and which cause the URL to be refused.
 */
package fr.veltatra.lesdefisdeleana

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlPolicyTest {
    private val policy = UrlPolicy("https://api.service.example/api.php")
    private val assets = "https://${UrlPolicy.ASSET_HOST}${UrlPolicy.ASSET_PATH}"

    @Test
    fun localDocumentAndResources() {
        assertTrue(policy.isLocalDocument(UrlPolicy.START_URL))
        // Host case and the explicit default port 443 are tolerated.
        assertTrue(policy.isLocalDocument("https://APPASSETS.androidplatform.net:443/assets/www/index.html"))
        assertFalse(policy.isLocalDocument("http://${UrlPolicy.ASSET_HOST}/assets/www/index.html"))
        assertFalse(policy.isLocalDocument("https://${UrlPolicy.ASSET_HOST}:8443/assets/www/index.html"))
        assertFalse(policy.isLocalDocument("https://user@${UrlPolicy.ASSET_HOST}/assets/www/index.html"))
        // Other asset files are resources, not the document.
        assertFalse(policy.isLocalDocument(assets + "app.js"))

        assertTrue(policy.isLocalResource(assets + "app.js"))
        // Dot segments, encoded or raw backslashes and paths outside the asset directory are
        // refused.
        assertFalse(policy.isLocalResource(assets + "../secret.txt"))
        assertFalse(policy.isLocalResource(assets + "./app.js"))
        assertFalse(policy.isLocalResource(assets + "a%5C..%5Csecret.txt"))
        assertFalse(policy.isLocalResource(assets + "a\\b.js"))
        assertFalse(policy.isLocalResource("https://${UrlPolicy.ASSET_HOST}/assets/other.js"))
        assertFalse(policy.isLocalResource("https://example.org/assets/www/app.js"))
    }

    @Test
    fun apiRequests() {
        assertTrue(policy.isApiRequest("https://api.service.example/api.php"))
        assertTrue(policy.isApiRequest("https://API.service.example:443/api.php/scores?id=1"))
        // The base path must end at a segment boundary, and dot segments after it are refused.
        assertFalse(policy.isApiRequest("https://api.service.example/api.phpx"))
        assertFalse(policy.isApiRequest("https://api.service.example/api.php/../admin"))
        assertFalse(policy.isApiRequest("https://api.service.example:8443/api.php"))
        assertFalse(policy.isApiRequest("https://evil.example/api.php"))
        // An unparseable base matches nothing.
        assertFalse(UrlPolicy("not a url").isApiRequest("https://api.service.example/api.php"))
    }

    @Test
    fun externalLinksAndApiOrigin() {
        assertTrue(policy.isExternalHttps("https://example.org/page"))
        // The bundled start page is local, not external.
        assertFalse(policy.isExternalHttps(UrlPolicy.START_URL))
        assertFalse(policy.isExternalHttps("http://example.org/"))
        assertFalse(policy.isExternalHttps("javascript:alert(1)"))

        assertEquals("https://api.service.example", policy.apiOrigin())
        // A non-default port stays in the origin, and an http base gives none.
        assertEquals("https://api.service.example:8443", UrlPolicy("https://api.service.example:8443/api.php").apiOrigin())
        assertNull(UrlPolicy("http://api.service.example/api.php").apiOrigin())
    }
}
