package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import prod.apptest.com.AppTestApp
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/** Single-line route test: once the latch opens, gives the first of merchantUrl and backupDomain that answers. */
open class SpeedUtil(activity: Activity, protected val latch: CountDownLatch) {
    /**
     * Held weakly, so a pending test does not keep a closed activity alive.
     */
    private val activityRef = WeakReference(activity)

    /** The activity while it is alive, else null. */
    fun findContext(): Activity? = activityRef.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /**
     * The order sets priority: merchantUrl, then backupDomain. Null and blank values are dropped,
     * and a URL listed twice is probed twice.
     */
    protected fun candidates() =
        listOfNotNull(AppTestApp.merchantUrl, AppTestApp.backupDomain).filter { StringChecks.isNotBlank(it) }

    open fun test(): String? {
        // Blocks the calling thread until the latch opens.
        latch.await()
        // Probes one at a time and stops at the first answer. If every probe fails, the result is
        // null.
        return candidates().firstOrNull { probe(it) != null }
    }

    companion object {
        @JvmField val executor: Executor = ForkJoinPool.commonPool()
        /**
         * Posts each callback to the main thread, where views may be touched.
         */
        @JvmField val callbackExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }

        /** GETs the url; an answer below 400 makes it a route. Gives the time taken in ms, or null. */
        @JvmStatic
        fun probe(url: String): Long? {
            val start = System.nanoTime()
            return try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // At worst about 5 s to connect plus 5 s to read per candidate.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                val code = connection.responseCode
                connection.disconnect()
                // A 3xx counts as a route; a 404 or 500 does not. Nanoseconds / 1,000,000 gives
                // ms, so 250,000,000 ns gives 250.
                if (code < 400) (System.nanoTime() - start) / 1_000_000 else null
            } catch (e: Exception) {
                AppLogger.log("route {} failed: {}", url, e)
                null
            }
        }
    }
}

/** Multi-line route test: probes every candidate, saves those that answer, fastest first, and gives the fastest. */
class DomainUtil(activity: Activity, latch: CountDownLatch) : SpeedUtil(activity, latch) {
    override fun test(): String? {
        latch.await()
        // Every candidate is probed once and sorted by its time. For example, routes of 300 ms and
        // 120 ms are saved as [the 120 ms one, the 300 ms one].
        val routes = candidates().mapNotNull { url -> probe(url)?.let { url to it } }.sortedBy { it.second }.map { it.first }
        // Saved even when empty, which replaces the earlier list.
        AppTestApp.instance!!.saveDomainRoute(routes)
        return routes.firstOrNull()
    }

    companion object {
        @JvmField val executor = SpeedUtil.executor
        @JvmField val callbackExecutor = SpeedUtil.callbackExecutor
    }
}
