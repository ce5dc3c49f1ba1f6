package unnamed

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** The loading dialog: a progress view and a message in a plain framework Dialog. */
class LoadingDialog(context: Context) {
    var loadingState = 0
    var message: String? = null
    var drawDynamic = true
    val dialog = Dialog(context)
    val progressView = ProgressView(context)
    val messageView = TextView(context)

    /**
     * Clears only the state and the message; drawDynamic and the views stay.
     */
    fun reset() {
        loadingState = 0
        message = null
    }

    /** Puts the views into the dialog the first time it is shown. */
    fun prepareViews() {
        // Once added, the progress view has a parent, so later calls keep the first layout.
        if (progressView.parent != null) return
        dialog.setContentView(LinearLayout(dialog.context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Padding is in pixels, not dp.
            setPadding(48, 48, 48, 48)
            addView(progressView)
            addView(messageView)
        })
    }

    class ProgressView(context: Context) : ProgressBar(context) {
        /** A dynamic view spins; a still one does not. */
        fun setDrawDynamic(dynamic: Boolean) {
            // An indeterminate bar spins and shows no progress value.
            isIndeterminate = dynamic
        }
    }
}
