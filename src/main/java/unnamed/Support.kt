package unnamed

import android.util.Log

/** Debug log with "{}" placeholders, written only while [enabled]; errors are always written. */
object AppLogger {
    @JvmField var enabled = false

    @JvmStatic
    fun log(format: String, vararg args: Any?) {
        if (!enabled) return
        var text = format
        // Each argument fills the next "{}", so log("{} of {}", 1, 2) writes "1 of 2". Extra
        // arguments are dropped, and unfilled "{}" stay as written.
        for (arg in args) text = text.replaceFirst("{}", arg.toString())
        Log.d("AppTest", text)
    }

    @JvmStatic
    fun error(message: String, e: Throwable?) {
        Log.e("AppTest", message, e)
    }
}

/** Events a user report can be matched with, such as a retry's trackId. */
object EventLog {
    @JvmStatic
    fun log(message: String) {
        Log.i("AppTestEvent", message)
    }
}

object StringChecks {
    /**
     * isNotBlank and hasText are the same check; a string of only whitespace counts as blank.
     */
    @JvmStatic fun isBlank(s: CharSequence?) = s == null || s.isBlank()

    @JvmStatic fun isNotBlank(s: CharSequence?) = !isBlank(s)

    @JvmStatic fun hasText(s: CharSequence?) = !isBlank(s)
}

class BuildArgs {
    var loading = false
    var loadTime = 0L
}

object ConfigHolder {
    @JvmField var buildArgs: BuildArgs? = null
}
