package unnamed

import android.content.DialogInterface
import com.fm.openinstall.AppData
import com.fm.openinstall.AppInstallAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import java.util.concurrent.CountDownLatch
import java.util.function.BiConsumer
import java.util.function.Supplier

/** One callback class for several jobs, chosen by index: 16 and 3 run a route test, 24 takes install data. */
class IndexedCallback(private val target: Any, private val index: Int) : AppInstallAdapter(), Supplier<String?> {
    /**
     * Both tests wait on a latch inside test(), so get() must be called off the main thread.
     */
    override fun get(): String? = when (index) {
        16 -> (target as SpeedUtil).test()
        3 -> (target as DomainUtil).test()
        else -> null
    }

    /** Index 24: the install data's affiliateCode becomes the one the page URL is built with. */
    override fun onInstall(appData: AppData) {
        // Other indexes ignore install data. Blank data is skipped before any parsing.
        if (index != 24 || StringChecks.isBlank(appData.data)) return
        // A missing affiliateCode gives null, which leaves the current code unchanged.
        val code = Gson().fromJson(appData.data, JsonObject::class.java).get("affiliateCode")?.asString
        AppLogger.log("install data for {}: {}", target, appData.data)
        if (StringChecks.hasText(code)) AppTestApp.affiliateCode = code!!.trim()
    }
}

/** Takes a route test's result on the main thread: loads the page on a route, or falls back to the retry dialog. */
class LatchCallback(private val activity: X5_Activity, private val latch: CountDownLatch, private val index: Int) :
    BiConsumer<String?, Throwable?> {
    override fun accept(route: String?, error: Throwable?) {
        // Cleared first, whatever the outcome, so the next test can start.
        X5_Activity.speedTestRunning = false
        AppLogger.log("route test {} gave {} ({}), latch {}", index, route, error, latch.count)
        // No route, whether from an error or from no answer: show the failure path without
        // starting a new test.
        if (route == null) {
            activity.checkNetworkAndRoute(false)
            return
        }
        // Index 16 dismisses the loading dialog.
        ActivityAction(activity, 16).run()
        val app = AppTestApp.instance!!
        app.saveLastUrl(route, true)
        // Only the first load builds and loads the page; later results just save the route.
        if (activity.isFirstLoad) {
            activity.baseUrl = X5_Activity.buildTrackingUrl(route, app.getGaid())
            activity.loadBaseUrl()
        }
    }
}

/** Index 16: hides the activity's loading dialog. */
class ActivityAction(private val activity: BaseWebActivity, private val index: Int) : Runnable {
    override fun run() {
        // Any other index does nothing.
        if (index == 16) activity.loadingDialog.dialog.dismiss()
    }
}

/** The retry dialog's button: shows loading and runs the route test again. */
class RetryClickListener(private val activity: X5_Activity, private val latch: CountDownLatch, private val index: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        AppLogger.log("retry {}", index)
        // Shows loading and checks the network, then tests again with the same latch. An opened
        // CountDownLatch stays open, so this test does not wait.
        activity.checkNetworkAndRoute(true)
        activity.runSpeedTest(latch)
    }
}
