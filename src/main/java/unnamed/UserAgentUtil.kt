package unnamed

object UserAgentUtil {
    /** The user agent the app's WebViews send, built in AppTestApp.onCreate. */
    @JvmField var userAgent: String? = null

    /** Trims the url and, when [stripSlash] is set, its trailing slashes, so one site gives one entry. */
    @JvmStatic
    fun normalize(url: String, stripSlash: Boolean): String {
        val trimmed = url.trim()
        return if (stripSlash) trimmed.trimEnd('/') else trimmed
    }
}
