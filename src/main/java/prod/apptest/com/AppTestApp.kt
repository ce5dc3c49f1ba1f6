/*
 * Sets up the application process. It reads manifest metadata into shared static fields, builds
 * the WebView user agent, configures toasts and the WebView response cache, and starts the
 * optional attribution SDKs whose keys are configured. attachBaseContext runs first: it gives each
 * non-main process its own WebView data directory and clears a lock file there that cannot be
 * locked. onCreate then fills the companion fields that other code reads statically, and derives
 * the per-merchant preference keys from merchantKey with joinKeys, so those key fields stay null
 * until that step. A changed or missing stored version wipes the cached domain route and last URL
 * before the new version is recorded.
 */
package prod.apptest.com

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.webkit.WebSettings
import android.webkit.WebView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.google.gson.Gson
import com.hjq.toast.ToastUtils
import com.transsion.athena.attribution.ReferrerTask

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.Date

import kotlin.text.d

import prod.app_go678usdf4.com.R
import prod.apptest.com.webview.CacheType
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import prod.apptest.com.webview.config.CacheExtensionConfig

import unnamed.ActivityCallbacks
import unnamed.ActivityTracker
import unnamed.AdjustSessionListener
import unnamed.AppIdHolder
import unnamed.AppLogger
import unnamed.AppNameHolder
import unnamed.BuildArgs
import unnamed.ConfigHolder
import unnamed.ContextHolder
import unnamed.DeviceIdentity
import unnamed.ErrorLogger
import unnamed.HostInitializer
import unnamed.ProcessNameUtil
import unnamed.SdkCore
import unnamed.StringChecks
import unnamed.TraceLogger
import unnamed.UserAgentUtil
import unnamed.WarnLogger

/**
 * The instance helpers dereference preferences with !!, so they must only be called after onCreate
 * has assigned it.
 */
class AppTestApp : Application() {
    var preferences: SharedPreferences? = null
    var webView: WebView? = null
    lateinit var appInfo: ApplicationInfo

    /**
     * Starts in the loading state with loadTime -1; onCreate clears loading and publishes this
     * same object through ConfigHolder.buildArgs once metadata has loaded.
     */
    val buildConfig: BuildArgs = BuildArgs().apply { loading = true; loadTime = -1L }

    companion object {
        @JvmField var merchant: String? = null
        @JvmField var version: String? = null
        @JvmField var merchantUrl: String? = null
        @JvmField var singleLine: Boolean = false
        @JvmField var affiliateCode: String? = null
        /**
         * Assigned at the start of onCreate, so it is null before then.
         */
        @JvmField var instance: AppTestApp? = null

        /**
         * Holds URLs after UserAgentUtil.normalize, so inputs that normalize to the same string
         * are stored once and lookups must normalize the same way.
         */
        @JvmField val urlSet = HashSet<String>()
        /**
         * The string "0" marks an unconfigured key; onCreate skips the matching SDK while the
         * value is still "0".
         */
        @JvmField var appsFlyerKey: String = "0"
        @JvmField var adjustAppToken: String = "0"
        @JvmField var openInstallKey: String = "0"
        @JvmField var fbPixelId: String? = null
        @JvmField var tid: String? = null
        @JvmField var adjustDefaultTracker: String? = null
        @JvmField var snowBallAppId: String? = null
        @JvmField var agentName: String? = null
        /**
         * Defaults to 1 and is replaced by the "device" metadata integer in onCreate.
         */
        @JvmField var device: Int = 1
        /**
         * Copied from merchant in onCreate and used as the middle part of every per-merchant
         * preference key, so it must be non-null by the time the keys are built.
         */
        @JvmField var merchantKey: String? = null

        @JvmStatic
        fun addUrl(url: String) {
            urlSet.add(UserAgentUtil.normalize(url, true))
        }

        @JvmField var updateUrl: String? = null
        @JvmField var backupDomain: String? = null

        // Clears a stale WebView data lock file that can no longer be locked
        @JvmStatic
        fun checkWebViewLock(ctx: Context, dataSuffix: String) {
            // The path is built to match the WebView data directory set in attachBaseContext. An
            // empty dataSuffix means the default app_webview directory, and "_name" means
            // app_webview_name.
            val file = File("${ctx.dataDir.absolutePath}/app_webview${dataSuffix}/webview_data.lock")
            // Nothing to clear when the directory holds no lock file yet.
            if (!file.exists()) return
            try {
                // tryLock returns null when another process holds the lock, so the assignment throws.
                // Any failure to take and release the lock sends control to the catch branch, after
                // use has closed the file.
                RandomAccessFile(file, "rw").use { raf ->
                    val lock: FileLock = raf.channel.tryLock()
                    lock.close()
                }
            } catch (e: Exception) {
                // The file could not be locked, so it is deleted and, only if deletion worked, an
                // empty file is created in its place.
                if (file.exists() && file.delete()) {
                    try {
                        if (!file.exists()) file.createNewFile()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        /**
         * Built in onCreate via joinKeys and null until then; saveDomainRoute and saveLastUrl
         * write under these names.
         */
        @JvmField var domainRouteListKey: String? = null
        @JvmField var domainRouteTimeKey: String? = null
        @JvmField var lastUrlKey: String? = null
        @JvmField var lastUrlTimeKey: String? = null


        @JvmStatic
        fun joinKeys(vararg keys: String): String {
            val stringBuilder = StringBuilder()
            for (i in keys.indices) {
                stringBuilder.append(keys[i])
                if (i != keys.size - 1) stringBuilder.append("_")
            }
            return stringBuilder.toString()
        }
    }

    /**
     * A WebView data directory cannot be shared between processes of one app, so every process
     * other than the main one is given its own.
     */
    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // setDataDirectorySuffix exists only from API 28, so older versions skip the whole step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        try {
            var processName: String? = null
            var dataSuffix = ""
            val am = base.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Finds this process's name by matching its pid; if no entry matches, processName
            // stays null.
            for (procInfo in am.runningAppProcesses) {
                if (procInfo.pid == android.os.Process.myPid()) {
                    processName = procInfo.processName
                    break
                }
            }
            // The main process has the package name and keeps the default directory. Any other
            // process, or an unresolved name, gets a suffix: process "pkg:remote" gets suffix
            // "pkg:remote" and dataSuffix "_pkg:remote", and a null name falls back to the package
            // name.
            if (!TextUtils.equals(base.packageName, processName)) {
                val suffix = if (!TextUtils.isEmpty(processName)) processName else base.packageName
                // The suffix must be set before any WebView is used in the process, which is why
                // this runs in attachBaseContext.
                WebView.setDataDirectorySuffix(suffix!!)
                dataSuffix = "_$suffix"
            }
            // Also runs for the main process, with an empty suffix.
            checkWebViewLock(base, dataSuffix)
        } catch (e: Exception) {
            // Failures are only logged, so startup continues.
            AppLogger.error("webview setDataDirectorySuffix failure", e)
        }
    }

    /**
     * Reads the per-merchant GAID entry. A missing, null or blank value gives an empty string, and
     * so does a call made before preferences is set.
     */
    fun getGaid(): String {
        val res = preferences?.getString("gaid_$merchantKey", "")
        return if (res != null && !StringChecks.isBlank(res)) res else ""
    }

    /**
     * Returns an empty string when no splash URL is stored; throws if called before onCreate sets
     * preferences.
     */
    fun getSplashUrl(): String? = preferences!!.getString("SPLASH_URL", "")

    /**
     * Stores the list as JSON under the route key and the current time in milliseconds under the
     * matching access key, using two separate asynchronous apply calls.
     */
    fun saveDomainRoute(list: List<*>) {
        preferences!!.edit().putString(domainRouteListKey, Gson().toJson(list)).apply()
        preferences!!.edit().putLong(domainRouteTimeKey, Date().time).apply()
    }

    /**
     * Always stores url under the last-URL key. updateTime stamps the current time first, and a
     * blank url then writes -1 as the time; saveLastUrl("", false) therefore stores "" with time
     * -1.
     */
    fun saveLastUrl(url: String?, updateTime: Boolean) {
        if (updateTime) preferences!!.edit().putLong(lastUrlTimeKey, Date().time).apply()
        if (StringChecks.isBlank(url)) preferences!!.edit().putLong(lastUrlTimeKey, -1L).apply()
        preferences!!.edit().putString(lastUrlKey, url).apply()
    }

    override fun onCreate() {
        // Assigned before anything else, so code reached from the rest of onCreate can read
        // instance.
        instance = this
        super.onCreate()

        // Load Metadata
        try {
            // GET_META_DATA is needed for appInfo.metaData to be filled for the lookups below.
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.error("Load build args failed", e)
            // Returning here leaves buildConfig in the loading state, with preferences and all
            // derived keys unset.
            return
        }
        // Mutates the shared buildConfig object and publishes it, so holders of either reference
        // see loading as false.
        ConfigHolder.buildArgs = buildConfig.apply { loading = false }
        preferences = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE)

        merchant = appInfo.metaData.getString("merchant")
        merchantUrl = appInfo.metaData.getString("merchant_url")
        backupDomain = appInfo.metaData.getString("backupDomain")
        version = appInfo.metaData.getString("version")
        // Only an explicit 1 enables single-line mode; a missing entry reads as 0.
        singleLine = 1 == appInfo.metaData.getInt("isSingleLine", 0)

        // The code is lowercased and trimmed before d.h; a result of "0" means no affiliate and
        // becomes an empty string.
        affiliateCode = appInfo.metaData.getString("affiliateCode", "")?.toLowerCase()?.trim()?.let { d.h(it) }
        if (affiliateCode == "0") affiliateCode = ""

        // getString with a default returns "0" when the entry is missing, so these fields never
        // hold null.
        appsFlyerKey = appInfo.metaData.getString("APPSFLYER_KEY", "0")!!
        adjustAppToken = appInfo.metaData.getString("ADJUST_APP_TOKEN", "0")!!
        openInstallKey = appInfo.metaData.getString("com.openinstall.APP_KEY", "0")!!
        device = appInfo.metaData.getInt("device", 1)
        agentName = appInfo.metaData.getString("AGENT_NAME")

        // Here d.h runs before lowercasing and trimming, the reverse of the affiliate code order;
        // "0" again means unset.
        fbPixelId = appInfo.metaData.getString("FB_PIXEL_ID")?.let { d.h(it) }?.toLowerCase()?.trim()
        if (fbPixelId == "0") fbPixelId = ""

        tid = appInfo.metaData.getString("TID")?.let { d.h(it) }?.toLowerCase()?.trim()
        if (tid == "0") tid = ""

        adjustDefaultTracker = appInfo.metaData.getString("ADJUST_DEFAULT_TRACKER")?.let { d.h(it) }?.toLowerCase()?.trim()
        if (adjustDefaultTracker == "0") adjustDefaultTracker = ""

        snowBallAppId = appInfo.metaData.getString("SNOW_BALL_APP_ID")?.let { d.h(it) }?.toLowerCase()?.trim()
        if (snowBallAppId == "0") snowBallAppId = ""

        merchantKey = merchant
        // Puts merchantKey in front of the update host as a subdomain.
        updateUrl = "https://$merchantKey.www.update-api.example/api/app/latest?os=android"

        AppLogger.log("applicationId={}, packageName={}", "prod.app_go678usdf4.com", applicationContext.packageName)
        AppLogger.log("merchantValue={}", merchant)
        AppLogger.log("merchant_urlValue={}", merchantUrl)
        AppLogger.log("merchant_appnames={}", merchantKey)
        AppLogger.log("getupdata={}", updateUrl)
        AppLogger.log("backupDomain={}", backupDomain)
        AppLogger.log("affiliateCode={}", affiliateCode)
        AppLogger.log("device={}", device)
        AppLogger.log("fbPixelId={}", fbPixelId)
        AppLogger.log("adjustDefaultTracker={}", adjustDefaultTracker)

        // The constructor runs before DeviceIdentity.uuid is read; the instance itself is not
        // kept.
        DeviceIdentity(this)
        val uuid = DeviceIdentity.uuid.toString()
        AppLogger.log("UUID={}", uuid)

        // Falls back to the JVM http.agent property if the WebView default cannot be read.
        val defaultUA = try { WebSettings.getDefaultUserAgent(this) } catch (e: Exception) { System.getProperty("http.agent") }
        // Escape non-printable characters of the default user agent
        val res = StringBuilder()
        for (char in defaultUA!!) {
            if (char.code in 32..126) res.append(char)
            else res.append(String.format("\\u%04x", char.code))
        }
        // The result is the escaped agent with "; wv" replaced, then "/", the device brand, the
        // shell version and the device UUID.
        UserAgentUtil.userAgent = res.toString().replace("; wv", "; xx-xx") + "/" + Build.BRAND + " AppShellVer:" + version + " UUID/" + uuid

        ToastUtils.init(this)
        // Places toasts at the bottom centre, raised by the toast_y_offset dimension.
        ToastUtils.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, resources.getDimensionPixelSize(R.dimen.toast_y_offset))
        ToastUtils.setView(R.layout.transient_notification)

        // Each key needs merchantKey; with no merchant metadata entry, the !! throws here.
        domainRouteListKey = joinKeys("cache", merchantKey!!, "domainRoute")
        domainRouteTimeKey = joinKeys("access", merchantKey!!, "domainRoute")
        lastUrlKey = joinKeys("cache", merchantKey!!, "lastUrl")
        lastUrlTimeKey = joinKeys("access", merchantKey!!, "lastUrl")

        val oldVer = preferences!!.getString("VERSION", "")!!
        // A first run (no stored version) or any version change clears the cached routes and last
        // URL; only after that is the current version recorded.
        if (StringChecks.isBlank(oldVer) || version != oldVer) {
            saveDomainRoute(emptyList<Any>())
            saveLastUrl("", false)
        }
        preferences!!.edit().putString("VERSION", version).apply()

        val cacheExtensionConfig = CacheExtensionConfig().apply {
            // JSON responses become cacheable, while HTML, HTM and SWF are removed from the
            // cacheable extensions.
            addExtension("json").removeExtension("html").removeExtension("htm").removeExtension("swf")
        }
        val cacheBuilder = WebViewCacheInterceptor.Builder(this)
        // A 100 MB cache in the app cache directory, with 15-second connect and read timeouts.
        cacheBuilder.setCachePath(File(cacheDir, "web_view_cache")).setCacheSize(100L * 1024 * 1024)
            .setConnectTimeoutSecond(15L).setReadTimeoutSecond(15L).setCacheExtensionConfig(cacheExtensionConfig)
            .setCacheType(CacheType.FORCE).setDebug(true)
        WebViewCacheInterceptorInst.getInstance().init(cacheBuilder)

        // AppsFlyer starts only when a key was configured; the key is trimmed, and no conversion
        // listener is passed.
        if (appsFlyerKey != "0") {
            AppsFlyerLib.getInstance().init(appsFlyerKey.trim(), null, this)
            AppsFlyerLib.getInstance().start(this)
        }

        if (adjustAppToken != "0") {
            try {
                // Adjust runs in the production environment; a default tracker is set only when
                // metadata supplied a non-blank one.
                val config = AdjustConfig(this, adjustAppToken.trim(), AdjustConfig.ENVIRONMENT_PRODUCTION)
                if (StringChecks.isNotBlank(adjustDefaultTracker)) config.setDefaultTracker(adjustDefaultTracker)
                config.setLogLevel(LogLevel.WARN)
                config.setOnSessionTrackingSucceededListener(AdjustSessionListener(this, 0))
                Adjust.initSdk(config)
                // Lifecycle callbacks are registered only if Adjust configuration and init did not
                // throw.
                registerActivityLifecycleCallbacks(ActivityCallbacks(1))
            } catch (e: Exception) {
                AppLogger.error("Adjust init failed", e)
            }
        }

        // A blank key or "0" skips OpenInstall; otherwise it is only pre-initialised here.
        if (!openInstallKey.isBlank() && openInstallKey != "0") {
            AppLogger.log("OpenInstall.preInit: {}", openInstallKey)
            OpenInstall.preInit(this.applicationContext)
        }

        if (!StringChecks.isBlank(snowBallAppId)) {
            // Non-numeric text yields 0, which skips the whole block.
            val appId = snowBallAppId?.toIntOrNull() ?: 0
            if (appId != 0) run snowBall@{
                val appName = getString(R.string.app_name)
                // Only four-digit ids from 1000 to 9999 are accepted. The return leaves only this
                // block, so the OPPO step below still runs.
                if (appId < 1000 || appId > 9999) {
                    ErrorLogger.log("The parameter is illegal.")
                    return@snowBall
                }
                // An already set SDK context is kept; it is only filled when empty.
                if (SdkCore.context == null) {
                    SdkCore.context = applicationContext
                }
                if (!TextUtils.isEmpty(appName)) {
                    AppNameHolder.appName = appName
                }
                // A non-zero id means setup has already run; it warns but still overwrites the id.
                if (AppIdHolder.appId != 0) {
                    TraceLogger.warn("The host appId has been set 2 times")
                }
                AppIdHolder.appId = appId
                val hostAppId = appId.toLong()
                if (SdkCore.context != null) {
                    // The first host id set wins; later calls reuse it.
                    if (SdkCore.hostAppId == 0L) {
                        SdkCore.hostAppId = hostAppId
                    }
                    val tracker = SdkCore.activityTracker
                    // A single ActivityTracker is registered on first setup; later calls only
                    // point the existing tracker at the current host id.
                    if (tracker == null) {
                        val newTracker = ActivityTracker()
                        SdkCore.activityTracker = newTracker
                        newTracker.appId = SdkCore.hostAppId
                        (SdkCore.context as Application).registerActivityLifecycleCallbacks(newTracker)
                    } else {
                        tracker.appId = SdkCore.hostAppId
                    }
                }
                // Double-checked creation under the class lock, so only one holder is created even
                // if several threads arrive together.
                if (ContextHolder.instance == null) {
                    synchronized(ContextHolder::class.java) {
                        if (ContextHolder.instance == null) {
                            val holder = ContextHolder()
                            holder.context = SdkCore.context
                            ContextHolder.instance = holder
                        }
                    }
                }
                // Record whether this runs outside the main process
                if (SdkCore.processFlag == -1) {
                    // isMainProcess is 1 when the declared application process name equals the
                    // current process name, and also 1 if the check throws.
                    val isMainProcess = try {
                        val processName = try {
                            applicationContext.applicationInfo.processName
                        } catch (e: Exception) {
                            TraceLogger.error(Log.getStackTraceString(e))
                            ""
                        }
                        if (TextUtils.equals(processName, ProcessNameUtil.getProcessName(this))) 1 else 0
                    } catch (e: Exception) {
                        1
                    }
                    // xor 1 flips the value, so processFlag becomes 0 in the main process and 1
                    // elsewhere; -1 means not yet computed, so this runs once.
                    SdkCore.processFlag = isMainProcess xor 1
                }
                // Obtains the SdkCore entry for 9999 before the one for the host id.
                SdkCore.obtain(9999L)
                SdkCore.obtain(hostAppId)
                try {
                    // AppLogger is enabled only when host initialisation succeeds.
                    HostInitializer.init(this, appId)
                    AppLogger.enabled = true
                } catch (e: Exception) {
                    TraceLogger.error(Log.getStackTraceString(e))
                }
                try {
                    // Only probes whether MMKV is on the classpath; a missing class is ignored.
                    Class.forName("com.tencent.mmkv.MMKV")
                } catch (e: ClassNotFoundException) {}
                if (SdkCore.context == null) {
                    WarnLogger.log("init Athena SDK first!")
                    return@snowBall
                }
                // Creates ReferrerTask through its (Context, int) constructor by reflection and
                // posts it to run 3 seconds later on the host id's executor.
                try {
                    val runnable = ReferrerTask::class.java
                        .getConstructor(Context::class.java, Int::class.javaPrimitiveType)
                        .newInstance(SdkCore.context, appId)
                    SdkCore.obtain(hostAppId).getExecutor().postDelayed(runnable, 3000L)
                } catch (e: Exception) {
                    TraceLogger.error(Log.getStackTraceString(e))
                }
            }
        }

        val model = Build.MODEL
        if (!TextUtils.isEmpty(model)) {
            // The check is case-sensitive, so only models containing upper-case "OPPO" match.
            if (model.contains("OPPO")) {
                // Stop the finalizer watchdog daemon on OPPO devices
                try {
                    // Reaches the hidden FinalizerWatchdogDaemon singleton and calls stop,
                    // declared on its superclass, by reflection, so slow finalizers no longer end
                    // the process with a timeout. Any failure, including blocked access, is
                    // printed and ignored.
                    val cls = Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                    val stop = cls.superclass.getDeclaredMethod("stop")
                    stop.isAccessible = true
                    val field = cls.getDeclaredField("INSTANCE")
                    field.isAccessible = true
                    stop.invoke(field.get(null))
                } catch (e: Throwable) { e.printStackTrace() }
            }
        }
    }
}
