/*
 * Hosts a landscape-locked web container that either reloads a link cached less than a day ago or
 * runs a route test to pick where to load. onCreate reads the cached link, starts the test in the
 * background with a one-count latch, and releases the latch once the base activity is created.
 * runSpeedTest picks SpeedUtil or DomainUtil by AppTestApp.singleLine, runs it through
 * CompletableFuture and hands the outcome to LatchCallback. checkNetworkAndRoute shows either the
 * loading dialog or a retry dialog, using the companion flag speedTestRunning so that only one
 * test starts at a time. buildTrackingUrl adds the configured attribution values to a link as
 * query parameters.
 */
package prod.apptest.com.activity

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool
import prod.app_go678usdf4.com.R
import prod.apptest.com.AppTestApp
import unnamed.ActivityAction
import unnamed.AppLogger
import unnamed.AsyncPipeline
import unnamed.BaseWebActivity
import unnamed.DeviceIdentity
import unnamed.DialogBuilder
import unnamed.DomainUtil
import unnamed.EventLog
import unnamed.IndexedCallback
import unnamed.InsetsController
import unnamed.InsetsControllerApi20
import unnamed.InsetsControllerApi26
import unnamed.InsetsControllerApi30
import unnamed.InsetsControllerApi35
import unnamed.KeyboardController
import unnamed.LatchCallback
import unnamed.RetryClickListener
import unnamed.SpeedUtil
import unnamed.StringChecks

class X5_Activity : BaseWebActivity() {

    override fun isLandscapeLocked() = true

    override fun getLayoutId(): Int {
        return R.layout.activtiy_vassonic
    }

    override fun getContainerViewId() = R.id.frameLayout

    /**
     * Uses the same AppTestApp.singleLine flag that makes runSpeedTest choose SpeedUtil over
     * DomainUtil and makes buildTrackingUrl skip the /m/index.html suffix.
     */
    override fun isSpeedTestEnabled() = AppTestApp.singleLine

    override fun shouldPreload() = false

    override fun supportsBackGesture() = true

    override fun isLoadingEnabled() = true

    override fun isCacheEnabled() = true

    override fun isNetworkCheckRequired() = false

    /**
     * Once set, showRetryDialog returns early, so each activity instance shows at most one retry
     * dialog; the shown code never resets it.
     */
    var retryDialogShown = false

    /**
     * Filled from preferences in onCreate and set to null there when it has no timestamp or is a
     * day old or more.
     */
    var savedLink: String? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val keyboard = KeyboardController(window.decorView)
        // Picks the newest InsetsController for the running SDK: 35 and up, 30 and up, 26 and up,
        // otherwise the 20 variant.
        val controller: InsetsController = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> InsetsControllerApi35(window, keyboard)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> InsetsControllerApi30(window, keyboard)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> InsetsControllerApi26(window, keyboard)
            else -> InsetsControllerApi20(window, keyboard)
        }
        // Hide the system bars in landscape, show them otherwise
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The same mask goes to hide and to show, so the same bars toggle in both
            // orientations, and in landscape a swipe can bring them back for a moment.
            controller.hide(519)
            controller.showTransientBarsBySwipe()
        } else {
            controller.show(519)
        }
        updateSystemUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Latch for speed test
        val latch = CountDownLatch(1)

        savedLink = AppTestApp.instance!!.preferences!!.getString(AppTestApp.lastUrlKey, "")
        // Started before super.onCreate so the test overlaps base setup.
        runSpeedTest(latch)
        super.onCreate(savedInstanceState)
        latch.countDown()
        if (StringChecks.hasText(savedLink)) {
            val lastTime =
                AppTestApp.instance!!.preferences!!.getLong(AppTestApp.lastUrlTimeKey, -1)
            val currentTime = Date().time
            // A stored timestamp of -1 means none was saved, so the cached link is used only when
            // it was saved less than a day ago.
            if (lastTime != -1L && currentTime - lastTime < DateUtils.DAY_IN_MILLIS) { // within 24 hrs
                // Example: a link saved 23 hours ago passes the check, is rebuilt with tracking
                // parameters and the GAID, and is loaded right away as a non-first load; at 25
                // hours it is cleared instead.
                val lastLink = savedLink?.let { buildTrackingUrl(it, AppTestApp.instance!!.getGaid()) }
                isFirstLoad = false
                baseUrl = lastLink
                loadBaseUrl()
            } else {
                savedLink = null
            }
        }
        // OpenInstall is used only when the key is not "0"; checkNetworkAndRoute repeats this
        // check before getInstall.
        if ("0" != AppTestApp.openInstallKey) {
            AppLogger.log("OpenInstall.init")
            OpenInstall.init(applicationContext)
        }
    }

    /**
     * Both branches run the same pipeline and differ only in the utility class, its executors and
     * the index values handed to LatchCallback and IndexedCallback.
     */
    fun runSpeedTest(latch: CountDownLatch) {
        if (AppTestApp.singleLine) {
            val speedUtil = SpeedUtil(this, latch)
            val callback = LatchCallback(this, latch, 0)
            // The toast is shown only if the utility finds a Context.
            val context = speedUtil.findContext()
            if (context != null) {
                ToastUtils.show(context.resources.getText(R.string.tip_speed_test))
            }
            val task = IndexedCallback(speedUtil, 16)
            var executor: Executor = SpeedUtil.executor
            // If AsyncPipeline forbids the common pool and the utility's executor is that pool,
            // AsyncPipeline.asyncPool is used instead.
            if (!AsyncPipeline.useCommonPool && executor == ForkJoinPool.commonPool()) {
                executor = AsyncPipeline.asyncPool
            }
            // The task runs on the chosen executor, and its result or exception goes to the
            // callback on the utility's callback executor.
            CompletableFuture.supplyAsync(task, executor).whenCompleteAsync(callback, SpeedUtil.callbackExecutor)
            // Ends here so the DomainUtil path does not also start.
            return
        }
        val domainUtil = DomainUtil(this, latch)
        val callback = LatchCallback(this, latch, 1)
        val context = domainUtil.findContext()
        if (context != null) {
            ToastUtils.show(context.resources.getText(R.string.tip_speed_test))
        }
        val task = IndexedCallback(domainUtil, 3)
        var executor: Executor = DomainUtil.executor
        if (!AsyncPipeline.useCommonPool && executor == ForkJoinPool.commonPool()) {
            executor = AsyncPipeline.asyncPool
        }
        CompletableFuture.supplyAsync(task, executor).whenCompleteAsync(callback, DomainUtil.callbackExecutor)
    }

    /**
     * Builds a track id from a random number in 100..10000 plus the first and last four characters
     * of the device id; for example, 512 with device id abcd1234wxyz gives 512-abcd-wxyz. The id
     * is logged and shown in the dialog message.
     */
    fun showRetryDialog(latch: CountDownLatch) {
        if (isFinishing || retryDialogShown) {
            return
        }
        retryDialogShown = true
        DeviceIdentity(this)
        val deviceId = DeviceIdentity.deviceId.toString()
        val start = deviceId.substring(0, 4)
        val end = deviceId.substring(deviceId.length - 4)
        val trackId = "${(100..10000).random()}-${start}-${end}"
        EventLog.log("user retry test line, trackId: " + trackId)
        val res = resources
        val builder = DialogBuilder(this)
        val params = builder.params
        params.iconId = android.R.drawable.ic_delete
        params.title = res.getString(R.string.no_network)
        params.message = "${res.getString(R.string.domain_route_not_found)} ($trackId)"
        // The dialog cannot be cancelled, so it is closed through Retry, whose listener gets this
        // latch and index 1.
        params.cancelable = false
        val listener = RetryClickListener(this, latch, 1)
        params.positiveButtonText = params.context.getText(R.string.retry)
        params.positiveButtonListener = listener
        builder.create().show()
    }

    override fun checkNetworkAndRoute(runTest: Boolean) {
        // Clears any earlier loading dialog state before this call decides what to show.
        loadingDialog.reset()
        val res = resources
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkAvailable = if (cm != null) {
            // A missing ConnectivityManager or a null active network both count as offline.
            cm.activeNetworkInfo?.isConnectedOrConnecting == true
        } else {
            false
        }
        if (!networkAvailable) {
            speedTestRunning = false
            mainHandler.post(ActivityAction(this, 16))
            // A latch with a count of zero is already open, so anything awaiting it returns at
            // once.
            showRetryDialog(CountDownLatch(0))
        }
        // The flag is set before the loading UI appears, so a second call during a running test
        // does nothing here.
        if (!speedTestRunning) {
            if (runTest) {
                speedTestRunning = true
                ToastUtils.show(res.getText(R.string.find_fastest_route))
                // Inside run, the assignments target loadingDialog's own members: it gets state 2
                // and the success text, is shown, and then its progress and message views are
                // updated to match.
                loadingDialog.run {
                    loadingState = 2
                    message = res.getText(R.string.mloading_dialog_succeed) as String
                    dialog.show()
                    prepareViews()
                    progressView.setDrawDynamic(drawDynamic)
                    progressView.visibility = View.VISIBLE
                    when {
                        message == null -> {
                            messageView.visibility = View.GONE
                        }
                        else -> {
                            messageView.visibility = View.VISIBLE
                            messageView.text = message
                        }
                    }
                }
                window.setBackgroundDrawableResource(R.color.white)
                if ("0" != AppTestApp.openInstallKey) {
                    OpenInstall.getInstall(IndexedCallback(this, 24))
                }
            } else {
                // When runTest is false and no test is running, the outcome is the same as being
                // offline.
                mainHandler.post(ActivityAction(this, 16))
                showRetryDialog(CountDownLatch(0))
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so every instance in the process shares it and it outlives
         * activity recreation.
         */
        var speedTestRunning = false

        @JvmStatic
        fun replaceQueryParam(uri: Uri, key: String, value: String?): Uri {
            if (value == null) return uri
            val params = uri.queryParameterNames
            val builder = uri.buildUpon().clearQuery()
            var found = false
            for (p in params) {
                val v = if (p == key) value else uri.getQueryParameter(p)
                builder.appendQueryParameter(p, v)
                if (p == key) found = true
            }
            if (!found) builder.appendQueryParameter(key, value)
            return builder.build()
        }

        @JvmStatic
        fun buildTrackingUrl(originUrl: String, gaid: String?): String {
            var uri = Uri.parse(if (AppTestApp.singleLine) originUrl else "${originUrl}/m/index.html")
            AppTestApp.affiliateCode?.takeIf { it.isNotBlank() }?.let {
                uri = replaceQueryParam(uri, "affiliateCode", it)
            }
            AppTestApp.fbPixelId?.takeIf { it.isNotBlank() }?.let {
                uri = replaceQueryParam(uri, "fbPixelId", it)
            }
            AppTestApp.tid?.takeIf { it.isNotBlank() }?.let {
                uri = replaceQueryParam(uri, "tid", it)
            }
            if (StringChecks.hasText(gaid) && gaid != "0") {
                uri = replaceQueryParam(uri, "gaid", gaid)
            }
            if (StringChecks.hasText(AppTestApp.snowBallAppId) && AppTestApp.snowBallAppId != "0") uri =
                replaceQueryParam(uri, "snowBallAppId", AppTestApp.snowBallAppId)
            return uri.toString()
        }
    }
}
