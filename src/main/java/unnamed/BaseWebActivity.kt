/*
 * A base activity that builds a WebView in code and adds it to a container in the subclass's
 * layout. It routes the WebView's GET requests through the shared cache interceptor when
 * isCacheEnabled holds. Subclasses turn behaviour on by overriding the open flags, which are all
 * false here. onCreate applies them in order: orientation, layout, dialog and WebView setup, then
 * the preload and the first route check. baseUrl must be set before loadBaseUrl, which otherwise
 * does nothing.
 */
package unnamed

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import prod.apptest.com.webview.WebViewCacheInterceptorInst

/** An activity that shows one WebView in its layout's container; subclasses find what it loads. */
abstract class BaseWebActivity : Activity() {
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var loadingDialog: LoadingDialog
    lateinit var webView: WebView
    var isFirstLoad = true
    var baseUrl: String? = null

    abstract fun getLayoutId(): Int

    abstract fun getContainerViewId(): Int

    /** Checks the network and, when [runTest], starts finding a route; else shows what a failure shows. */
    abstract fun checkNetworkAndRoute(runTest: Boolean)

    open fun isLandscapeLocked() = false

    open fun isSpeedTestEnabled() = false

    open fun shouldPreload() = false

    open fun supportsBackGesture() = false

    open fun isLoadingEnabled() = false

    open fun isCacheEnabled() = false

    open fun isNetworkCheckRequired() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isLandscapeLocked()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The layout must be set before the container lookup below.
        setContentView(getLayoutId())
        // The dialog is created before the client that dismisses it in onPageFinished.
        loadingDialog = LoadingDialog(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = UserAgentUtil.userAgent
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (isCacheEnabled() && request.method == "GET") {
                    WebViewCacheInterceptorInst.getInstance().interceptRequest(request.url.toString())
                } else null

            override fun onPageFinished(view: WebView, url: String?) {
                if (isLoadingEnabled()) loadingDialog.dialog.dismiss()
            }
        }
        // The `!!` throws if the layout has no view with the container id.
        findViewById<ViewGroup>(getContainerViewId())!!.addView(webView)
        AppLogger.log("single-line speed test: {}", isSpeedTestEnabled())
        // Preloading only does something when a subclass has already set baseUrl.
        if (shouldPreload()) loadBaseUrl()
        if (isLoadingEnabled()) checkNetworkAndRoute(true)
    }

    override fun onResume() {
        super.onResume()
        // On resume, the network is checked with false, so no new route test starts.
        if (isNetworkCheckRequired()) checkNetworkAndRoute(false)
    }

    fun loadBaseUrl() {
        baseUrl?.let { webView.loadUrl(it) }
    }

    /** Lets the views take the system bars' new state. */
    fun updateSystemUi() {
        window.decorView.requestApplyInsets()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the flag is on, back first steps through the WebView's history and only then leaves
        // the activity.
        if (supportsBackGesture() && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
