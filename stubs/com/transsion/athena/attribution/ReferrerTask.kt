// Stand-in for the Athena SDK's install-referrer task (an attribution service, not rebuilt): running
// it only counts the run.
package com.transsion.athena.attribution

import android.content.Context

class ReferrerTask(val context: Context, val appId: Int) : Runnable {
    override fun run() { runs++ }

    companion object {
        @JvmStatic var runs = 0
    }
}
