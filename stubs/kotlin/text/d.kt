// Stand-in for the app's reader of its hidden strings. It decodes nothing: h gives back its argument.
package kotlin.text

object d {
    @JvmStatic fun h(s: String): String = s
}
