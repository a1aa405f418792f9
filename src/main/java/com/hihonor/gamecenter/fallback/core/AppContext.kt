package com.hihonor.gamecenter.fallback.core

import android.content.Context

/**
 * The application context of the game, set when the game creates its session.
 */
object AppContext {
    lateinit var context: Context
}
