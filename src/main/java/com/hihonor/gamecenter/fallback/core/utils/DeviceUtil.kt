package com.hihonor.gamecenter.fallback.core.utils

import com.hihonor.gamecenter.fallback.core.AppContext

/**
 * What kind of device the game runs on.
 */
object DeviceUtil {
    /**
     * A tablet or other large screen: the smallest width is at least 600 dp.
     */
    @JvmStatic
    fun isPad(): Boolean = AppContext.context.resources.configuration.smallestScreenWidthDp >= 600
}
