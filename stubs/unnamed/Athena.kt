// Stand-ins for the parts of the Athena attribution SDK that AppTestApp.onCreate inlines (an
// attribution service, not rebuilt). They hold what the app sets; the host's executor is a Handler
// on the main looper, and the logs go to android.util.Log.
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

class SdkCore private constructor(val appId: Long) {
    private val executor = Handler(Looper.getMainLooper())

    fun getExecutor() = executor

    companion object {
        @JvmField var context: Context? = null
        @JvmField var hostAppId = 0L
        @JvmField var activityTracker: ActivityTracker? = null
        @JvmField var processFlag = -1
        private val instances = HashMap<Long, SdkCore>()

        /** One instance per app id. */
        @JvmStatic fun obtain(id: Long) = synchronized(instances) { instances.getOrPut(id) { SdkCore(id) } }
    }
}

object AppIdHolder {
    @JvmField var appId = 0
}

object AppNameHolder {
    @JvmField var appName: String? = null
}

class ContextHolder {
    var context: Context? = null

    companion object {
        @JvmField var instance: ContextHolder? = null
    }
}

object HostInitializer {
    @JvmField var appId = 0

    @JvmStatic fun init(context: Context, id: Int) { appId = id }
}

object ProcessNameUtil {
    @JvmStatic fun getProcessName(context: Context): String? = Application.getProcessName()
}

/** Watches activities for the host app; the stand-in only keeps the app id. */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    var appId = 0L

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

object TraceLogger {
    @JvmStatic fun warn(message: String) { Log.w("Athena", message) }

    @JvmStatic fun error(message: String) { Log.e("Athena", message) }
}

object WarnLogger {
    @JvmStatic fun log(message: String) { Log.w("Athena", message) }
}

object ErrorLogger {
    @JvmStatic fun log(message: String) { Log.e("Athena", message) }
}
