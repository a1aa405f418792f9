/*
 * Shows one promotional activity as a dialog with a title, a cover image, a participate button, a
 * close icon and an optional checkbox that hides the activity for some days. setupViews() inflates
 * a centered layout in landscape or on pads and a bottom-anchored layout otherwise, and it runs
 * again on every screen-size change. After that, updateCoverImage() and updateScrollHeight() size
 * the cover and the scroll area from the current window width. A click on the button or the cover
 * sends the activity link to an in-app web view, a game-center deep link or a generic link opener.
 * The closing paths share the closedByUser and jumpedToWeb flags, so that when isLast is set the
 * dismiss listener is told through notifyIfLast(), handleShieldAndNotify() or the web view.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.hihonor.android.app.ActivityManagerEx
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.bean.UnionActivities
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.report.reportDialogEvent
import com.hihonor.gamecenter.fallback.core.report.reportDialogExposure
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import auth.AuthSession
import listener.DialogCallback
import callback.DismissListener
import common.DimensionUtil
import common.FormatUtil
import common.ImageOptions
import link.UrlValidator
import shield.ShieldReporter

/**
 * The dialog is not cancelable and ignores outside taps, so back works only through the
 * onBackPressed override below.
 */
@SuppressLint("ResourceType", "UseCompatLoadingForDrawables")
@Suppress("MagicNumber", "LongParameterList", "LongMethod")
internal class ActivitiesDialog(
    context: Context,
    private val session: AuthSession,
    private val isLast: Boolean,
    private val mUnionActivity: UnionActivities,
    private val mOnFloatDialogListener: DismissListener
) : BaseDialog(context) {

    /**
     * Carries the dialog's arguments until create() runs; the session and the context come from
     * DialogFactory.
     */
    class Builder(
        session: AuthSession,
        private val isLast: Boolean,
        private val mUnionActivity: UnionActivities,
        private val mOnFloatDialogListener: DismissListener
    ) : DialogFactory<ActivitiesDialog>(session, 0) {
        override fun create(): ActivitiesDialog {
            // context!! throws if the factory has no context yet, so create() must only be called
            // after DialogFactory has set one.
            return ActivitiesDialog(
                context!!, session, isLast, mUnionActivity, mOnFloatDialogListener
            )
        }
    }

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var titleView: TextView? = null
    private var coverView: ImageView? = null
    private var participateButton: Button? = null
    private var closeView: ImageView? = null
    private var scrollView: MaxHeightScrollView? = null
    private var gradationView: View? = null
    private var notShowCheckBox: CheckBox? = null
    /**
     * Set only when the link opens in WebViewActivity with host type 1. That activity then
     * receives the dismiss listener, so notifyIfLast() and handleShieldAndNotify() both stay
     * silent once this is true.
     */
    private var jumpedToWeb: Boolean = false
    private val linkJumper: LinkJumper = LinkJumper()

    /**
     * True when the centered layout was inflated; it selects the cover ratio and image URL and the
     * scroll reserve.
     */
    private var isCentered: Boolean = false
    override var horizontalWidth: Int = 484

    /**
     * Set by the close icon and back before they call dismiss(), so the notifyIfLast() inside dismiss()
     * stays silent and handleShieldAndNotify() decides whether onDismiss is sent.
     */
    private var closedByUser: Boolean = false

    init {
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)
            )
        )
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Views must exist before show(), which calls updateCoverImage() and updateScrollHeight()
        // on them.
        setupViews(mUnionActivity)
    }

    /**
     * Runs after a user close. The shield is saved only if the box is ticked and shieldLogic is
     * positive, so shieldLogic 0 never saves even when the box is checked.
     */
    private fun handleShieldAndNotify() {
        if (mUnionActivity.isCheck && mUnionActivity.shieldLogic > 0) {
            ShieldReporter().saveShield(mUnionActivity.shieldLogic, mUnionActivity.id, session)
        }
        // Unlike notifyIfLast(), this ignores closedByUser, because the callers set that flag only
        // to silence dismiss().
        if (isLast && !jumpedToWeb) {
            mOnFloatDialogListener.onDismiss()
        }
    }

    private fun updateScrollHeight() {
        // Reserved height is the base step plus 36 when the checkbox is visible: the bottom layout
        // with the checkbox gives 54 + 36 = 90, and the centered layout without it gives 50.
        val step = if (isCentered) 50 else 54
        val reservedHeight = step + if (notShowCheckBox?.visibility == View.VISIBLE) {
            36
        } else {
            0
        }
        scrollView?.updateMaxHeight(isCentered, reservedHeight)
    }

    private fun updateCoverImage() {
        // Width is read from the window attributes; a missing window or attributes yields 0.
        val currentWidth = window?.attributes?.width ?: 0
        val computeHeight: Int
        val coverUrl: String?
        if (isCentered) {
            // Height is the width minus 48dp, scaled by 9/27. With a width of 1080 px and 48dp =
            // 144 px, (1080 - 144) * 9 / 27 = 312. Multiplying before dividing keeps integer
            // precision.
            computeHeight =
                (currentWidth - DimensionUtil.dp2px(48)) * 9 / 27
            coverUrl = mUnionActivity.horizonImageURL
        } else {
            // The bottom layout uses 9/21 instead: (1080 - 144) * 9 / 21 = 401 after integer
            // division.
            computeHeight =
                (currentWidth - DimensionUtil.dp2px(48)) * 9 / 21
            coverUrl = mUnionActivity.imageURL
        }
        val layoutParams = coverView?.layoutParams
        layoutParams?.height = computeHeight
        coverView?.layoutParams = layoutParams
        // The same default image is shown while loading and when loading fails.
        coverView?.let { cover ->
            PicassoLoader.with(cover.context)
                .load(getContext(), coverUrl)
                .placeholder(ImageOptions.defaultImage())
                .error(ImageOptions.defaultImage())
                .into(cover)
        }
    }

    /**
     * Every dismissal goes through notifyIfLast(), including those from jumpToLink() and the
     * web-view path, so the flags must be set before dismiss() is called.
     */
    override fun dismiss() {
        super.dismiss()
        notifyIfLast()
    }

    override fun onBackPressed() {
        SDKLog.d("AND", "back pressed")
        // Removes the global layout listener before closing; any exception is only logged, so back
        // still closes the dialog.
        layoutListener?.let { listener ->
            window?.decorView?.let {
                SDKLog.d("AND", "remove layout listener")
                @Suppress("TooGenericExceptionCaught")
                try {
                    window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
                } catch (e: Exception) {
                    SDKLog.d("AND", "exception:" + e.message)
                }
            }
        }
        // The base Dialog ignores back when not cancelable, so this override is what closes the
        // dialog on back; as for the close icon, handleShieldAndNotify() then notifies once.
        closedByUser = true
        dismiss()
        handleShieldAndNotify()
        // Reports click code 2 for this activity, as the close icon does.
        reportShown()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are applied only when the window has a window manager. On API 28 and later,
        // content may extend into the display cutout along the short edges.
        window?.windowManager?.let {
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window?.attributes
                lp?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window?.attributes = lp
                window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            }
            setWindowConfig(window)
        }
    }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        // Re-inflating lets the landscape and pad checks pick the centered or bottom layout again;
        // the cover and scroll area are then resized for the new width.
        setupViews(mUnionActivity)
        updateCoverImage()
        updateScrollHeight()
    }

    override fun show() {
        // Sizing follows super.show() and a ScreenUtil refresh, so it uses the current screen
        // metrics.
        super.show()
        ScreenUtil.refresh(context.resources)
        updateCoverImage()
        updateScrollHeight()
    }

    /**
     * INVISIBLE rather than GONE keeps the gradient's space in the layout.
     */
    private fun updateGradationView(showGradation: Boolean) {
        val visibility = if (showGradation) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        gradationView?.visibility = visibility
    }

    private fun initScrollViews() {
        scrollView = findViewById(ResourceUtil.getIdId(context, "scrollview", R.id.scrollview))
        gradationView = findViewById(ResourceUtil.getIdId(context, "bottom_gradation", R.id.bottom_gradation))
        // The bottom gradient shows while scrolling, hides when scrolling ends, and otherwise
        // follows whether the content can scroll.
        scrollView?.setOnScrollListener(object : MaxHeightScrollView.ScrollListener {
            override fun onScrolled(scrollY: Int) {
                updateGradationView(true)
            }

            override fun onScrollEnd() {
                updateGradationView(false)
            }

            override fun onScrollableChanged(showGradation: Boolean) {
                updateGradationView(showGradation)
            }
        })
    }

    private fun reportShown() {
        // A null activity id is reported as an empty string.
        session.reporter.reportClick("2", mUnionActivity.id ?: "", "1")
    }

    private fun setupViews(unionActivities: UnionActivities) {
        // The layout is chosen only when the window has a window manager; otherwise isCentered
        // keeps its previous value.
        window?.windowManager?.let {
            if (isLandscape() || DeviceUtil.isPad()) {
                isCentered = true
                setContentView(
                    LayoutInflater.from(context).inflate(
                        ResourceUtil.getLayoutId(
                            context,
                            "gcjoint_sdk_item_activities_center",
                            R.layout.gcjoint_sdk_item_activities_center
                        ), null
                    )
                )
                SDKLog.d("AND", "center")
                window?.setGravity(Gravity.CENTER)
            } else {
                isCentered = false
                setContentView(
                    LayoutInflater.from(context).inflate(
                        ResourceUtil.getLayoutId(
                            context,
                            "gcjoint_sdk_item_activities",
                            R.layout.gcjoint_sdk_item_activities
                        ), null
                    )
                )
                SDKLog.d("AND", "bottom")
                window?.setGravity(Gravity.BOTTOM)
            }
        }

        // Views are looked up again on each call because setContentView() has replaced the
        // previous layout.
        titleView = findViewById(ResourceUtil.getIdId(context, "tv_title", R.id.tv_title))
        coverView = findViewById(ResourceUtil.getIdId(context, "iv_cove", R.id.iv_cove))
        participateButton = findViewById(ResourceUtil.getIdId(context, "btn_participate", R.id.btn_participate))
        closeView = findViewById(ResourceUtil.getIdId(context, "iv_dialog_close", R.id.iv_dialog_close))
        notShowCheckBox = findViewById(ResourceUtil.getIdId(context, "cb_not_show", R.id.cb_not_show))

        // shieldLogic 1 shows the single-day text, a larger value shows the plural text formatted
        // with that count, and 0 or less hides the box, which also drops 36 from the scroll
        // reserve.
        if (mUnionActivity.shieldLogic == 1) {
            notShowCheckBox?.visibility = View.VISIBLE
            notShowCheckBox?.text = context.resources.getText(
                ResourceUtil.getStringId(
                    context,
                    "game_sdk_honor_sdk_activity_hide_today",
                    R.string.game_sdk_honor_sdk_activity_hide_today
                )
            )
        } else if (mUnionActivity.shieldLogic > 1) {
            notShowCheckBox?.visibility = View.VISIBLE
            notShowCheckBox?.text = context.resources.getQuantityString(
                ResourceUtil.getPluralsId(
                    context,
                    "game_sdk_honor_sdk_activity_hide_someday",
                    R.plurals.game_sdk_honor_sdk_activity_hide_someday
                ),
                mUnionActivity.shieldLogic,
                mUnionActivity.shieldLogic
            )
        } else {
            notShowCheckBox?.visibility = View.GONE
        }

        // The checked state is restored from the activity before the listener is attached, so
        // restoring a ticked box does not send report 9 again.
        notShowCheckBox?.isChecked = mUnionActivity.isCheck
        notShowCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            mUnionActivity.isCheck = isChecked
            if (isChecked) {
                session.reporter.reportClick("9", mUnionActivity.id ?: "", "1")
            }
        }
        titleView?.text = unionActivities.contentName
        initScrollViews()
        // Any listener left from an earlier setupViews() call is removed first, so re-inflation
        // does not stack listeners.
        layoutListener?.let { window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        // Runs on every global layout until close or back removes it. While the button still has
        // zero height, it is given the dimen height.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // participateButton!! throws if the inflated layout lacks the button id.
            val btnParticipate = participateButton!!
            val measuredHeight = btnParticipate.measuredHeight
            if (measuredHeight == 0 || participateButton?.height == 0) {
                // 按钮高度为0时，使用dimen中的高度
                val lp = participateButton?.layoutParams as ViewGroup.LayoutParams
                lp.height = context.resources.getDimensionPixelSize(
                    ResourceUtil.getDimenId(
                        context,
                        "game_sdk_dialog_btn_height_long_shadow",
                        R.dimen.game_sdk_dialog_btn_height_long_shadow
                    )
                )
                participateButton?.layoutParams = lp
            }
        }
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        closeView?.setOnClickListener {
            layoutListener?.let {
                window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
            }
            // Shield handling runs before the box is unticked, because unticking fires the
            // listener that clears isCheck.
            closedByUser = true
            dismiss()
            handleShieldAndNotify()
            notShowCheckBox?.isChecked = false
            reportShown()
        }
        // Shared by the participate button and the cover. It reports click 10, then picks a route
        // based on the form of the link.
        val listener = View.OnClickListener {
            session.reporter.reportClick("10", mUnionActivity.id ?: "", "1")
            unionActivities.linkURL?.let { url ->
                if (UrlValidator.isWebUrl(url)) {
                    // dialogTask comes from the base dialog; only host type 1 hands the dismiss
                    // listener and isLast over to the web view.
                    val dialogHostType = dialogTask?.hostType
                    SDKLog.d("AND", "setOnClickListener startAct dialogHostType -> $dialogHostType")
                    if (dialogHostType == 1) {
                        WebViewActivity.launchWebView(
                            2, url, unionActivities.subTitle ?: "", authSession = session,
                            dismissListener = mOnFloatDialogListener, isLastDialog = isLast, dialogHostType = 1
                        )
                        // Set before dismiss() so that notifyIfLast() stays silent; the web view
                        // notifies instead.
                        jumpedToWeb = true
                        session.dialogController.setActive(false)
                        dismiss()
                    } else {
                        // Other host types open the web view without dismissing this dialog or
                        // changing any flag.
                        WebViewActivity.launchDialogWebView(
                            2, url, unionActivities.subTitle ?: "", session, 0
                        )
                    }
                } else if (url.contains("gamecenter://contents")) {
                    // Deep links open at once when FormatUtil allows it; otherwise they open only
                    // after the user confirms the redirect dialog.
                    if (FormatUtil.canOpenDirectly()) {
                        jumpToLink(url, unionActivities.jumpType)
                    } else {
                        // 先弹出确认框，确认后再跳转
                        session.dialogs.showRedirect(object : DialogCallback {
                            // Confirming closes both dialogs, launches the game center and reports
                            // event 33 with result 1; cancel reports 3 and dismiss reports 4.
                            override fun onConfirm(dialog: UnionCommonDialog) {
                                dialog.dismiss()
                                dismissFromUserClickToJumpToOtherApp()
                                session.launchGameCenter()
                                notifyIfLast()
                                reportDialogEvent(session.reporter, "33", "1")
                            }

                            override fun onCancel() {
                                reportDialogEvent(session.reporter, "33", "3")
                            }

                            override fun onDismiss() {
                                reportDialogEvent(session.reporter, "33", "4")
                            }
                        }) { }
                        // Exposure of the redirect dialog is reported right after it is requested.
                        reportDialogExposure(session.reporter, "33")
                    }
                } else {
                    // Any other link is opened through LinkJumper with arguments 09 and 01 after
                    // the dialog closes, and the last-dialog notice is then sent if it is due.
                    dismissFromUserClickToJumpToOtherApp()
                    openLink(url)
                    notifyIfLast()
                }

            } ?: SDKLog.e("AND", "onClick  linkURL is empty")
        }
        participateButton?.setOnClickListener(listener)
        coverView?.setOnClickListener(listener)
        session.reporter.reportExposure(
            unionActivities.id ?: "",
            unionActivities.contentType?.toString() ?: ""
        )
    }

    private fun openLink(url: String) {
        linkJumper.openLink(url, session, "09", "01")
    }

    /**
     * Silent while closedByUser or jumpedToWeb is set, because those paths notify elsewhere.
     */
    private fun notifyIfLast() {
        SDKLog.i("AND", "is last -> $isLast")
        if (isLast && !closedByUser && !jumpedToWeb) {
            mOnFloatDialogListener.onDismiss()
        }
    }

    private fun jumpToLink(url: String, jumpType: Int) {
        // When a one-step jump is possible, the dialog is dismissed, which notifies through
        // dismiss(), and the built URL is started with NEW_TASK and CLEAR_TOP. A failed start is
        // only logged, and result 0 is still reported.
        if (linkJumper.canJumpOneStep(jumpType)) {
            dismiss()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(linkJumper.buildJumpUrl(url, session.gamePackageName(), "09", "02")))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            runCatching {
                ActivityManagerEx.startActivityOneStep(AppContext.context, intent, 102)
            }.onFailure {
                SDKLog.e("AND", "error:" + it.message)
            }
            session.reporter.reportJumpResult(0, 6)
        } else {
            // Otherwise this falls back to openLink() and reports jump result 1.
            dismissFromUserClickToJumpToOtherApp()
            openLink(url)
            notifyIfLast()
            session.reporter.reportJumpResult(1, 6)
        }
    }
}
