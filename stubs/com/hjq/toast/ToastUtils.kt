// Replacement for the com.hjq.toast toast library: shows an android.widget.Toast made from the set
// layout, with the text in its android:id/message view, at the set gravity and offsets.
package com.hjq.toast

import android.app.Application
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

object ToastUtils {
    private var application: Application? = null
    private var gravity = 0
    private var xOffset = 0
    private var yOffset = 0
    private var layoutId = 0

    @JvmStatic fun init(app: Application) { application = app }

    @JvmStatic fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    @JvmStatic fun setView(layoutId: Int) { this.layoutId = layoutId }

    @Suppress("DEPRECATION")
    @JvmStatic fun show(text: CharSequence?) {
        val app = application ?: return
        val toast = Toast(app)
        val view = LayoutInflater.from(app).inflate(layoutId, null)
        view.findViewById<TextView>(android.R.id.message)!!.text = text
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(gravity, xOffset, yOffset)
        toast.show()
    }
}
