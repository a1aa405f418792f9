package com.hihonor.gamecenter.fallback.core.utils

import android.content.res.Configuration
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

    /**
     * The configuration the SDK's web page applies over its base context: the page keeps
     * the standard font scale, as its layout sizes its own text; nothing else is overridden.
     */
    @JvmStatic
    fun createOverrideConfiguration(resources: Resources?): Configuration =
        Configuration().apply { fontScale = 1f }
}
