/*
 * Passes each tag and message straight to the matching android.util.Log level: info, debug or
 * error.
 */
package com.hihonor.gamecenter.gamesdk.sdk.logger

import android.util.Log

/**
 * The SDK's log, onto the platform log.
 */
object SDKLog {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
