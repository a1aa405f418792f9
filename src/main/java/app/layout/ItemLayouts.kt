/*
 * Gives list code the layout id of the coupon row.
 */
package app.layout

import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil

/**
 * Layout ids of the list rows.
 */
object ItemLayouts {
    /**
     * Static for Java callers; passes both the layout's name and its R.layout id to ResourceUtil.
     */
    @JvmStatic
    fun couponLayoutId(): Int =
        ResourceUtil.getLayoutId(AppContext.context, "gcjoint_sdk_coupon_item", R.layout.gcjoint_sdk_coupon_item)
}
