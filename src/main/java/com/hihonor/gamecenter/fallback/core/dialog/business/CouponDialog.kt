/*
 * Shows a non-cancelable dialog that pages through coupon activity entries in a banner, with a row
 * of indicator points and a cancel button. Views are looked up and the adapter is wired in
 * onCreate, and the pages are added to the adapter before the indicator points are created in a
 * later post. Each page change reports that coupon's exposure and moves the highlighted point.
 * Every dismissal, whether from the button, the back key or a direct call, ends in dismiss(),
 * which then invokes the dismiss callback.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import banner.BannerAdapter
import app.coupon.CouponItemAdapter
import callback.Callback
import com.hihonor.gamecenter.fallback.core.bean.QuickPayVipHintResp
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import com.hihonor.gamecenter.gcjointsdk.androidx.recyclerview.widget.RecyclerView
import common.FormatUtil
import result.CallbackResult
import auth.AuthSession

/**
 * Holds the session for reporting, and the coupon list that drives both the pages and the number
 * of indicator points.
 */
@SuppressLint("ResourceType", "UseCompatLoadingForDrawables")
class CouponDialog(
    context: Context,
    private val session: AuthSession,
    private val activityInfoList: ArrayList<QuickPayVipHintResp.ActivityInfo>,
    private val dialogDismissCallback: Callback<CallbackResult>
) : BaseDialog(context) {

    /**
     * Stays null until initView runs in onCreate, so the adapter and indicator code below only act
     * on it after that.
     */
    private var recyclerView: RecyclerView? = null
    private var pointLayout: LinearLayout? = null
    /**
     * Kept so that the same listener instance can be removed later, on cancel or back press.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * The background is transparent so that only the inflated layout is visible, and touches
     * outside the dialog do not close it.
     */
    init {
        window?.setBackgroundDrawable(
            this.context.resources.getDrawable(
                ResourceUtil.getColorId(
                    context, "game_sdk_transparent",
                    R.color.game_sdk_transparent
                )
            )
        )
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    /**
     * Builds the dialog from the factory's context, which must be non-null when create() is
     * called, or the !! throws.
     */
    class CouponDialogFactory(
        session: AuthSession,
        private val activityInfoList: ArrayList<QuickPayVipHintResp.ActivityInfo>,
        private val dialogDismissCallback: Callback<CallbackResult>
    ) :
        DialogFactory<CouponDialog>(session) {
        override fun create(): CouponDialog {
            return CouponDialog(this.context!!, this.session, this.activityInfoList, this.dialogDismissCallback)
        }
    }

    fun getPointLayout(): LinearLayout? {
        return pointLayout
    }

    /**
     * Order matters: the adapter gets its data before the indicator is built, because the point
     * count comes from activityInfoList.size.
     */
    private fun setupAdapter() {
        // init adapter
        val adapter = CouponItemAdapter()
        adapter.setSpacing(FormatUtil.defaultSpacing())

        recyclerView?.let {
            adapter.attachTo(it)
        }
        adapter.setData(activityInfoList)
        // The first page is visible before any page-change event fires, so index 0 is reported
        // here by hand.
        reportCouponExposure(0)
        // Creating the points is queued on the view's message queue rather than done right away,
        // and nothing is created when recyclerView is null.
        recyclerView?.post {
            initIndicator(adapter)
        }

        adapter.setListener(object : BannerAdapter.Listener {
            // realPosition, not position, indexes the coupon list, and it is used both for
            // reporting and for the highlighted point.
            override fun onPageChanged(position: Int, realPosition: Int) {
                reportCouponExposure(realPosition)
                getPointLayout()?.let {
                    adapter.updatePoint(realPosition, it)
                }
            }

            override fun onPageIdle(position: Int) {
            }
        })
    }

    private fun initView() {
        val windowManager = window?.windowManager
        if (windowManager != null) {
            // For example, a phone held upright gets a bottom-anchored sheet, while a landscape
            // phone or any pad gets a centered dialog.
            if (isLandscape() || DeviceUtil.isPad()) {
                window?.setGravity(Gravity.CENTER)
            } else {
                window?.setGravity(Gravity.BOTTOM)
            }
        }

        setContentView(
            ResourceUtil.getLayoutId(
                context,
                "gcjoint_sdk_coupon_banner", R.layout.gcjoint_sdk_coupon_banner
            )
        )

        val btnCancel =
            findViewById<Button>(
                ResourceUtil.getIdId(
                    context,
                    "btn_cancel", R.id.btn_cancel
                )
            )

        recyclerView =
            findViewById(
                ResourceUtil.getIdId(
                    context, "recycler_view_banner",
                    R.id.recycler_view_banner
                )
            )
        pointLayout =
            findViewById(
                ResourceUtil.getIdId(
                    context, "view_banner_point",
                    R.id.view_banner_point
                )
            )
        setupAdapter()
        // Runs on every global layout of the window, so a button that was measured at zero height
        // is corrected after each pass.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { adjustButtonHeight(btnCancel) }
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        btnCancel?.setOnClickListener { onCancelClick(it) }
        // Reports the banner as a whole once per view setup, in addition to the per-coupon
        // reports.
        session.reporter.reportBannerExposure()
    }

    /**
     * The callback runs after the dialog has already been dismissed, for every path that calls
     * dismiss.
     */
    override fun dismiss() {
        super.dismiss()
        dialogDismissCallback()
    }

    override fun onBackPressed() {
        SDKLog.d("CouponDialog", "back pressed")
        // Removes the layout listener before closing, and logs any exception from the removal
        // instead of letting it stop the dismissal.
        if (window?.decorView != null && layoutListener != null) {
            SDKLog.d("CouponDialog", "remove layout listener")
            try {
                window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
            } catch (e: Exception) {
                SDKLog.d("CouponDialog", "exception:${e.message}")
            }
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    private fun adjustButtonHeight(button: Button) {
        // The fallback height applies only when either height is zero; a button with a real size
        // keeps its layout height.
        if (button.measuredHeight == 0 || button.height == 0) {
            val layoutParams: ViewGroup.LayoutParams = button.layoutParams
            layoutParams.height = context.resources.getDimensionPixelSize(
                ResourceUtil.getDimenId(
                    context, "game_sdk_dialog_btn_height",
                    R.dimen.game_sdk_dialog_btn_height
                )
            )
            button.layoutParams = layoutParams
        }
    }

    // 点击关闭
    private fun onCancelClick(v: View?) {
        SDKLog.d("CouponDialog", "btnCancel")
        layoutListener?.let {
            window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        dismiss()
    }

    /**
     * Creates one point per coupon and highlights the first, matching the exposure reported for
     * index 0.
     */
    private fun initIndicator(adapter: CouponItemAdapter) {
        getPointLayout()?.let { pointParent ->
            adapter.createPoints(activityInfoList.size, pointParent)
            adapter.updatePoint(0, pointParent)
        }
    }

    fun reportCouponExposure(currentPoint: Int) {
        // For example, with 3 coupons, index 2 reports the third coupon, while index 3 reports
        // nothing; an empty list never reports.
        if (activityInfoList.size > 0 && currentPoint < activityInfoList.size) {
            val couponInfo = activityInfoList[currentPoint]
            session.reporter
                .reportCouponExposure(couponInfo.couponId, couponInfo.taskCode)
        }
    }
}
