/*
 * Tests how CouponItemAdapter fills a coupon row from an ActivityInfo: the plain texts, a validity
 * period formatted from two epoch-millisecond times, and a description built from the amount and a
 * target that parseAmount scales down by 100000.
 */
package app.coupon

import android.view.View
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.bean.QuickPayVipHintResp.ActivityInfo
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gcjointsdk.androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CouponItemAdapterTest {

    /**
     * Sets AppContext first because the RecyclerView is built from it; the row returned is the
     * list's first child.
     */
    private fun row(info: ActivityInfo): View {
        AppContext.context = RuntimeEnvironment.getApplication()
        val list = RecyclerView(AppContext.context)
        CouponItemAdapter().apply { attachTo(list); setData(listOf(info)) }
        return list.getChildAt(0)
    }

    private fun View.text(id: Int) = (findViewById<View>(id) as TextView).text.toString()

    @Test
    fun rowShowsTheCoupon() {
        // The date text follows the default time zone; in UTC, 1700000000000 ms is 2023/11/14
        // 22:13, and the end time is 86400000 ms, one day, later.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val v = row(ActivityInfo("¥", "10", "Orders in this game", "Full reduction",
            1700000000000L, 1700086400000L, "1250000", "c1", "t1"))
        assertEquals("¥", v.text(R.id.tv_price))
        assertEquals("10", v.text(R.id.tv_money))
        assertEquals("Orders in this game", v.text(R.id.tv_usage_condition))
        assertEquals("Full reduction", v.text(R.id.tv_discount_name))
        assertEquals("2023/11/14 22:13-2023/11/15 22:13", v.text(R.id.tv_date))
        // The target 1250000 divided by 100000 gives 12.50.
        assertEquals("10 off orders of 12.50 or more", v.text(R.id.tv_describe))
    }

    @Test
    fun emptyConditionShowsTheDefaultOnARecycledRowAndNoPositiveTargetGivesTheAmountOnlyText() {
        val condition = RuntimeEnvironment.getApplication().getString(R.string.game_sdk_coupon_usage_condition)
        AppContext.context = RuntimeEnvironment.getApplication()
        val adapter = CouponItemAdapter()
        val holder = adapter.onCreateViewHolder(RecyclerView(AppContext.context), 0)
        // None of these targets gives a positive amount: 0, 499 rounds to 0.00, -100000 gives
        // -1.00, and null, empty and non-numeric text give 0.
        for (target in listOf("0", "499", "-100000", null, "", "abc")) {
            adapter.setData(listOf(ActivityInfo(validCondition = "Orders in this game"), ActivityInfo(couponAmount = "5",
                validCondition = if (target == null) null else "", targetMoney = target)))
            // Binding row 0 first puts a real condition into the shared holder, so the default
            // text must overwrite it and not survive from that bind.
            adapter.onBindViewHolder(holder, 0)
            adapter.onBindViewHolder(holder, 1)
            assertEquals(target, "5 off, no minimum spend", holder.itemView.text(R.id.tv_describe))
            assertEquals(target, condition, holder.itemView.text(R.id.tv_usage_condition))
        }
    }

    @Test
    fun amountIsScaledDownBy100000ToTwoDecimalsHalfUp() {
        val adapter = CouponItemAdapter()
        assertEquals(12.5, adapter.parseAmount("1250000"), 0.0)
        // 500 / 100000 is 0.005, which half-up rounding takes to 0.01; 499 gives 0.00499 and falls
        // to 0.0.
        assertEquals(0.01, adapter.parseAmount("500"), 0.0)
        assertEquals(0.0, adapter.parseAmount("499"), 0.0)
        assertEquals(-1.0, adapter.parseAmount("-100000"), 0.0)
        // Text that does not parse, including a grouped number and a blank, yields 0.0.
        for (bad in listOf(null, "", " ", "1,000", "x")) assertEquals(bad, 0.0, adapter.parseAmount(bad), 0.0)
    }
}
