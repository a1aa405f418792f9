/*
 * Shows an announcement as a full-screen dialog with an image, a close icon and an optional "hide
 * for some days" checkbox. Construction binds the views, wires the listeners and reports exposure;
 * show() then makes the window cover the screen and sizes the image for the current orientation,
 * and screen-size changes size it again. Tapping the image routes the announcement's link to a web
 * view, a one-step deep link, a redirect prompt or LinkJumper.openLink. Closing saves the shield
 * choice when the box is checked, and notifyDismissed fires the dismiss listener at most once,
 * only when sdkManaged is true and no web page took the listener over.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import com.hihonor.android.app.ActivityManagerEx
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.bean.UnionAnnouncements
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.report.reportDialogEvent
import com.hihonor.gamecenter.fallback.core.report.reportDialogExposure
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import shield.ShieldReporter
import link.UrlValidator
import listener.DialogCallback
import callback.DismissListener
import math.MathUtil
import auth.AuthSession
import common.DimensionUtil
import common.FormatUtil
import common.ImageOptions

/**
 * Description:全屏公告弹窗
 */
@SuppressLint("UseCompatLoadingForDrawables")
class FullScreenAnnouncementDialog(
    context: Context,
    private val session: AuthSession,
    private val sdkManaged: Boolean,
    private val mUnionAnnouncement: UnionAnnouncements,
    private var dismissCallback: DismissListener?
) : BaseDialog(context) {
    /**
     * Sized and loaded by fitImageSize; a tap opens the announcement's link.
     */
    private var announcementImage: ImageView? = null
    /**
     * Its checked state is mirrored into mUnionAnnouncement.isCheck, and while it is visible
     * fitImageSize reserves 40dp of height for it.
     */
    private var showTodayCheckBox: CheckBox? = null
    /**
     * Becomes true only in the host-type-1 web path, just before dismiss(); from then on
     * notifyDismissed never fires the listener.
     */
    private var openedWebPage: Boolean = false
    /**
     * Used by openDeepLink and openUrl to check for a one-step jump, build the jump URL and open
     * links.
     */
    private val jumpHelper = LinkJumper()
    override var useCustomWidth: Boolean = true

    /**
     * The transparent background leaves only the layout's own content visible. Because outside
     * touches cannot cancel the dialog, it closes only through back, the close icon or the link
     * paths. bindViews runs here, so the views exist before show() sizes the image.
     */
    init {
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(
                    context, "game_sdk_transparent", R.color.game_sdk_transparent
                )
            )
        )
        setCanceledOnTouchOutside(false)
        bindViews(mUnionAnnouncement)
    }

    /**
     * Saves a shield only when the box is checked and shieldLogic is positive; with shieldLogic 0,
     * a checked box saves nothing.
     */
    private fun reportShield() {
        if (mUnionAnnouncement.isCheck) {
            if (mUnionAnnouncement.shieldLogic > 0) {
                ShieldReporter().saveShield(
                    mUnionAnnouncement.shieldLogic,
                    mUnionAnnouncement.id, session
                )
            }
        }
    }

    /**
     * Matches the close icon, except that it does not uncheck the box. reportShield runs first so
     * the shield is saved before dismissal.
     */
    override fun onBackPressed() {
        SDKLog.d("AFD", "back pressed")
        reportShield()
        dismiss()
        reportDismiss()
    }

    /**
     * Refreshes the cached screen metrics and then re-fits the image, so a rotation switches
     * between the landscape and portrait boxes.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        updateSize()
    }

    /**
     * Window setup and sizing run after super.show(), once the dialog's window is shown.
     */
    override fun show() {
        super.show()
        setupWindow()
        updateSize()
    }

    /**
     * The maximum image box in dp is 445x226 in landscape and 280x375 in portrait.
     */
    private fun updateSize() {
        if (isLandscape()) {
            fitImageSize(445, 226)
        } else {
            fitImageSize(280, 375)
        }
    }

    /**
     * Returns early when the window has no WindowManager. From Android P on, content may extend
     * into the display cutout's short edges. The final MATCH_PARENT width and height with centre
     * gravity make the dialog fill the screen.
     */
    private fun setupWindow() {
        ScreenUtil.refresh(context.resources)
        val windowManager: WindowManager = window?.windowManager ?: return
        window?.setGravity(Gravity.CENTER)
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window?.attributes
            lp?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window?.attributes = lp
            window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.gravity = Gravity.CENTER
        window?.attributes = lp
    }

    /**
     * Every dismissal also runs notifyDismissed. Because that method clears the listener after
     * firing, later calls from the jump paths do nothing.
     */
    override fun dismiss() {
        super.dismiss()
        notifyDismissed()
    }

    /**
     * Views are looked up by resource name through ResourceUtil, with the R ids passed as the
     * second lookup value.
     */
    private fun bindViews(unionAnnouncements: UnionAnnouncements) {
        ScreenUtil.refresh(context.resources)
        setContentView(
            ResourceUtil.getLayoutId(
                context, "gcjoint_sdk_dialog_full_screen_announcement",
                R.layout.gcjoint_sdk_dialog_full_screen_announcement
            )
        )
        announcementImage =
            findViewById(
                ResourceUtil.getIdId(
                    context,
                    "iv_dialog_announcement",
                    R.id.iv_dialog_announcement
                )
            )
        val closeIcon =
            findViewById<ImageView>(ResourceUtil.getIdId(context, "iv_dialog_close", R.id.iv_dialog_close))
        showTodayCheckBox =
            findViewById(
                ResourceUtil.getIdId(
                    context,
                    "full_screen_show",
                    R.id.full_screen_show
                )
            )
        // A shieldLogic of 1 shows the "hide today" text. A value above 1 uses the plural string
        // with that count, so 3 picks the quantity-3 form and formats 3 into it. Zero or a
        // negative value leaves the box INVISIBLE, and fitImageSize then reserves no extra height.
        when {
            mUnionAnnouncement.shieldLogic == 1 -> {
                showTodayCheckBox?.visibility = View.VISIBLE
                showTodayCheckBox?.text = context.resources.getText(
                    ResourceUtil.getStringId(
                        context,
                        "game_sdk_honor_sdk_activity_hide_today",
                        R.string.game_sdk_honor_sdk_activity_hide_today
                    )
                )
            }
            mUnionAnnouncement.shieldLogic > 1 -> {
                showTodayCheckBox?.visibility = View.VISIBLE
                showTodayCheckBox?.text = context.resources
                    .getQuantityString(
                        ResourceUtil.getPluralsId(
                            context,
                            "game_sdk_honor_sdk_activity_hide_someday",
                            R.plurals.game_sdk_honor_sdk_activity_hide_someday
                        ),
                        mUnionAnnouncement.shieldLogic, mUnionAnnouncement.shieldLogic
                    )
            }
            else -> {
                showTodayCheckBox?.visibility = View.INVISIBLE
            }
        }
        // The initial state is set before the listener is attached, so restoring a checked box
        // does not report a click.
        showTodayCheckBox?.isChecked = mUnionAnnouncement.isCheck
        // Only checking the box reports click "3". Unchecking just updates isCheck, which
        // reportShield reads later.
        showTodayCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                session.reporter
                    .reportClick("3", mUnionAnnouncement.id.toString(), "1")
            }
            mUnionAnnouncement.isCheck = isChecked
        }
        // reportShield reads isCheck before the box is unchecked. The listener then writes false
        // back into the announcement object.
        closeIcon.setOnClickListener {
            reportShield()
            dismiss()
            showTodayCheckBox?.isChecked = false
            reportDismiss()
        }
        announcementImage?.setOnClickListener {
            // A null linkURL only logs a message, and no click "4" is reported.
            unionAnnouncements.linkURL?.apply {
                // URLs that fail isWebUrl go to handleLink together with the announcement's
                // jumpType.
                if (UrlValidator.isWebUrl(this)) {
                    // Only host type 1 hands off to WebViewActivity.launchWebView and closes this dialog.
                    // Every other host type, including null, keeps the dialog open behind the
                    // page.
                    val dialogHostType = dialogTask?.hostType
                    SDKLog.d("AFD", "setOnClickListener startAct dialogHostType -> $dialogHostType")
                    if (dialogHostType == 1) {
                        WebViewActivity.launchWebView(
                            3, this,
                            unionAnnouncements.subTitle,
                            authSession = session,
                            dismissListener = dismissCallback,
                            isLastDialog = sdkManaged,
                            dialogHostType = 1
                        )
                        // Set before dismiss() so that notifyDismissed skips the callback. The
                        // callback was handed to WebViewActivity.launchWebView as its listener, so it is
                        // not fired from here.
                        openedWebPage = true
                        session.dialogController.setActive(false)
                        dismiss()
                    } else {
                        // 加载网页
                        WebViewActivity.launchDialogWebView(
                            3,
                            this,
                            unionAnnouncements.subTitle,
                            session,
                            0
                        )
                    }
                } else {
                    handleLink(this, unionAnnouncements.jumpType)
                }
                // Reported for every non-null link, whichever route it took.
                session.reporter.reportClick("4", mUnionAnnouncement.id.toString(), "1")
            } ?: SDKLog.d("AFD", "onClick  linkURL is empty")
        }
        // Exposure is reported when the views are bound during construction, not when show() is
        // called.
        session.reporter.reportExposure(mUnionAnnouncement.id.toString(), "1")
    }

    /**
     * Reports click "2" for the back and close-icon dismissals.
     */
    private fun reportDismiss() {
        session.reporter
              .reportClick("2", mUnionAnnouncement.id.toString(), "1")
    }

    /**
     * When a one-step jump is allowed, the dialog is dismissed and the built URL is started
     * through ActivityManagerEx. A start failure is only logged, and jump result 0 is still
     * reported. Otherwise the link goes through openUrl, the listener is notified and result 1 is
     * reported.
     */
    private fun openDeepLink(linkUrl: String, openType: Int) {
        val allow = jumpHelper.canJumpOneStep(openType)
        val jumpDeepLinkMethod = "12"
        val jumpDeeplinkFuncId = "02"

        if (allow) {
            dismiss()
            Intent(Intent.ACTION_VIEW).apply {
                // The jump URL combines the link, the game's package name and the codes "12" and
                // "02", the same codes openUrl passes.
                data =
                    Uri.parse(
                        jumpHelper.buildJumpUrl(
                            linkUrl, session.gamePackageName(),
                            jumpDeepLinkMethod,
                            jumpDeeplinkFuncId
                        )
                    )
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }.runCatching {
                ActivityManagerEx.startActivityOneStep(AppContext.context, this, 102)
            }.onFailure {
                SDKLog.e("AFD", "error:${it.message}")
            }
            session.reporter.reportJumpResult(0, 7)
        } else {
            dismissFromUserClickToJumpToOtherApp()
            openUrl(linkUrl)
            notifyDismissed()
            session.reporter.reportJumpResult(1, 7)
        }
    }

    /**
     * Uses the same "12" and "02" codes as the deep-link jump in openDeepLink.
     */
    private fun openUrl(linkUrl: String) {
        jumpHelper.openLink(
            linkUrl, session, "12", "02"
        )
    }

    /**
     * 处理链接
     */
    private fun handleLink(linkUrl: String, openType: Int) {
        when {
            // Content links use a deep link when supported. Otherwise the redirect prompt is shown,
            // and this dialog stays open until its positive button is pressed.
            linkUrl.contains("gamecenter://contents") -> {
                if (FormatUtil.canOpenDirectly()) {
                    openDeepLink(linkUrl, openType)
                } else {
                    session.dialogs.showRedirect(
                        object : DialogCallback {
                            override fun onDismiss() {
                                reportDialogEvent(session.reporter, "32", "4")
                            }

                            override fun onCancel() {
                                reportDialogEvent(session.reporter, "32", "3")
                            }

                            override fun onConfirm(
                                dialog: UnionCommonDialog
                            ) {
                                // Closes the prompt and then this one before opening the game
                                // center's page.
                                dialog.dismiss()
                                dismissFromUserClickToJumpToOtherApp()
                                session.launchGameCenter()
                                notifyDismissed()
                                reportDialogEvent(
                                    session.reporter, "32",
                                    "1"
                                )
                            }
                        }
                    ) { }
                    reportDialogExposure(session.reporter, "32")
                }
            }
            else -> {
                // Links without the contents prefix skip the prompt: the dialog closes, the
                // listener is notified and the link is opened through LinkJumper.
                dismissFromUserClickToJumpToOtherApp()
                notifyDismissed()
                openUrl(linkUrl)
            }
        }
    }

    /**
     * The listener is cleared after firing, so at most one dismiss notification is sent however
     * many close paths run.
     */
    private fun notifyDismissed() {
        if (sdkManaged && !openedWebPage) {
            SDKLog.i("sdkInit", "AFD dismiss ")
            dismissCallback?.onDismiss()
            dismissCallback = null
        }
    }

    /**
     * Starts from the screen size minus 48dp of width and 72dp of height, plus another 40dp of
     * height when the checkbox is visible. If the full dp box fits, it is used as is. Otherwise
     * the image is scaled to the limiting side while keeping the box's ratio. For example, at
     * density 1 with a 300x400 portrait screen and a visible box, the available area is 252x288.
     * The box ratio 280/375≈0.747 is below 252/288=0.875, so the height becomes 288 and the width
     * 288/375*280≈215.
     */
    private fun fitImageSize(maxImageWidth: Int, maxImageHeight: Int) {
        val availableWidth = screenWidth - DimensionUtil.dp2px(48)
        var availableHeight = screenHeight - DimensionUtil.dp2px(72)
        if (showTodayCheckBox != null && showTodayCheckBox?.visibility == View.VISIBLE) {
            availableHeight -= DimensionUtil.dp2px(40)
        }
        val imageWidth: Int
        val imageHeight: Int
        if (availableWidth >= DimensionUtil.dp2px(maxImageWidth) && availableHeight >= DimensionUtil.dp2px(
                maxImageHeight
            )
        ) {
            imageWidth = DimensionUtil.dp2px(maxImageWidth)
            imageHeight = DimensionUtil.dp2px(maxImageHeight)
        } else {
            val maxRatio = maxImageWidth.toFloat() / maxImageHeight
            val availableRatio = availableWidth.toFloat() / availableHeight
            when {
                maxRatio > availableRatio -> {
                    imageWidth = availableWidth
                    imageHeight = (imageWidth.toFloat() / maxImageWidth * maxImageHeight).toInt()
                }
                maxRatio < availableRatio -> {
                    imageHeight = availableHeight
                    imageWidth = (imageHeight.toFloat() / maxImageHeight * maxImageWidth).toInt()
                }
                else -> {
                    // When the ratios are exactly equal, each side takes MathUtil.atMost of its
                    // full dp size and the space available for it.
                    imageWidth = MathUtil.atMost(
                        DimensionUtil.dp2px(maxImageWidth),
                        availableWidth
                    )
                    imageHeight = MathUtil.atMost(
                        DimensionUtil.dp2px(maxImageHeight),
                        availableHeight
                    )
                }
            }
        }
        // The horizontal image is used in landscape and the normal image in portrait. It is
        // reloaded on every resize, with the default image shown as placeholder and on error.
        val imageURL = if (isLandscape()) {
            mUnionAnnouncement.horizonImageURL
        } else {
            mUnionAnnouncement.imageURL
        }
        val layoutParams = announcementImage?.layoutParams
        layoutParams?.width = imageWidth
        layoutParams?.height = imageHeight
        announcementImage?.layoutParams = layoutParams
        announcementImage?.let {
            PicassoLoader.with(it.context).load(it.context, imageURL)
                .placeholder(ImageOptions.defaultImage())
                .error(ImageOptions.defaultImage())
                .into(it)
        }
    }

    /**
     * Passes 0 to DialogFactory. create() throws on the not-null assertion if the factory's
     * context is null.
     */
    class Builder(
        session: AuthSession,
        private var sdkManaged: Boolean,
        private val mUnionAnnouncement: UnionAnnouncements,
        private val dismissCallback: DismissListener?
    ) : DialogFactory<FullScreenAnnouncementDialog>(session, 0) {
        override fun create(): FullScreenAnnouncementDialog {
            return FullScreenAnnouncementDialog(
                context!!,
                session,
                sdkManaged,
                mUnionAnnouncement,
                dismissCallback
            )
        }
    }
}
