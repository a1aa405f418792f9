package common

import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.gamesdk.sdk.aar.R

/**
 * Texts of sizes, and the SDK's default sizes.
 */
object FormatUtil {
    /** The space, in px, kept on each side of a list's page. */
    @JvmStatic
    fun defaultSpacing(): Int = AppContext.context.resources.getDimensionPixelSize(R.dimen.gcjoint_sdk_banner_spacing)
}
