package com.hihonor.gamecenter.fallback.core.utils

import android.content.Context
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil

/**
 * The addresses of the SDK's agreements, from the game_sdk_agreement_urls setting: 0 the user
 * agreement, 1 the privacy statement.
 */
object AgreementUrls {
    @JvmStatic
    fun getUrl(index: Int, context: Context): String =
        context.resources.getStringArray(
            ResourceUtil.getArrayId(context, "game_sdk_agreement_urls", R.array.game_sdk_agreement_urls),
        )[index]
}
