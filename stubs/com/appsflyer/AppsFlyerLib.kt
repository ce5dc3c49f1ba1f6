// Stand-in for the AppsFlyer attribution SDK (an ad service, not rebuilt): it keeps the key it was
// started with.
package com.appsflyer

import android.content.Context

class AppsFlyerLib private constructor() {
    var key: String? = null
    var started = false

    /**
     * The conversion listener is ignored.
     */
    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib = apply { key = devKey }

    fun start(context: Context) { started = true }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic fun getInstance() = instance
    }
}
