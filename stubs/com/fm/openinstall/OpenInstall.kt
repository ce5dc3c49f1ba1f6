// Stand-in for the OpenInstall attribution SDK (an ad service, not rebuilt). Its install data is
// empty unless a test sets installData.
package com.fm.openinstall

import android.content.Context

class AppData(val data: String)

abstract class AppInstallAdapter {
    abstract fun onInstall(appData: AppData)
}

object OpenInstall {
    @JvmStatic var preInitialized = false
    @JvmStatic var initialized = false
    @JvmStatic var installData = ""

    @JvmStatic fun preInit(context: Context) { preInitialized = true }

    @JvmStatic fun init(context: Context) { initialized = true }

    @JvmStatic fun getInstall(adapter: AppInstallAdapter) = adapter.onInstall(AppData(installData))
}
