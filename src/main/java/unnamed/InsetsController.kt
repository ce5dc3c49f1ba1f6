package unnamed

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager

/** Shows and hides window insets by the type bits of WindowInsets.Type (1 status bars, 2 navigation bars, 8 IME). */
interface InsetsController {
    fun hide(types: Int)

    fun show(types: Int)

    /** Hidden bars come back for a while on a swipe. */
    fun showTransientBarsBySwipe()
}

/** The soft keyboard of the window that holds [view]. */
class KeyboardController(private val view: View) {
    private val inputMethods get() = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun show() {
        // Falls back to the view itself when nothing inside it has focus.
        inputMethods.showSoftInput(view.findFocus() ?: view, 0)
    }

    fun hide() {
        inputMethods.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/** Before API 30: the decor view's systemUiVisibility flags. */
@Suppress("DEPRECATION")
open class InsetsControllerApi20(private val window: Window, private val keyboard: KeyboardController) : InsetsController {
    /**
     * Only bits 1 and 2 map to flags; bit 8 goes to the keyboard. For example, 3 gives FULLSCREEN
     * or HIDE_NAVIGATION, and 8 gives no flag.
     */
    private fun flags(types: Int) = (if (types and 1 != 0) View.SYSTEM_UI_FLAG_FULLSCREEN else 0) or
        (if (types and 2 != 0) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0)

    override fun hide(types: Int) {
        if (types and 8 != 0) keyboard.hide()
        // ORs the flags in, keeping flags that are already set.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or flags(types)
    }

    override fun show(types: Int) {
        if (types and 8 != 0) keyboard.show()
        // Clears only the requested flags and leaves the rest.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and flags(types).inv()
    }

    override fun showTransientBarsBySwipe() {
        // With sticky immersive, bars shown by a swipe hide again by themselves.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

/**
 * Behaves exactly as InsetsControllerApi20.
 */
open class InsetsControllerApi26(window: Window, keyboard: KeyboardController) : InsetsControllerApi20(window, keyboard)

/** API 30 and up: the window's own WindowInsetsController. */
open class InsetsControllerApi30(private val window: Window, private val keyboard: KeyboardController) : InsetsController {
    override fun hide(types: Int) {
        // The type bits go straight to the platform, which handles the IME itself. A null
        // controller leaves the bars as they are.
        window.insetsController?.hide(types)
    }

    override fun show(types: Int) {
        window.insetsController?.show(types)
    }

    override fun showTransientBarsBySwipe() {
        window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

/**
 * Behaves exactly as InsetsControllerApi30.
 */
open class InsetsControllerApi35(window: Window, keyboard: KeyboardController) : InsetsControllerApi30(window, keyboard)
