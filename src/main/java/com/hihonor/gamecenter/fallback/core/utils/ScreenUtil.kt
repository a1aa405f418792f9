package com.hihonor.gamecenter.fallback.core.utils

import android.content.res.Resources

/**
 * The screen size in pixels, as last refreshed from the resources.
 */
object ScreenUtil {
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set

    @JvmStatic
    fun refresh(resources: Resources?) {
        val metrics = resources?.displayMetrics ?: return
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
    }
}
