/*
 * Shows one announcement as a dialog with a title, a cover image, a scrolling body, a detail
 * button, a close icon and an optional "hide for N days" checkbox. Landscape or pad devices get a
 * centered layout, and others get a bottom-anchored one. The content is built in init and rebuilt
 * on every screen-size change, while show and size changes also resize the cover and cap the
 * scroll height. Cover and detail clicks go through handleContentClick, which sends web URLs to
 * WebViewActivity and other links to handleLink. Every dismissal path ends in notifyDismissed,
 * which calls the dismiss callback at most once.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import com.hihonor.android.app.ActivityManagerEx
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.bean.UnionAnnouncements
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.report.reportDialogEvent
import com.hihonor.gamecenter.fallback.core.report.reportDialogExposure
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.fallback.core.widgets.RadiusImageView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil

import link.UrlValidator
import shield.ShieldReporter
import listener.DialogCallback
import callback.DismissListener
import common.DimensionUtil
import common.FormatUtil
import auth.AuthSession
import common.ImageOptions

/**
 * closeCallbackEnabled and dismissCallback are only used by notifyDismissed and the host-type-1
 * web view launch; dismissCallback is set to null after its first call.
 */
@SuppressLint("UseCompatLoadingForDrawables")
class AnnouncementDialog(
    context: Context,
    private val session: AuthSession,
    private val closeCallbackEnabled: Boolean,
    private val mUnionAnnouncement: UnionAnnouncements,
    private var dismissCallback: DismissListener?
) : BaseDialog(context) {

    private var coverImage: RadiusImageView? = null
    override var horizontalWidth = 484
    private var scrollView: MaxHeightScrollView? = null
    private var gradationView: View? = null
    private var checkBox: CheckBox? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Set only when a host-type-1 web view has taken over the announcement and received
     * dismissCallback itself, so notifyDismissed must not fire it again.
     */
    private var jumpedToWebView = false
    /**
     * Written by setupContent and read later to pick the cover aspect ratio, the cover URL and the
     * scroll height cap, so it must match the layout that is currently inflated.
     */
    private var isCenterLayout = false
    private val jumpHandler = LinkJumper()

    /**
     * setupContent runs here, before onCreate and show, so coverImage, scrollView and checkBox are
     * already bound when show reads them; touching outside cannot cancel the dialog.
     */
    init {
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_transparent",
                    R.color.game_sdk_transparent
                )
            )
        )
        setCanceledOnTouchOutside(false)
        setupContent(mUnionAnnouncement)
    }

    /**
     * Routing notifyDismissed through dismiss means any handler that calls dismiss() also triggers
     * the callback check.
     */
    override fun dismiss() {
        super.dismiss()
        notifyDismissed()
    }

    /**
     * The shield setting is saved before dismissing, which is the same order onCloseClicked uses.
     */
    override fun onBackPressed() {
        SDKLog.d("AND", "back pressed")
        reportShieldSetting()
        dismiss()
        reportClose()
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let { win ->
            win.windowManager?.let {
                win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val params = win.attributes
                    params.layoutInDisplayCutoutMode = WindowManager.
                        LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    win.attributes = params
                    win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                }
                setWindowConfig(win)
            }
        }
    }

    /**
     * The layout is inflated again here, so the dialog may switch between centered and bottom
     * form; the views are then rebound, the checkbox state comes back from
     * mUnionAnnouncement.isCheck, and setupContent reports a new exposure.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        setupContent(mUnionAnnouncement)
        loadCoverImage()
        updateScrollMaxHeight()
    }

    /**
     * super.show() creates the dialog on its first call, so onCreate has configured the window
     * before loadCoverImage reads its width.
     */
    override fun show() {
        super.show()
        ScreenUtil.refresh(context.resources)
        loadCoverImage()
        updateScrollMaxHeight()
    }

    /**
     * INVISIBLE rather than GONE keeps the gradient's space in the layout, so the scroll area does
     * not shift when it toggles.
     */
    private fun updateGradationView(isShow: Boolean) {
        if (isShow) {
            gradationView?.visibility = View.VISIBLE
        } else {
            gradationView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Click positions reported by this dialog: "1" detail button, "2" close, "3" checkbox checked,
     * "4" cover; the entrance is always "2".
     */
    private fun onCoverClicked(view: View) {
        handleContentClick(mUnionAnnouncement)
        session.reporter.reportClick(
            actId = mUnionAnnouncement.id.toString(),
            clickPosition = "4",
            clickEntrance = "2"
        )
    }

    private fun onDetailClicked(view: View) {
        handleContentClick(mUnionAnnouncement)
        session.reporter.reportClick(
            actId = mUnionAnnouncement.id.toString(),
            clickPosition = "1",
            clickEntrance = "2"
        )
    }

    /**
     * Only checking is reported. The state is stored on the shared bean so it survives
     * re-inflation and can be read by reportShieldSetting.
     */
    private fun onCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            session.reporter.reportClick(
                actId = mUnionAnnouncement.id.toString(),
                clickPosition = "3",
                clickEntrance = "2"
            )
        }

        mUnionAnnouncement.isCheck = isChecked
    }

    /**
     * The global layout listener is removed before dismissing. Unchecking the box afterwards goes
     * through onCheckChanged and resets mUnionAnnouncement.isCheck to false, after the shield has
     * already been saved.
     */
    private fun onCloseClicked(view: View) {
        layoutListener?.let {
            SDKLog.d("AND", "removeOnGlobalLayoutListener -> $it")
            window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }

        reportShieldSetting()
        dismiss()
        checkBox?.isChecked = false
        reportClose()
    }

    /**
     * Nothing is saved unless the box is checked and shieldLogic is positive; the same shieldLogic
     * value also decides the checkbox text in setupContent.
     */
    private fun reportShieldSetting() {
        if (mUnionAnnouncement.isCheck) {
            if (mUnionAnnouncement.shieldLogic > 0) {
                ShieldReporter().saveShield(mUnionAnnouncement.shieldLogic, mUnionAnnouncement.id, session)
            }
        }
    }

    /**
     * The layout is inflated only when the window and its WindowManager are non-null; the later
     * findViewById lookups assume one of the two layouts is in place.
     */
    private fun setupContent(item: UnionAnnouncements) {
        window?.let {
            it.windowManager?.let { windowManager ->
                if (isLandscape() || DeviceUtil.isPad()) {
                    isCenterLayout = true
                    setContentView(
                        ResourceUtil.getLayoutId(
                            context,
                            "gcjoint_sdk_item_announcements_center",
                            R.layout.gcjoint_sdk_item_announcements_center
                        )
                    )
                    window?.setGravity(Gravity.CENTER)
                } else {
                    isCenterLayout = false
                    setContentView(
                        ResourceUtil.getLayoutId(
                            context,
                            "gcjoint_sdk_item_announcements",
                            R.layout.gcjoint_sdk_item_announcements
                        )
                    )
                    window?.setGravity(Gravity.BOTTOM)
                }
            }
        }

        val title = findViewById<TextView>(ResourceUtil.getIdId(context, "tv_title", R.id.tv_title))
        coverImage = findViewById(ResourceUtil.getIdId(context, "iv_cove", R.id.iv_cove))
        val btnNext = findViewById<Button>(
            ResourceUtil.getIdId(context, "btn_participate", R.id.btn_participate)
        )
        val ivClose = findViewById<ImageView>(
            ResourceUtil.getIdId(context, "iv_dialog_close", R.id.iv_dialog_close)
        )
        checkBox = findViewById(ResourceUtil.getIdId(context, "cb_not_show", R.id.cb_not_show))

        // A shieldLogic of 1 uses the single "today" string. A value such as 3 selects the plural
        // form for 3 and formats 3 into it. Zero or negative hides the checkbox.
        if (mUnionAnnouncement.shieldLogic == 1) {
            checkBox?.visibility = View.VISIBLE
            checkBox?.text = context.resources.getText(
                ResourceUtil.getStringId(
                    context,
                    "game_sdk_honor_sdk_activity_hide_today",
                    R.string.game_sdk_honor_sdk_activity_hide_today
                )
            )
        } else if (mUnionAnnouncement.shieldLogic > 1) {
            checkBox?.visibility = View.VISIBLE
            checkBox?.text = context.resources.getQuantityString(
                ResourceUtil.getPluralsId(
                    context,
                    "game_sdk_honor_sdk_activity_hide_someday",
                    R.plurals.game_sdk_honor_sdk_activity_hide_someday
                ),
                mUnionAnnouncement.shieldLogic,
                mUnionAnnouncement.shieldLogic
            )
        } else {
            checkBox?.visibility = View.GONE
        }
        // The stored state is applied before the listener is attached, so restoring a checked box
        // after re-inflation does not report a click.
        checkBox?.isChecked = mUnionAnnouncement.isCheck
        checkBox?.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            this.onCheckChanged(
                buttonView,
                isChecked
            )
        }

        bindScrollView()

        title?.text = item.contentName
        // The previous listener is removed first so that repeated setupContent calls do not stack
        // listeners on the decor view.
        layoutListener?.let { window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        layoutListener = AnnouncementLayoutListener(btnNext, this)
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)

        ivClose?.setOnClickListener { view: View -> this.onCloseClicked(view) }
        btnNext?.setOnClickListener { view: View -> this.onDetailClicked(view) }
        coverImage?.setOnClickListener { view: View -> this.onCoverClicked(view) }

        session.reporter.reportExposure(
            actId = mUnionAnnouncement.id.toString(),
            activityType = "2"
        )
    }


    /**
     * On every global layout, rounds the detail button's GradientDrawable background. Portrait
     * uses the 16dp dimension, and landscape uses half the button height, for example a 120px-high
     * button gets a 60px radius. The is-check means view is non-null inside the branch.
     */
    private class AnnouncementLayoutListener(
        private val view: View?, private val dialog: AnnouncementDialog
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val drawable = view?.background
            if (drawable is GradientDrawable) {
                var radius = dialog.context.resources.getDimension(
                    ResourceUtil.getDimenId(
                        dialog.context,
                        "game_sdk_honor_sdk_dp_16",
                        R.dimen.game_sdk_honor_sdk_dp_16
                    )
                )
                if (dialog.isLandscape()) {
                    radius = view!!.height / 2f
                }
                drawable.cornerRadius = radius
            }
        }
    }

    /**
     * The bottom gradient shows while scrolling and whenever the content becomes scrollable; it
     * hides when scrolling ends or the content fits.
     */
    private fun bindScrollView() {
        scrollView =
            findViewById(ResourceUtil.getIdId(context, "scrollview", R.id.scrollview))
        gradationView = findViewById(ResourceUtil.getIdId(context, "bottom_gradation", R.id.bottom_gradation))
        scrollView?.setOnScrollListener(object : MaxHeightScrollView.ScrollListener {
            override fun onScrolled(scrollY: Int) {
                updateGradationView(true)
            }

            override fun onScrollEnd() {
                updateGradationView(false)
            }

            override fun onScrollableChanged(visible: Boolean) {
                updateGradationView(visible)
            }
        })
    }


    private fun reportClose() {
        session.reporter.reportClick(
            actId = mUnionAnnouncement.id.toString(),
            clickPosition = "2",
            clickEntrance = "2"
        )
    }

    /**
     * A null linkURL only logs an error. Host type 1 opens a full web view, passes it the dismiss
     * callback, deactivates the dialog controller and dismisses this dialog. Any other host type,
     * including null, opens a dialog-style web view and leaves this dialog showing.
     */
    private fun handleContentClick(item: UnionAnnouncements) {
        item.linkURL?.let { linkURL ->
            if (UrlValidator.isWebUrl(linkURL)) {
                val dialogHostType = dialogTask?.hostType
                SDKLog.d("AND", "setOnClickListener startAct dialogHostType -> $dialogHostType")
                when (dialogHostType) {
                    1 -> {
                        WebViewActivity.launchWebView(
                            4,
                            linkURL,
                            item.subTitle,
                            authSession = session,
                            dismissListener = dismissCallback,
                            isLastDialog = closeCallbackEnabled,
                            dialogHostType = 1
                        )
                        // This must be set before dismiss() so that notifyDismissed skips the
                        // callback now owned by the web view.
                        jumpedToWebView = true
                        session.dialogController.setActive(false)
                        dismiss()
                    }

                    else -> {
                        WebViewActivity.launchDialogWebView(
                            4, linkURL, item.subTitle, session, 0
                        )
                    }
                }
            } else {
                handleLink(linkURL, item.jumpType)
            }
        } ?: SDKLog.e("AND", "onClick  linkURL is empty")
    }

    /**
     * When a one-step jump is allowed, this dialog is dismissed first and the URL is rebuilt with
     * the game package name before the start request. Otherwise the link is opened as a deep link.
     * The jump result reports 0 for the one-step path and 1 for the fallback, with 7 in both
     * cases.
     */
    private fun openGameContent(url: String, jumpType: Int) {
        if (jumpHandler.canJumpOneStep(jumpType)) {
            dismiss()
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(
                    jumpHandler.buildJumpUrl(
                        url,
                        session.gamePackageName(),
                        "12",
                        "01"
                    )
                )
                // NEW_TASK is needed because the activity is started from AppContext.context
                // rather than from an Activity.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

            // A failed start is only logged; the one-step result below is still reported.
            try {
                ActivityManagerEx.startActivityOneStep(AppContext.context, intent, 102)
            } catch (th: Throwable) {
                SDKLog.e("AND", "error:" + th.message)
            }

            session.reporter.reportJumpResult(0, 7)
        } else {
            dismissFromUserClickToJumpToOtherApp()
            openDeepLink(url)
            // notifyDismissed clears the callback after its first call, so this explicit call
            // cannot notify twice.
            notifyDismissed()
            session.reporter.reportJumpResult(1, 7)
        }
    }

    private fun openDeepLink(url: String) {
        jumpHandler.openLink(url, session, "12", "01")
    }

    private fun handleLink(url: String, jumpType: Int) {
        if (url.contains("gamecenter://contents")) {
            // 游戏内容跳转
            if (FormatUtil.canOpenDirectly()) {
                openGameContent(url, jumpType)
            } else {
                // Redirect events use type "31": "1" for confirm (which launches the game center),
                // "3" for cancel and "4" for dismiss. The exposure is reported once the dialog has
                // been requested.
                session.dialogs.showRedirect(object : DialogCallback {
                    override fun onConfirm(dialog: UnionCommonDialog) {
                        dialog.dismiss()
                        dismissFromUserClickToJumpToOtherApp()
                        session.launchGameCenter()
                        notifyDismissed()
                        reportDialogEvent(session.reporter, "31", "1")
                    }

                    override fun onCancel() {
                        reportDialogEvent(session.reporter, "31", "3")
                    }

                    override fun onDismiss() {
                        reportDialogEvent(session.reporter, "31", "4")
                    }
                }, { })
                reportDialogExposure(session.reporter, "31")
            }
        } else {
            dismissFromUserClickToJumpToOtherApp()
            notifyDismissed()
            // 非游戏内容跳转
            openDeepLink(url)
        }
    }


    /**
     * Both conditions are required. Host-type-1 web jumps hand the callback to the web view, and
     * nulling it afterwards makes repeated dismiss paths harmless.
     */
    private fun notifyDismissed() {
        if (closeCallbackEnabled && !jumpedToWebView) {
            SDKLog.i("sdkInit", "AnnouncementNormalDialog dismiss ")
            dismissCallback?.onDismiss()
            dismissCallback = null
        }
    }

    /**
     * Cover height is (window width − 48dp) × 9/27 for the centered layout or × 9/21 for the
     * bottom one. For example, with a 1000px width and 48dp = 144px, that gives 856 × 9 / 27 = 285
     * or 856 × 9 / 21 = 366, using integer division. A missing window gives a width of 0.
     */
    private fun loadCoverImage() {
        val dialogWidth = window?.attributes?.width ?: 0
        val coverHeight: Int = if (isCenterLayout) {
            (dialogWidth - DimensionUtil.dp2px(48)) * 9 / 27
        } else {
            (dialogWidth - DimensionUtil.dp2px(48)) * 9 / 21
        }
        // The centered layout takes the horizontal image and the bottom layout takes the regular
        // one; either may be null, in which case the default image is shown.
        val imgUrl: String? = if (isCenterLayout) {
            mUnionAnnouncement.horizonImageURL
        } else {
            mUnionAnnouncement.imageURL
        }

        val layoutParams = coverImage?.layoutParams
        layoutParams?.height = coverHeight
        coverImage?.layoutParams = layoutParams

        coverImage?.let {
            PicassoLoader.with(it.context)
                .load(it.context, imgUrl)
                .placeholder(ImageOptions.defaultImage())
                .error(ImageOptions.defaultImage())
                .into(it)
        }
    }

    /**
     * The base cap is 50 for the centered layout and 54 for the bottom one, plus 36 when the
     * checkbox is visible. That is why setupContent must have set the checkbox visibility before
     * this runs.
     */
    private fun updateScrollMaxHeight() {
        val maxHeight = if (isCenterLayout) 50 else 54
        scrollView?.updateMaxHeight(
            isCenterLayout,
            if (checkBox?.visibility == View.VISIBLE) maxHeight + 36 else maxHeight
        )
    }

    /**
     * Stores the dialog arguments and passes them unchanged to the constructor. create() throws if
     * the factory's context is null, because of context!!.
     */
    class Builder(
        session: AuthSession,
        private val closeCallbackEnabled: Boolean,
        private val mUnionAnnouncement: UnionAnnouncements,
        private val dismissCallback: DismissListener?
    ) : DialogFactory<AnnouncementDialog>(session, 0) {

        override fun create(): AnnouncementDialog {
            return AnnouncementDialog(
                context!!,
                session,
                closeCallbackEnabled,
                mUnionAnnouncement,
                dismissCallback
            )
        }
    }
}
