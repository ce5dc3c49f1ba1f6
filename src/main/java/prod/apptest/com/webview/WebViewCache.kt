/*
 * Serves a WebView's cacheable resources from a folder of files, downloading each one the first
 * time it is asked for. Each file is named by the hex MD5 of its full URL. interceptRequest takes
 * the extension from the URL and checks it against the config. Under the instance lock, it either
 * refreshes the cached file's timestamp or calls fetch. fetch writes the download, then trim
 * deletes the files with the oldest timestamps until the folder fits cacheSize.
 * WebViewCacheInterceptorInst returns null for every request until init gives it an interceptor,
 * so the WebView loads everything itself.
 */
package prod.apptest.com.webview

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import prod.apptest.com.webview.config.CacheExtensionConfig
import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

enum class CacheType { FORCE }

/** Serves the WebView's cacheable resources from a folder, fetching each once. */
class WebViewCacheInterceptor private constructor(builder: Builder) {
    /**
     * With no path set in the builder, the cache uses a web_view_cache folder under the app's
     * cache directory.
     */
    private val cachePath = builder.cachePath ?: File(builder.context.cacheDir, "web_view_cache")
    private val cacheSize = builder.cacheSize
    /**
     * Seconds become milliseconds for HttpURLConnection; the default 20 gives 20000.
     */
    private val connectTimeoutMs = (builder.connectTimeoutSecond * 1000).toInt()
    private val readTimeoutMs = (builder.readTimeoutSecond * 1000).toInt()
    private val extensions = builder.cacheExtensionConfig
    private val debug = builder.debug

    /** A cacheable http(s) URL's response from the folder, fetched and stored first when missing; else null. */
    fun interceptRequest(url: String): WebResourceResponse? {
        val path = url.substringBefore('#').substringBefore('?')
        val extension = path.substringAfterLast('/').substringAfterLast('.', "")
        // startsWith("http") admits both http and https.
        if (!url.startsWith("http") || !extensions.canCache(extension)) return null
        // Signum 1 keeps the hex non-negative. Leading zero digits are dropped, so a name can be
        // shorter than 32 characters.
        val name = BigInteger(1, MessageDigest.getInstance("MD5").digest(url.toByteArray())).toString(16)
        val file = File(cachePath, name)
        // Checking and fetching under one lock means two requests for the same URL download it
        // once.
        synchronized(this) {
            if (file.exists()) {
                // Touching the timestamp marks the file as recently served, so trim deletes it
                // later than unused files.
                file.setLastModified(System.currentTimeMillis())
            } else if (!fetch(url, file)) {
                return null
            }
        }
        if (debug) Log.d("WebViewCache", "$url served from $file")
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        return WebResourceResponse(mime, "UTF-8", file.inputStream())
    }

    /**
     * Returns true only on status 200. Any other status or exception gives false, and
     * interceptRequest then returns null so the WebView fetches the resource itself.
     */
    private fun fetch(url: String, file: File): Boolean = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        val ok = connection.responseCode == 200
        if (ok) {
            cachePath.mkdirs()
            // The download goes to a .part name and is renamed when complete, so a half-written
            // body is never found under the served name.
            val part = File(cachePath, file.name + ".part")
            connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file)
            trim()
        }
        connection.disconnect()
        ok
    } catch (e: Exception) {
        Log.w("WebViewCache", "fetch of $url failed", e)
        false
    }

    /** Deletes the oldest files until the folder is within the cache size. */
    private fun trim() {
        // listFiles gives null when the folder is missing, and then nothing is trimmed.
        val files = cachePath.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (old in files) {
            // Example: with cacheSize 100 and files of 60, 50 and 40 bytes (oldest first), the
            // total is 150. Deleting the 60-byte file leaves 90, and the loop stops.
            if (total <= cacheSize) break
            total -= old.length()
            old.delete()
        }
    }

    class Builder(val context: Context) {
        var cachePath: File? = null
        /**
         * The default limit is 100 MiB.
         */
        var cacheSize = 100L * 1024 * 1024
        var connectTimeoutSecond = 20L
        var readTimeoutSecond = 20L
        var cacheExtensionConfig = CacheExtensionConfig()
        var cacheType = CacheType.FORCE
        var debug = false

        fun setCachePath(path: File) = apply { cachePath = path }
        fun setCacheSize(size: Long) = apply { cacheSize = size }
        fun setConnectTimeoutSecond(seconds: Long) = apply { connectTimeoutSecond = seconds }
        fun setReadTimeoutSecond(seconds: Long) = apply { readTimeoutSecond = seconds }
        fun setCacheExtensionConfig(config: CacheExtensionConfig) = apply { cacheExtensionConfig = config }
        fun setCacheType(type: CacheType) = apply { cacheType = type }
        fun setDebug(enabled: Boolean) = apply { debug = enabled }
        fun build() = WebViewCacheInterceptor(this)
    }
}

/** The app's one cache interceptor; it intercepts nothing until init is called. */
class WebViewCacheInterceptorInst private constructor() {
    /**
     * Stays null until init is called, so requests pass through untouched.
     */
    private var interceptor: WebViewCacheInterceptor? = null

    fun init(builder: WebViewCacheInterceptor.Builder) {
        interceptor = builder.build()
    }

    fun interceptRequest(url: String): WebResourceResponse? = interceptor?.interceptRequest(url)

    companion object {
        private val instance = WebViewCacheInterceptorInst()

        @JvmStatic fun getInstance() = instance
    }
}
