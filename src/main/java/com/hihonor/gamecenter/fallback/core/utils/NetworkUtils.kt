/*
 * Answers whether the device has a connected network, using the application context's connectivity
 * service.
 */
package com.hihonor.gamecenter.fallback.core.utils

import android.content.Context
import android.net.ConnectivityManager
import com.hihonor.gamecenter.fallback.core.AppContext

/**
 * The device's connectivity.
 */
object NetworkUtils {
    /** Whether a network is connected. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val manager = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing manager or no active network both count as not connected.
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
