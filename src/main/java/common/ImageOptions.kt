package common

import com.hihonor.gamecenter.gamesdk.sdk.aar.R

/**
 * The image shown while a remote image loads and when it fails.
 */
object ImageOptions {
    @JvmStatic
    fun defaultImage(): Int = R.drawable.game_sdk_default_image
}
