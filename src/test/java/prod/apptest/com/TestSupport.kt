package prod.apptest.com

import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import prod.apptest.com.activity.X5_Activity

/** Runs the main looper until [condition] holds, for up to 15 s of background work. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        // Background results are posted to the main looper, which only runs when idled here.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Fails after 15 s of wall time. The condition is checked after each idle, so the last
        // round can still pass.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Launches X5_Activity as Android does and lets its route test finish. */
fun launchAndFindRoute(): X5_Activity {
    // LatchCallback clears this flag when a route result arrives, and waitFor returns once it
    // reads false.
    X5_Activity.speedTestRunning = false
    val activity = Robolectric.buildActivity(X5_Activity::class.java).setup().get()
    waitFor { !X5_Activity.speedTestRunning }
    return activity
}

fun loadedUrl(activity: X5_Activity): String? = shadowOf(activity.webView).lastLoadedUrl

fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

/**
 * Reads the default message view of the toast; a custom view without one gives null.
 */
fun latestToast(): CharSequence? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text

/** Runs AppTestApp.onCreate again with the given meta-data strings put into the manifest's. */
fun start(vararg meta: Pair<String, String>): AppTestApp {
    val app = AppTestApp.instance!!
    // Edits the package's live meta-data, so the values stay in place for later starts in the same
    // test.
    val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
    for ((key, value) in meta) metaData.putString(key, value)
    app.onCreate()
    return app
}
