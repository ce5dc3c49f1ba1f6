/*
 * Tests the WebView cache against a local MerchantSite server that counts hits per path. One test
 * goes through the activity's own WebViewClient and expects data.json to be fetched once and then
 * served from the default folder, while page.html gets no cached response. The other uses a
 * 100-byte limit to show that trimming deletes the file with the oldest timestamp.
 */
package prod.apptest.com

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.webview.WebViewCacheInterceptor
import site.MerchantSite
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebViewCacheTest {
    /**
     * A new site for each test, closed after it.
     */
    private val site = MerchantSite()

    @After
    fun stopTheSite() = site.close()

    /**
     * The client reads only the URL and the method, so the other members return fixed values.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun theActivityClientFetchesJsonOnceThenServesItFromTheCacheAndLeavesHtml() {
        AppTestApp.merchantUrl = site.url
        val webView = launchAndFindRoute().webView
        val client = shadowOf(webView).webViewClient
        val first = client.shouldInterceptRequest(webView, get("${site.url}/data.json"))!!.data.readBytes()
        val second = client.shouldInterceptRequest(webView, get("${site.url}/data.json"))!!.data.readBytes()
        assertArrayEquals(first, second)
        // One hit proves the second response came from the file, not the server.
        assertEquals(1, site.hits["/data.json"])
        assertEquals(1, File(AppTestApp.instance!!.cacheDir, "web_view_cache").list()!!.size)
        assertNull(client.shouldInterceptRequest(webView, get("${site.url}/page.html")))
    }

    @Test
    fun theFolderIsTrimmedToTheCacheSizeOldestFirst() {
        val folder = File(AppTestApp.instance!!.cacheDir, "small")
        // A 100-byte limit makes the later fetches push the folder over its size, so trim must
        // delete a file.
        val interceptor = WebViewCacheInterceptor.Builder(AppTestApp.instance!!).setCachePath(folder).setCacheSize(100).build()
        interceptor.interceptRequest("${site.url}/a.js")
        val oldest = folder.listFiles()!!.single()
        // A timestamp of 1000 ms makes a.js the oldest file, whatever the clock's resolution.
        oldest.setLastModified(1000)
        interceptor.interceptRequest("${site.url}/b.js")
        interceptor.interceptRequest("${site.url}/c.js")
        assertFalse(oldest.exists())
        assertEquals(2, folder.list()!!.size)
    }
}
