/*
 * Shows one promotional activity as a dialog built from a UnionActivities record, with a centered
 * layout on landscape screens or pads and a bottom-anchored layout otherwise. bindViews inflates
 * that layout, wires the cover, custom button, cancel icon and hide checkbox, and reports an
 * exposure; show and onScreenSizeChanged then size the cover image and scroll area from the window
 * width. Cover and button clicks go through openLink, which chooses a web view, a one-step
 * external jump, a redirect prompt or the link helper depending on the URL. The flags jumpedToApp
 * and closedByCancel, together with isLast, decide whether listener.onDismiss is called when the
 * dialog closes.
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
import shield.ShieldReporter
import link.UrlValidator
import listener.DialogCallback
import callback.DismissListener
import common.DimensionUtil
import common.FormatUtil
import common.ImageOptions
import auth.AuthSession

/**
 * isLast gates every call to listener.onDismiss, and the checkbox listener writes the user's
 * choice back into the shared activities object, so onDialogClosed reads it from there rather than
 * from the view.
 */
@SuppressLint("ResourceType", "UseCompatLoadingForDrawables")
public class UnionActivityDialog(
    context: Context,
    private val session: AuthSession,
    private var isLast: Boolean,
    private val activities: UnionActivities,
    private val listener: DismissListener
) : BaseDialog(context) {

    /**
     * Nullable view references are filled by bindViews and replaced on every rebind, so they
     * always point into the most recently inflated layout.
     */
    private var coverImage: ImageView? = null
    private var titleView: TextView? = null
    private var subTitleView: TextView? = null
    private var cancelImage: ImageView? = null
    private var customButton: Button? = null
    private var scrollView: MaxHeightScrollView? = null
    private var bottomGradation: View? = null
    private var notShowCheckBox: CheckBox? = null
    /**
     * Set only in the host-type-1 web view branch of openLink; once it is true, neither
     * notifyIfLast nor onDialogClosed calls the listener.
     */
    private var jumpedToApp: Boolean = false // 标记是否已经跳转到app
    /**
     * Chosen in bindViews and read later to pick the cover aspect ratio, the cover image URL and
     * the scroll view's base height.
     */
    private var isCenterLayout: Boolean = false // 是否是居中布局
    private val linkHelper = LinkJumper()
    /**
     * Kept as a field so the same instance can be removed on rebind, on back press and from the
     * cancel icon.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**宽度（dp）*/
    override var horizontalWidth = 484
    /**
     * Set before dismiss() on the back and cancel paths so that dismiss's notifyIfLast stays
     * silent and onDialogClosed does the notifying instead.
     */
    private  var closedByCancel = false// 标记是否通过取消按钮关闭

    init {
        // 设置背景透明
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_transparent",
                    R.color.game_sdk_transparent
                )
            )
        )
        // Outside touches and the framework's own back cancel are turned off; back presses are
        // handled in onBackPressed instead.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Binding runs in the constructor, so the content view and click handlers exist before
        // show() is called.
        bindViews(activities)
    }

    private fun onDialogClosed() {
        // Example: shieldLogic 3 with the box checked calls saveShield(3, id, session); with
        // shieldLogic 0 or the box unchecked nothing is saved.
        val shieldNum= activities.shieldLogic
        if (activities.isCheck && shieldNum > 0 ) {
            ShieldReporter().saveShield(shieldNum, this.activities.id, this.session)
        }
        // Notifies only for the last dialog and only when no web view took over, because that
        // activity was handed the listener itself.
        if (isLast && !jumpedToApp) {
            listener.onDismiss()
        }
    }

    /**
    * 更新 ScrollView 的高度限制
    */
    private fun updateScrollHeight() {
        // 基础高度
        var baseHeightDp = if (isCenterLayout) 50 else 54
        
        // 判断复选框是否显示，如果显示则增加高度
        if (notShowCheckBox != null) {
            // A GONE or INVISIBLE checkbox adds nothing. Example: bottom layout with the checkbox
            // visible gives 54 + 36 = 90, passed on as the base height.
            if (notShowCheckBox?.visibility == View.VISIBLE) {
                baseHeightDp += 36
            }
        }

        scrollView?.updateMaxHeight(isCenterLayout, baseHeightDp)
    }

    /**
     * 更新图片高度
     */
    private fun updateCoverImage() {
        // 获取对话框内容宽度
        val dialogWidth = window?.attributes?.width ?: 0
        // 根据布局设置不同的比例
        val heightValue =  if (isCenterLayout)   (dialogWidth - DimensionUtil.dp2px(48))* 9 / 27
            else  (dialogWidth - DimensionUtil.dp2px(48))* 9 / 21

        // 获取图片地址
        val url = if(isCenterLayout) activities.horizonImageURL else activities.imageURL

        val params =  coverImage?.layoutParams
        params?.height = heightValue
        // The params object is assigned back so the view picks up the new height on its next
        // layout pass.
        coverImage?.layoutParams = params

        coverImage?.let {
            // The same default image is shown while loading and on a load error, so the cover area
            // is never left empty.
            PicassoLoader.with(it.context)
                .load(context, url)
                .placeholder(ImageOptions.defaultImage())
                .error(ImageOptions.defaultImage())
                .into(it)
        }


    }

    /**
     * 更新底部渐变图的显示状态
     * @param show true表示显示，false表示隐藏
     */
    private fun updateGradationView(show: Boolean) {
        // INVISIBLE rather than GONE keeps the gradient's space reserved, so hiding it does not
        // shift the surrounding layout.
        if (show)
            bottomGradation?.visibility = View.VISIBLE
        else
            bottomGradation?.visibility = View.INVISIBLE
    }

    /**
     * Every dismissal, including the ones triggered from the link paths, runs notifyIfLast after
     * the window is gone.
     */
    override fun dismiss() {
        super.dismiss()
        this.notifyIfLast()
    }

    override fun onBackPressed() {
        SDKLog.d("ANCD", "back pressed")
        // 移除布局监听器
        if (window?.decorView != null && layoutListener != null) {
            SDKLog.d("ANCD", "remove layout listener")
            try {
                window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
            } catch (e: Exception) {
                SDKLog.d("ANCD", "exception:${e.message}")
            }
        }

        // 调用弹窗关闭处理: as for the cancel icon, onDialogClosed() then notifies once
        closedByCancel = true
        this.dismiss()
        this.onDialogClosed()
        reportCancel()
    }

    /**
     * Makes the status bar translucent, lets the window extend into display cutouts on Android P
     * and later, and sets a full width before setWindowConfig applies the base dialog's settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val windowManager = window?.windowManager
        windowManager?.let {
            // 设置状态栏透明和弹窗全屏（沉浸式）
            val attributes = window?.attributes
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 适配挖孔屏，适配刘海屏，允许弹窗全屏
                val lp = window?.attributes
                lp?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window?.attributes = lp
                window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            }
            
            attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
            setWindowConfig(window)
            // Attributes are assigned back to the window so the width change takes effect.
            window?.attributes = attributes
        }
    }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        // Rebinding re-inflates the layout so the center/bottom choice follows the new
        // orientation; it also re-registers listeners and reports the exposure again.
        bindViews(activities)
        updateCoverImage()
        updateScrollHeight()
    }

    override fun show() {
        // Sizing runs after super.show(), once onCreate has set the window attributes that
        // updateCoverImage reads.
        super.show()
        ScreenUtil.refresh(context.resources)
        updateCoverImage()
        updateScrollHeight()
    }

    /**
     * Shared by the back press and the cancel icon so both report the same click event.
     */
    private fun reportCancel() {
        session.reporter.reportClick(
            "2",
            activities.id ?: "",
            "1"
        )
    }

    @SuppressLint("ResourceType")
    private fun bindViews(activities: UnionActivities) {
        val windowManager = this.window?.windowManager
        if (windowManager != null) {
            // Landscape or pad uses the centered layout; every other case uses the bottom layout,
            // anchored with gravity.
            if (isLandscape() || DeviceUtil.isPad()) {
                isCenterLayout = true
                val vRoot: View =
                    LayoutInflater.from(context).inflate(
                        ResourceUtil.getLayoutId(
                            context, "gcjoint_sdk_item_coustom_activities_center",
                            R.layout.gcjoint_sdk_item_coustom_activities_center
                        ), null,

                    )

                setContentView(vRoot)
                SDKLog.d("ANCD", "center")
                window?.setGravity(Gravity.CENTER)
            } else { 
                isCenterLayout = false
                val vRoot: View =
                    LayoutInflater.from(context).inflate(
                        ResourceUtil.getLayoutId(
                            context, "gcjoint_sdk_item_coustom_activities",
                            R.layout.gcjoint_sdk_item_coustom_activities
                        ),
                        null
                    )

                setContentView(vRoot)
                SDKLog.d("ANCD", "bottom")
                window?.setGravity(Gravity.BOTTOM)
            }
        }

        titleView =
            findViewById(
                ResourceUtil.getIdId(
                    context, "tv_title", R.id.tv_title
                )
            )
        subTitleView = findViewById(
            ResourceUtil.getIdId(
                context, "tv_sub_title", R.id.tv_sub_title
            )
        )
        // 加载封面图
        coverImage = findViewById<ImageView>(
            ResourceUtil.getIdId(
                context, "iv_cove", R.id.iv_cove
            )
        )
        // 复选框
        notShowCheckBox = findViewById<CheckBox>(
            ResourceUtil.getIdId(
                context, "cb_not_show", R.id.cb_not_show
            )
        )
        // 自定义按钮
        customButton = findViewById<Button>(
            ResourceUtil.getIdId(
                context, "btn_custom", R.id.btn_custom
            )
        )
        // 设置隐藏逻辑
        if (this.activities.shieldLogic == 1) {
            // shieldLogic picks the label: 1 uses the today string, a value above 1 uses the
            // plural with that count (3 fills the string with 3), and anything else hides the box.
            notShowCheckBox?.visibility = View.VISIBLE
            notShowCheckBox?.text =
                context.resources.getText(ResourceUtil.getStringId(context,"game_sdk_honor_sdk_activity_hide_today",
                R.string.game_sdk_honor_sdk_activity_hide_today))

        } else if (this.activities.shieldLogic > 1) {
            notShowCheckBox?.visibility = View.VISIBLE
            notShowCheckBox?.text =
                context.resources.getQuantityString(ResourceUtil.getPluralsId(context, "game_sdk_honor_sdk_activity_hide_someday",
                    R.plurals.game_sdk_honor_sdk_activity_hide_someday),
                    this.activities.shieldLogic, this.activities.shieldLogic)
        } else {
            notShowCheckBox?.visibility = View.GONE
        }
        // The checked state is restored from the data object before the listener is attached, so a
        // rebind keeps the user's choice without reporting a click.
        notShowCheckBox?.isChecked = this.activities.isCheck
        notShowCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            this.activities.isCheck = isChecked
            if (isChecked) {
                session.reporter.reportClick(
                    "9",
                    this.activities.id ?: "",
                    "1"
                )
            }
        }
        titleView?.text = activities.contentName
        subTitleView?.text = activities.subTitle
        cancelImage = findViewById(
            ResourceUtil.getIdId(
                context, "iv_cancel_dialog", R.id.iv_cancel_dialog
            )
        )
        initScrollView()

        customButton?.text = activities.customButtonName
        // The custom button follows customButtonLinkUrl, while the cover follows linkURL; both
        // pass subTitle as the web view title.
        customButton?.setOnClickListener {
            // 自定义按钮点击
            this.openLink(activities.customButtonLinkUrl, activities.jumpType, activities.subTitle)
            session.reporter.reportClick(
                "7",
                this.activities.id ?: "",
                "1"
            )
        }

        // 使用匿名类实现GlobalLayoutListener
        layoutListener?.let { window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        // Any earlier listener was removed just above, so repeated bindViews calls do not stack
        // listeners on the decor view.
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 按钮高度为0时设置默认高度
                if (customButton?.measuredHeight == 0 || customButton?.height == 0) {
                    val layoutParams = customButton?.layoutParams as ViewGroup.LayoutParams
                    layoutParams.height = context.resources.getDimensionPixelSize(
                        ResourceUtil.getDimenId(
                            context, "game_sdk_dialog_btn_height_long_shadow", R.dimen.game_sdk_dialog_btn_height_long_shadow
                        )
                    )
                    customButton?.layoutParams = layoutParams
                }
            }
        }

        // 添加布局监听器
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)

        // The cancel icon follows the same order as back: remove the layout listener, mark
        // closedByCancel, dismiss, then run the close handling.
        cancelImage?.setOnClickListener {
            SDKLog.d("ANCD", "ivCancel")
            // 先移除布局监听器
            if (layoutListener != null) {
                window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
            }
            closedByCancel = true
            this.dismiss()
            this.onDialogClosed()
            // The shield was already saved in onDialogClosed; unchecking afterwards also resets
            // activities.isCheck through the checkbox listener.
            notShowCheckBox?.isChecked = false
            reportCancel()
        }
        // 封面图点击事件
        coverImage?.setOnClickListener {
            this.openLink(activities.linkURL, activities.jumpType, activities.subTitle)
            session.reporter.reportClick(
                "10",
                this.activities.id ?: "",
                "1"
            )
        }

        // Runs on every bind, including rebinds after a screen size change.
        session.reporter.reportExposure(
            this.activities.id ?: "",
            this.activities.contentType?.toString() ?: ""
        )
    }

    /**
     * 初始化ScrollView
     */
    private fun initScrollView() {
        // The scroll view and the gradient are looked up again on each bind because bindViews
        // replaces the content view.
        scrollView = findViewById(ResourceUtil.getIdId(context, "scrollview", R.id.scrollview))
        bottomGradation = findViewById(ResourceUtil.getIdId(context, "bottom_gradation", R.id.bottom_gradation))

        // The gradient shows while scrolling or when content extends past the bottom, and hides
        // once the end is reached.
        scrollView?.setOnScrollListener(object : MaxHeightScrollView.ScrollListener {
            override fun onScrolled(scrollY: Int) {
                // 滚动时显示梯度图
                updateGradationView(true)
            }

            override fun onScrollEnd() {
                // 滚动到底部，隐藏底部梯度图
                updateGradationView(false)
            }

            override fun onScrollableChanged(showBottomGradation: Boolean) {
                // 根据ScrollView底部是否有内容来控制渐变图显示
                updateGradationView(showBottomGradation)
            }
        })
    }

    /**
     * Chooses among a web URL, a game-center content URI and any other link; a null URL only logs
     * an error.
     */
    private fun openLink(linkURL: String?, jumpType: Int, subTitle:String?) {
        //打开网页
        linkURL?.let { url ->
            if (UrlValidator.isWebUrl(url)) {
                // A null host type is not equal to 1, so it takes the dialog web view branch,
                // which leaves this dialog open.
                val dialogHostType = dialogTask?.hostType
                SDKLog.d("ANCD", "setOnClickListener startAct dialogHostType -> $dialogHostType")
                if (dialogHostType == 1){
                    // The web view activity receives the listener and isLast, so jumpedToApp is
                    // set to keep this dialog from notifying as well.
                    WebViewActivity.launchWebView(
                        1,
                        url,
                        subTitle ?: "",
                        authSession = session,
                        dismissListener = listener,
                        isLastDialog = isLast,
                        dialogHostType = 1
                    )
                    // 直接关闭dialog且不再弹出下一个
                    jumpedToApp = true
                    // 释放对话框固定状态(尽可能在关闭对话框前释放)
                    session.dialogController.setActive(false)
                    // The dialog controller is released before dismiss() so it is no longer marked
                    // active when this dialog closes.
                    this.dismiss()
                }
                else WebViewActivity.launchDialogWebView(
                    1, url, subTitle?:"", session, 0
                )
            } else if (url.contains("gamecenter://contents")) {
                // When a direct open is not allowed, the user is asked to confirm the redirect
                // first.
                if (FormatUtil.canOpenDirectly()) {
                    openInExternalView(url, jumpType)
                }else {
                    session.dialogs.showRedirect(
                        object : DialogCallback {
                            // Confirming closes the prompt, releases this dialog for the jump,
                            // removes the session from the session manager and may notify the
                            // listener.
                            override fun onConfirm(dialog: UnionCommonDialog) {
                                dialog.dismiss()
                                dismissFromUserClickToJumpToOtherApp()
                                session.sessionManager.removeSession(session.sessionKey)
                                notifyIfLast()
                                reportDialogEvent(session.reporter, "34", "1")
                            }

                            override fun onCancel() {
                                reportDialogEvent(session.reporter, "34", "3")
                            }

                            override fun onDismiss() {
                                reportDialogEvent(session.reporter, "34", "4")
                            }
                        },
                        { }
                    )
                    reportDialogExposure(session.reporter, "34")
                }
            } else {
                // 跳转到其他应用前，先解除对话框的活动状态
                this@UnionActivityDialog.dismissFromUserClickToJumpToOtherApp()
                this.openUrlWithHelper(url)
                this@UnionActivityDialog.notifyIfLast()
            }
        } ?: run {
            SDKLog.e("ANCD", "onClick  linkURL is empty")
        }
    }

    private fun openInExternalView(linkURL: String, jumpType: Int) {
        // The one-step branch dismisses first, so notifyIfLast runs through dismiss(); the
        // fallback branch calls it explicitly after opening the link.
        if (linkHelper.canJumpOneStep(jumpType)) {
            dismiss()
            val intent = Intent(Intent.ACTION_VIEW)
            // The link is rebuilt with the game's package name and the two fixed codes that
            // openUrlWithHelper also passes.
            val uri: String = linkHelper.buildJumpUrl(
                linkURL, session.gamePackageName(),
                "09",
                "02"
            )
            intent.setData(Uri.parse(uri))
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            runCatching {
                // A failed start is only logged, and jump result 0 is reported in either case.
                ActivityManagerEx.startActivityOneStep(AppContext.context, intent, 102)
            }.onFailure { e ->
                SDKLog.e("ANCD", "error:${e.message}")
            }
            session.reporter.reportJumpResult(0, 6)
        } else {
            this@UnionActivityDialog.dismissFromUserClickToJumpToOtherApp()
            openUrlWithHelper(linkURL)
            this@UnionActivityDialog.notifyIfLast()
            session.reporter.reportJumpResult(1, 6)
        }
    }

    private fun openUrlWithHelper(url: String) {
        linkHelper.openLink(url, this.session, "09", "02")
    }

    /**
     * Stays silent after a cancel or back close, where onDialogClosed notifies instead, and after
     * a web view takeover, where the web view activity was given the listener.
     */
    private fun notifyIfLast() {
        SDKLog.i("ANCD", "is last -> $isLast")
        if (isLast && !closedByCancel && !jumpedToApp) {
            listener.onDismiss()
        }
    }

    /**
     * Builds the dialog through DialogFactory, which supplies the context; create() throws if that
     * context is null.
     */
    public class UnionActivityDialogBuilder(
        session: AuthSession,
        private  val isLast: Boolean,
        private  val activities: UnionActivities,
        private  val listener: DismissListener
    ): DialogFactory<UnionActivityDialog>(session, 0) {

        override fun create(): UnionActivityDialog {
            return UnionActivityDialog(context!!, session, isLast, activities, listener)
        }
    }
}
