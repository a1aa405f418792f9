package com.hihonor.gamecenter.fallback.core.bean

/**
 * The quick-pay hint's answer: the coupon activities offered to the player.
 */
class QuickPayVipHintResp {

    /**
     * One coupon: its face amount text, amount, usage condition and type, its validity period (epoch
     * milliseconds), the target money (raw, scaled up by 100000), and the ids that its exposure reports.
     */
    data class ActivityInfo(
        var faceAmountPattern: String? = null,
        var couponAmount: String? = null,
        var validCondition: String? = null,
        var couponType: String? = null,
        var startTime: Long = 0L,
        var endTime: Long = 0L,
        var targetMoney: String? = null,
        var couponId: String? = null,
        var taskCode: String? = null
    )
}
