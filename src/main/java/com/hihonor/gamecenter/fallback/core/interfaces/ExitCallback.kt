package com.hihonor.gamecenter.fallback.core.interfaces

/**
 * Told how the quit dialog ended: 1 quit the game, 0 stay in the game, 2 the user was sent to
 * another page.
 */
fun interface ExitCallback {
    fun onExit(code: Int)
}
