/*
 * DialogParams holds a dialog's settings. By default there is no icon, title, message or positive
 * button, and the dialog is cancelable. DialogBuilder.create reads all of them at once, so every
 * field must be set before create is called.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class DialogParams(@JvmField val context: Context) {
    /**
     * An icon id of 0 passes no icon resource to setIcon.
     */
    @JvmField var iconId = 0
    @JvmField var title: CharSequence? = null
    @JvmField var message: CharSequence? = null
    @JvmField var cancelable = true
    @JvmField var positiveButtonText: CharSequence? = null
    @JvmField var positiveButtonListener: DialogInterface.OnClickListener? = null
}

/** Collects a dialog's params and hands them to android.app.AlertDialog.Builder. */
class DialogBuilder(context: Context) {
    @JvmField val params = DialogParams(context)

    fun create(): AlertDialog = AlertDialog.Builder(params.context).setIcon(params.iconId).setTitle(params.title)
        .setMessage(params.message).setCancelable(params.cancelable)
        .setPositiveButton(params.positiveButtonText, params.positiveButtonListener).create()
}
