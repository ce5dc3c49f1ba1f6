package prod.apptest.com.webview.config

/** The file extensions whose resources the WebView cache keeps; starts with the common static-file ones. */
class CacheExtensionConfig {
    private val extensions = hashSetOf(
        "html", "htm", "swf", "js", "css", "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
        "woff", "woff2", "ttf", "otf", "eot", "mp3", "mp4", "ogg", "wav", "txt"
    )

    /**
     * Entries are stored lowercase and canCache lowercases its argument, so "JS" and "js" match
     * the same entry.
     */
    fun addExtension(extension: String): CacheExtensionConfig = apply { extensions.add(extension.lowercase()) }

    fun removeExtension(extension: String): CacheExtensionConfig = apply { extensions.remove(extension.lowercase()) }

    fun canCache(extension: String) = extension.lowercase() in extensions
}
