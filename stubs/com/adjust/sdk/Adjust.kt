// Stand-in for the Adjust attribution SDK (an ad service, not rebuilt). It keeps the config, counts
// resumes and pauses, reports a tracked session on each resume, and reports the advertising id
// googleAdId, which is null unless a test sets it.
package com.adjust.sdk

import android.content.Context

enum class LogLevel { WARN }

class AdjustSessionSuccess

fun interface OnSessionTrackingSucceededListener {
    fun onSessionTrackingSucceeded(session: AdjustSessionSuccess?)
}

fun interface OnGoogleAdIdReadListener {
    fun onGoogleAdIdRead(adId: String?)
}

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    var tracker: String? = null
    var level: LogLevel? = null
    var sessionListener: OnSessionTrackingSucceededListener? = null

    fun setDefaultTracker(defaultTracker: String?) { tracker = defaultTracker }
    fun setLogLevel(logLevel: LogLevel) { level = logLevel }
    fun setOnSessionTrackingSucceededListener(listener: OnSessionTrackingSucceededListener) { sessionListener = listener }

    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

object Adjust {
    @JvmStatic var config: AdjustConfig? = null
    @JvmStatic var resumes = 0
    @JvmStatic var pauses = 0
    @JvmStatic var googleAdId: String? = null

    @JvmStatic fun initSdk(adjustConfig: AdjustConfig) { config = adjustConfig }

    @JvmStatic fun onResume() {
        resumes++
        config?.sessionListener?.onSessionTrackingSucceeded(AdjustSessionSuccess())
    }

    @JvmStatic fun onPause() { pauses++ }

    /**
     * Calls the listener at once on the calling thread, unlike the real SDK, which reads the id in
     * the background.
     */
    @JvmStatic fun getGoogleAdId(context: Context, listener: OnGoogleAdIdReadListener) = listener.onGoogleAdIdRead(googleAdId)
}
