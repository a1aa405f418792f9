package com.hihonor.gamecenter.fallback.core.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs tasks on the main thread after a delay.
 */
object DelayedTaskRunner {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun postDelayed(task: Runnable, ms: Long) {
        handler.postDelayed(task, ms)
    }
}
