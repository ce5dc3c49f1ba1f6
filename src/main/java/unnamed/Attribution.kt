/*
 * Two Adjust hooks, each switched on by its index; any other index makes them do nothing.
 * ActivityCallbacks with index 1 reports activity resume and pause to Adjust.
 * AdjustSessionListener with index 0 reads the advertising id after a successful session and
 * stores it under "gaid_" plus the merchant key.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.OnSessionTrackingSucceededListener
import prod.apptest.com.AppTestApp

/** Index 1: forwards activity resume and pause to Adjust. */
class ActivityCallbacks(private val index: Int) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        if (index == 1) Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        if (index == 1) Adjust.onPause()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** Index 0: on a tracked session, stores Adjust's advertising id where AppTestApp.getGaid reads it. */
class AdjustSessionListener(private val app: AppTestApp, private val index: Int) : OnSessionTrackingSucceededListener {
    override fun onSessionTrackingSucceeded(session: AdjustSessionSuccess?) {
        if (index != 0) return
        // The id arrives in a callback. A blank id is not written, so any earlier stored value
        // stays.
        Adjust.getGoogleAdId(app) { adId ->
            if (StringChecks.hasText(adId)) app.preferences!!.edit().putString("gaid_" + AppTestApp.merchantKey, adId).apply()
        }
    }
}
