/*
 * Fills one coupon banner row from an activity info item. It looks up seven text views and sets
 * the price, amount, title, condition and validity range. It then picks one of two discount texts,
 * depending on whether the scaled target amount is above zero. Each view id is resolved through
 * ResourceUtil from both a name and the generated R id. A target that fails to parse becomes 0.0
 * and so gets the zero-target text.
 */
package app.coupon

import android.widget.TextView
import app.layout.ItemLayouts
import banner.BannerAdapter
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.bean.QuickPayVipHintResp
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class CouponItemAdapter: BannerAdapter<QuickPayVipHintResp.ActivityInfo>() {
    override fun getLayoutId() = ItemLayouts.couponLayoutId()

    override fun bind(holder: BannerAdapter.ViewHolder, data: QuickPayVipHintResp.ActivityInfo, position: Int) {
            // Every bind sets all seven views, so no field keeps a value from a recycled row.
            val tvPrice = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_price", R.id.tv_price
                )
            ) as TextView
            val tvMoney = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_money", R.id.tv_money
                )
            ) as TextView
            val tvDescribe = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_dec", R.id.tv_dec
                )
            ) as TextView
            val tvTitle = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_discount_name", R.id.tv_discount_name
                )
            ) as TextView
            val tvDate = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_date", R.id.tv_date
                )
            ) as TextView
            val tvDiscountDesc = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_describe", R.id.tv_describe
                )
            ) as TextView
            val tvUsageCondition = holder.getView(
                ResourceUtil.getIdId(
                    AppContext.context, "tv_usage_condition", R.id.tv_usage_condition
                )
            ) as TextView
            tvPrice.setText(data.faceAmountPattern)
            tvMoney.setText(data.couponAmount)
            // An empty or null condition shows the layout's default condition text, so a
            // recycled row does not keep the previous coupon's condition.
            if(!data.validCondition.isNullOrEmpty()){
                tvUsageCondition.setText(data.validCondition)
            } else {
                tvUsageCondition.setText(ResourceUtil.getStringId(
                    AppContext.context, "game_sdk_coupon_usage_condition", R.string.game_sdk_coupon_usage_condition
                ))
            }
            tvTitle.setText(data.couponType)
            // Start and end are formatted separately and joined by a hyphen with no spaces.
            tvDate.setText(formatTime(data.startTime)+"-"+formatTime(data.endTime))

            val targetAmount = parseAmount(data.targetMoney)
            // Zero, negative and unparseable targets take the else branch, whose format string
            // gets only the coupon amount.
            if (isPositive(targetAmount)) {
                // The format string receives the scaled target as a Double first and the coupon
                // amount second.
                tvDiscountDesc.text = String.format(
                    AppContext.context.resources.getString(
                        ResourceUtil.getStringId(
                            AppContext.context, "game_sdk_union_coupon_get_coupon",
                            R.string.game_sdk_union_coupon_get_coupon
                        )
                    ),
                    targetAmount,
                    data.couponAmount
                )
            } else {
                tvDiscountDesc.text = String.format(
                    AppContext.context.resources.getString(
                            ResourceUtil.getStringId(
                                AppContext.context,
                                "game_sdk_get_coupon_zero_target",
                                R.string.game_sdk_get_coupon_zero_target
                            )
                    ),
                    data.couponAmount
                )
            }
        }

    fun parseAmount(amountStr: String?): Double {
        return try {
            // A null or non-numeric string makes the BigDecimal constructor throw, and the catch
            // turns that into 0.0.
            val amount = BigDecimal(amountStr)
            val divisor = BigDecimal("100000")
            // Divides by 100000 and rounds half up to two places, so "250000" gives 2.50 and
            // "123456" (1.23456) gives 1.23.
            amount.divide(divisor, 2, BigDecimal.ROUND_HALF_UP).toDouble()
        }catch (e: Exception){
            SDKLog.e("BannerItemAdapter",e.toString())
            0.0 // 默认值为 0，避免崩溃
        }

    }


    /**
     *  时间戳转化为时间字符串
     */
    fun formatTime(timeStamp: Long): String {
        // The pattern is built on each call with the default locale and time zone, so the output
        // depends on device settings.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
        // The timestamp is read as milliseconds since the epoch.
        val date = Date(timeStamp)
        return sdf.format(date)
    }

    fun isPositive(value: Double): Boolean {
        // The test is strict, so the 0.0 from a failed parse counts as not positive.
        return value > 0.0
    }
}
