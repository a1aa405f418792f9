/*
 * Robolectric tests for CouponDialog, run through an AuthSession whose event sink puts every
 * ReportEvent into events. Each test queues a CouponDialogFactory on the session's dialog
 * controller and idles the main looper, then reads the dialog back as currentDialog. The
 * RecyclerView below keeps one child per coupon and moves one page per swipe. So the tests can
 * count pages, swipe with made-up touches, and check the coupon_exposure events and the selected
 * point against the page reached. The close callback adds to closed.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.bean.QuickPayVipHintResp.ActivityInfo
import com.hihonor.gamecenter.fallback.core.report.ReportEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gcjointsdk.androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.CallbackResult

@RunWith(RobolectricTestRunner::class)
class CouponDialogTest {
    private lateinit var session: AuthSession
    private val events = ArrayList<ReportEvent>()
    private var closed = 0

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        session = AuthSession(activity, "com.example.game", eventSink = { events.add(it) })
    }

    /**
     * Builds n coupons whose amount is the index as text and whose id is "c" plus the index,
     * counting from 1. So 3 gives ids c1, c2, c3, and 0 gives an empty list.
     */
    private fun coupons(n: Int) = ArrayList((1..n).map { ActivityInfo(couponAmount = "$it", couponId = "c$it") })

    private fun show(n: Int): CouponDialog {
        session.dialogController.enqueue(CouponDialog.CouponDialogFactory(session, coupons(n)) {
            closed++
            CallbackResult()
        })
        // Runs the main-thread work queued so far, so currentDialog is read only after the
        // controller has acted on the queued factory.
        shadowOf(Looper.getMainLooper()).idle()
        return session.dialogController.currentDialog as CouponDialog
    }

    private fun CouponDialog.list() = findViewById<RecyclerView>(R.id.recycler_view_banner)!!
    private fun CouponDialog.points() = findViewById<LinearLayout>(R.id.view_banner_point)!!
    private fun LinearLayout.selected() = (0 until childCount).filter { getChildAt(it).isSelected }
    private fun couponsShown() = events.filter { it.code == "coupon_exposure" }.map { it.values["couponId"] }

    private fun swipe(list: View, left: Boolean) {
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        // The move is half the width plus one pixel, which is more than the quarter width the list
        // needs to turn a page. A 400-pixel list moves 201 against a limit of 100. A left swipe is
        // negative and goes to the next page.
        val dx = (list.width / 2 + 1) * if (left) -1f else 1f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 5f, 0))
    }

    @Test
    fun listsTheCouponsAsPagesWithOnePointEach() {
        val dialog = show(3)
        val list = dialog.list()
        assertEquals(3, list.childCount)
        assertEquals("2", list.getChildAt(1).findViewById<TextView>(R.id.tv_money)!!.text.toString())
        assertEquals(3, dialog.points().childCount)
        assertEquals(listOf(0), dialog.points().selected())
        // The whole banner is reported once, while coupon exposure follows each page shown.
        assertEquals(1, events.count { it.code == "banner_exposure" })
    }

    @Test
    fun reportsEachPageWhenItIsShown() {
        val dialog = show(3)
        assertEquals(listOf("c1"), couponsShown())
        swipe(dialog.list(), left = true)
        swipe(dialog.list(), left = true)
        swipe(dialog.list(), left = false)
        // Page 0 on show gives c1. Two left swipes reach pages 1 and 2 (c2, c3), and the right
        // swipe goes back to page 1 (c2), whose point is then the only one selected.
        assertEquals(listOf("c1", "c2", "c3", "c2"), couponsShown())
        assertEquals(listOf(1), dialog.points().selected())
    }

    @Test
    fun closesByItsButtonOrBackCallingTheCallbackEachTime() {
        val first = show(1)
        // A second dialog waits in the queue while the first is showing, and it becomes current
        // once the first closes and the looper idles.
        session.dialogController.enqueue(CouponDialog.CouponDialogFactory(session, coupons(1)) {
            closed++
            CallbackResult()
        })
        first.findViewById<View>(R.id.btn_cancel)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.isShowing)
        assertEquals(1, closed)
        val second = session.dialogController.currentDialog as CouponDialog
        second.onBackPressed()
        assertFalse(second.isShowing)
        assertEquals(2, closed)
    }

    @Test
    fun pageIndexBounds() {
        val dialog = show(2)
        events.clear()
        // With two coupons, index 2 is past the end and reports nothing, while 1 reports c2. The
        // list itself stays on page 0.
        dialog.reportCouponExposure(2)
        dialog.reportCouponExposure(1)
        assertEquals(listOf("c2"), couponsShown())
        // A right swipe from page 0 aims at page -1, which the list ignores, so no exposure
        // follows.
        swipe(dialog.list(), left = false)
        assertEquals(listOf("c2"), couponsShown())
        dialog.dismiss()
        events.clear()
        val empty = show(0)
        assertEquals(0, empty.points().childCount)
        assertEquals(emptyList<String>(), couponsShown())
    }
}
