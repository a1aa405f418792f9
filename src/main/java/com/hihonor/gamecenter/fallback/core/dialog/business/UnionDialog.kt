/*
 * Shows the account welcome banner as a dialog pinned to the top of the screen, with an avatar, a
 * toast line, the nickname and a change-account button. The window is set up in the constructor,
 * and `bindViews` caches the child views and registers a global-layout listener on the content
 * view. `bindContent` and `showToast` fill in the views. After `collapseAfterToast` waits two
 * seconds, the tip layout animates down to the width that `calculateWidth` returns, and the
 * nickname and button fade in. In landscape, `LayoutListener` and `expandState` re-apply that
 * width whenever the content width changes, deferring it while the collapse animation is still
 * running. `dismiss` runs its teardown once and notifies `onDialogDismiss`.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil.getDimenId
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil.getDrawableId
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil.getIdId
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil.getLayoutId
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil.getStringId
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil.getStyleId
import callback.Callback
import union.UnionListener
import anim.SpringInterpolator
import callback.DismissListener
import auth.AuthSession
import common.DimensionUtil
import event.DismissEvent

/**
 * 顶部显示的账号欢迎弹框，支持切换账号。
 */
internal class UnionDialog(
    context: Context,
    private val session: AuthSession,
    private val onDialogShow: Callback<Boolean>,
    private val onDialogDismiss: Callback<DismissEvent>
) : BaseDialog(context) {

    /**
     * Both overrides tell `BaseDialog` that this dialog sizes its own window and supplies its own
     * window animation style, which `onCreate` sets.
     */
    override var useCustomWidth: Boolean = true
    override val useCustomAnimation: Boolean = true
    private var listener: UnionListener? = null
    /**
     * Set on the first `dismiss`. It makes later dismisses no-ops and cancels a pending collapse
     * in `collapseAfterToast`.
     */
    private var dismissed = false
    private var lastToastTime = 0L // 上次弹出toast的时间

    private var avatarView: ImageView? = null
    private var tipLayout: View? = null
    private var toastText: TextView? = null
    private var nicknameLayout: View? = null
    private var nicknameText: TextView? = null
    private var welcomeText: TextView? = null
    private var changeAccountButton: Button? = null
    /**
     * Pixel fallbacks for `calculateWidth` and `positionNicknameAndButton`. They are used only
     * when the matching view is null, not when it is unmeasured (width 0).
     */
    private var defaultIconWidth: Int = 0
    private var defaultButtonWidth: Int = 0
    private var defaultNicknameWidth: Int = 0
    /**
     * Spacing unit in pixels for the width and offset sums: four gaps in the banner width and two
     * before the nickname.
     */
    private var gapSize: Int = 0

    init {
        // Window settings go in before `setContentView`, because `requestFeature` must be called
        // before content is added.
        window?.run {
            // 设置默认y坐标
            attributes.y = if (isLandscape()) 0 else DimensionUtil.getTopOffset(context)
            // 设置背景遮罩透明度为0%
            setDimAmount(0f)

            requestFeature(Window.FEATURE_NO_TITLE) // 取消标题栏
            decorView.setPadding(0, 0, 0, 0) // 去除根布局的默认padding
            setGravity(Gravity.TOP or Gravity.CENTER) // 顶部中间显示
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // With `FLAG_NOT_TOUCH_MODAL`, touches outside the banner reach the windows behind it.
            setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //设置延伸显示区域
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        setContentView(
            getLayoutId(
                context,
                "gcjoint_sdk_union_layout",
                R.layout.gcjoint_sdk_union_layout
            )
        )
        // `bindViews` needs the layout inflated above, since it looks up ids inside it.
        bindViews()
    }

    override fun dismiss() {
        SDKLog.i(TAG, "dismiss is $dismissed")
        // Guards against a second dismiss, for example the change-account click followed by
        // another dismiss path, so the listener removal and `onDialogDismiss` happen only once.
        if (dismissed) {
            return
        }
        removeLayoutListener()
        dismissed = true

        super.dismiss()
        onDialogDismiss.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.attributes?.windowAnimations = getStyleId(
            context,
            "GameSdkDialogAnimation",
            R.style.GameSdkDialogAnimation
        )
    }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        // Posted so that it runs after the next layout pass, when the measured widths reflect the
        // new screen size.
        contentView?.post { calculateWidth() }
        window?.run {
            attributes?.run {
                // Landscape sits at y = 0, and portrait is pushed down by the top offset. This
                // matches the constructor.
                y = if (isLandscape()) 0 else DimensionUtil.getTopOffset(this@UnionDialog.context)
            }
            // Reassigning the attributes hands the changed `y` to the window manager. Editing the
            // object alone does not update the window.
            attributes = attributes
        }
        updateTopMargin()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        SDKLog.i(TAG, "UnionDialog onWindowFocusChanged hasFocus=$hasFocus")
    }

    override fun show() {
        if (isShowing) {
            return
        }
        // The window is non-focusable only while it is added and its decor view is set up, then
        // focusable again.
        window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        DimensionUtil.setupDecorView(window?.decorView)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // A `true` from the show callback means the dialog should not stay, so it is dismissed
        // right after showing.
        val isDismiss = onDialogShow.invoke()
        SDKLog.i(TAG, "UnionDialog show isDismiss=$isDismiss")
        if (isDismiss) {
            dismiss()
        }
    }

    /**
     * Re-fits the tip width when the content width changes in landscape. Portrait, zero width and
     * an unchanged width are ignored. State 0 (collapse not started) does nothing. Expanding sets
     * `pendingExpand` for the animation's end listener, and expanded applies the width now.
     */
    inner class LayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val contentWidth = contentView?.measuredWidth ?: 0
            SDKLog.d(
                TAG, "onGlobalLayout width=$contentWidth lastContentWidth=$lastContentWidth " +
                        "isExpandAnimatorState=$expandState "
            )
            if (isLandscape() && contentWidth > 0 && lastContentWidth != contentWidth) {
                when (expandState) {
                    STATE_EXPANDING -> pendingExpand = true
                    STATE_EXPANDED -> applyContentWidth()
                }
            }
            // Updated on every pass, including portrait ones, so that only the next real change
            // counts.
            lastContentWidth = contentWidth
        }
    }

    /**
     * 处理tipLayout的宽度
     */
    private fun applyContentWidth() {
        // `calculateWidth` may also shrink the nickname and shift the nickname and button as a
        // side effect.
        val tipWidth = calculateWidth()
        tipLayout?.run {
            layoutParams = layoutParams.apply { width = tipWidth.toInt() }
        }
    }

    /**
     * 设置tip的上边距
     */
    private fun updateTopMargin() {
        tipLayout?.run {
            (layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = 0
                if (isLandscape()) {
                    // In landscape the top margin is LANDSCAPE_TOP_MARGIN_DP; otherwise it is 0.
                    topMargin = DimensionUtil.dp2px(LANDSCAPE_TOP_MARGIN_DP)
                }
                layoutParams = this
            }
        }
    }

    private fun bindViews() {
        avatarView = findViewById(getIdId(context, "user_icon", R.id.user_icon))
        tipLayout = findViewById(getIdId(context, "tip_layout", R.id.tip_layout))
        toastText = findViewById(getIdId(context, "toast_text", R.id.toast_text))
        nicknameText = findViewById(getIdId(context, "nickname_tv", R.id.nickname_tv))
        nicknameLayout = findViewById(getIdId(context, "nickname_layout", R.id.nickname_layout))
        changeAccountButton = findViewById(getIdId(context, "change_account", R.id.change_account))
        welcomeText = findViewById(getIdId(context, "tv_welcome", R.id.tv_welcome))
        // The window's content root. Its measured width is the maximum width in `calculateWidth`
        // and the source of layout change events.
        contentView = findViewById(android.R.id.content)
        toastText?.requestFocus()
        updateTopMargin()
        defaultIconWidth = context.resources.getDimensionPixelSize(
            getDimenId(
                context,
                "game_sdk_dp_36",
                R.dimen.game_sdk_dp_36
            )
        )
        defaultButtonWidth = context.resources.getDimensionPixelSize(
            getDimenId(
                context,
                "game_sdk_dp_70",
                R.dimen.game_sdk_dp_70
            )
        )
        defaultNicknameWidth = context.resources.getDimensionPixelSize(
            getDimenId(
                context,
                "game_sdk_dp_150",
                R.dimen.game_sdk_dp_150
            )
        )
        gapSize = context.resources.getDimensionPixelSize(
            getDimenId(
                context,
                "game_sdk_dp_12",
                R.dimen.game_sdk_dp_12
            )
        )
        if (layoutListener == null) {
            layoutListener = LayoutListener()
        }

        // If registration throws, the listener reference is cleared so that `removeLayoutListener`
        // returns early.
        try {
            contentView?.let { view ->
                layoutListener?.let { listener -> view.viewTreeObserver?.addOnGlobalLayoutListener(listener) }
            }
        } catch (e: Exception) {
            layoutListener = null
            SDKLog.e(TAG, "add global layout exception msg ${e.message}")
        }
    }

    /**
     * 0 until the collapse starts, then `STATE_EXPANDING` during the animation and
     * `STATE_EXPANDED` once it ends.
     */
    private var expandState = 0

    // 标记是否待更新内容宽度
    private var pendingExpand = false

    // 记录上次的内容宽度
    private var lastContentWidth = 0

    private fun removeLayoutListener() {
        if (layoutListener == null) {
            return
        }
        try {
            SDKLog.i(TAG, "remove listener")
            contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } catch (e: Exception) {
            SDKLog.e(TAG, "remove listener msg=${e.message}")
        }
    }

    private var contentView: View? = null
    private var layoutListener: LayoutListener? = null

    /**
     * Alpha 0 hides the nickname and button. It also disables the button, whose click handler
     * ignores clicks while alpha equals `ALPHA_INIT_VALUE`.
     */
    fun showToast(tip: String?, iconUrl: String?) {
        lastToastTime = System.currentTimeMillis()
        loadAvatar(iconUrl)
        toastText?.run {
            visibility = View.VISIBLE
            text = tip
        }
        changeAccountButton?.alpha = ALPHA_INIT_VALUE
        nicknameLayout?.alpha = ALPHA_INIT_VALUE
    }

    fun bindContent(
        nickname: String?, iconUrl: String?, listener: UnionListener, dismissListener: DismissListener
    ) {
        this.listener = listener
        loadAvatar(iconUrl)

        // A null nickname is formatted as an empty string. The result is only used to detect
        // right-to-left text, which forces the nickname layout to left-to-right.
        val welcome = String.format(
            context.resources.getString(
                getStringId(
                    context,
                    "game_sdk_union_welcome",
                    R.string.game_sdk_union_welcome
                )
            ), nickname ?: ""
        )
        if (DimensionUtil.containsRtl(welcome)) {
            nicknameLayout?.textDirection = View.TEXT_DIRECTION_LTR
        }

        nicknameText?.run {
            text = DimensionUtil.formatNickname(this@UnionDialog.context, nickname)
            // The nickname's layout listener is the caller of `collapseAfterToast`, per that
            // method's comment.
            viewTreeObserver.addOnGlobalLayoutListener(NicknameLayoutListener(this, this@UnionDialog))
        }

        changeAccountButton?.run {
            setOnClickListener {
                // Clicks are ignored until `fadeInButtons` raises the alpha above 0.
                if (alpha == ALPHA_INIT_VALUE) return@setOnClickListener
                // Order: switch the account, notify the dismiss listener, dismiss, then report the
                // change. The listener is then cleared so that the change is reported only once.
                session.accountHandler.switchAccount()
                dismissListener.onDismiss()
                dismiss()
                this@UnionDialog.listener?.onChangeAccount()
                this@UnionDialog.listener = null
            }
        }
    }


    /**
     * Banner width = icon + 4 gaps + button + nickname, capped at 90% of the content width.
     * Example: icon 108, gap 36, button 210, nickname 450 gives 912. With a content width of 1000
     * the cap is 900, so 912 is not under it. The nickname is shrunk by 12 to 438, and 900 is
     * returned.
     */
    private fun calculateWidth(): Float {
        val maxWidth = contentView?.measuredWidth ?: 0
        val iconMeasuredWidth = avatarView?.measuredWidth ?: defaultIconWidth
        val changeAccountMeasuredWidth = changeAccountButton?.measuredWidth ?: defaultButtonWidth
        val nicknameMeasuredWidth = nicknameLayout?.measuredWidth ?: defaultNicknameWidth
        val realWidth = iconMeasuredWidth + gapSize * 3 + changeAccountMeasuredWidth + nicknameMeasuredWidth + gapSize
        val finalMaxWidth = maxWidth * 0.9f
        SDKLog.i(TAG, "realWidth=$realWidth maxWidth=$finalMaxWidth")
        val finalWidth = if (realWidth < finalMaxWidth) {
            realWidth.toFloat()
        } else {
            val welcomeMeasuredWidth = welcomeText?.measuredWidth ?: 0
            val toastPadding = DimensionUtil.dp2px(4)
            nicknameLayout?.run {
                layoutParams.also { params ->
                    params.width = (measuredWidth - (realWidth - finalMaxWidth)).toInt()
                    layoutParams = params
                }.width.also { nickNameWidth ->
                    if (toastPadding + welcomeMeasuredWidth >= nickNameWidth) {
                        val welcomeParams = welcomeText?.layoutParams as ViewGroup.LayoutParams
                        welcomeParams.width = welcomeMeasuredWidth - 1
                        welcomeText?.layoutParams = welcomeParams
                    }
                }
            }
            finalMaxWidth
        }
        positionNicknameAndButton(maxWidth, finalWidth.toInt())
        return finalWidth
    }

    /**
     * Offsets the nickname and button as if the banner were centred in `maxWidth`. Example: max
     * 1000, final 900, icon 108, gap 36, button 210 gives a half-margin of 50, nickname x = 108 +
     * 50 + 72 = 230 and button x = 1000 − 50 − 36 − 210 = 704.
     */
    private fun positionNicknameAndButton(maxWidth: Int, finalWidth: Int) {
        val widthDiff = maxWidth - finalWidth
        val avatarLeft = avatarView?.measuredWidth ?: defaultIconWidth
        val nickNameLeftX = avatarLeft + widthDiff / 2f + gapSize * 2
        val buttonWidth = changeAccountButton?.measuredWidth ?: defaultButtonWidth
        val changeAccountRightX = maxWidth - widthDiff / 2f - gapSize - buttonWidth
        // In right-to-left layouts the same offsets are negated.
        if (DimensionUtil.isRtl(context)) {
            nicknameLayout?.translationX = -nickNameLeftX
            changeAccountButton?.translationX = -changeAccountRightX
        } else {
            nicknameLayout?.translationX = nickNameLeftX
            changeAccountButton?.translationX = changeAccountRightX
        }
        SDKLog.d(TAG, "nickNameLeftX=$nickNameLeftX changeAccountRightX=$changeAccountRightX")
    }

    private fun animateCollapse(endWidth: Int) {
        val contentWidth = tipLayout?.measuredWidth ?: 0

        // Animates the tip width from its current measured width down to the target with a spring
        // interpolator, while the toast text fades out.
        val widthAnimExit = ValueAnimator.ofInt(contentWidth, endWidth).apply {
            addUpdateListener { animation ->
                tipLayout?.run {
                    layoutParams = layoutParams.apply {
                        width = animation.animatedValue as Int
                    }
                }
            }
            interpolator = SpringInterpolator(400f, 25f)
        }
        val toastTextExitAnim = ObjectAnimator.ofFloat(
            toastText, View.ALPHA, 1f, 0f
        )
        val animSet = AnimatorSet()
        animSet.addListener(object : AnimatorListenerAdapter() {
            // Marks the collapse as finished and applies any width change that `LayoutListener`
            // deferred while the animation ran.
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                expandState = STATE_EXPANDED
                SDKLog.i(TAG, "exit animator is reset ${pendingExpand}")
                if (pendingExpand) {
                    applyContentWidth()
                    pendingExpand = false
                }
            }
        })
        animSet.playTogether(widthAnimExit, toastTextExitAnim)
        animSet.duration = 400L
        animSet.start()
    }

    private fun fadeInButtons() {
        val nickNameFadeIn = ObjectAnimator.ofFloat(
            nicknameLayout, View.ALPHA, 0f, 1f
        )

        val buttonFadeIn = ObjectAnimator.ofFloat(
            changeAccountButton, View.ALPHA, 0f, 1f
        )

        AnimatorSet().apply {
            playTogether(nickNameFadeIn, buttonFadeIn)
            // The fade starts 200 ms after the collapse begins.
            startDelay = 200L
            start()
        }
    }

    /**
     * Called by [NicknameLayoutListener] once the nickname is laid out: after the toast has shown
     * for [TOAST_DURATION] ms, the tip collapses to fit the nickname and the button, which fade in.
     */
    internal fun collapseAfterToast() {
        // Posted on the tip view, so it runs only if that view is still attached. It is skipped if
        // the dialog was dismissed during the 2000 ms wait. The target width is computed at that
        // moment.
        tipLayout?.postDelayed({
            if (!dismissed) {
                expandState = STATE_EXPANDING
                animateCollapse(calculateWidth().toInt())
                fadeInButtons()
            }
        }, TOAST_DURATION)
    }

    private fun loadAvatar(iconUrl: String?) {
        avatarView?.let {
            // The local default icon shows while the image loads and replaces it on failure,
            // including a null URL.
            val avatarDefault = getDrawableId(context, "game_sdk_user_local_icon", R.drawable.game_sdk_user_local_icon)
            PicassoLoader.with(it.context)
                .load(it.context, iconUrl)
                .placeholder(avatarDefault)
                .error(avatarDefault)
                .into(it)
        }
    }

    /**
     * 自定义[DialogFactory]
     */
    class Factory(
        session: AuthSession,
        private val onDialogShow: Callback<Boolean>,
        private val onDialogDismiss: Callback<DismissEvent>,
        initBlock: Callback<DismissEvent>
    ) : DialogFactory<UnionDialog>(session, 0, initBlock) {
        /**
         * `context!!` throws if the factory has no context when `create` is called.
         */
        override fun create(): UnionDialog = UnionDialog(context!!, session, onDialogShow, onDialogDismiss)
    }

    companion object {
        private const val TAG = "UnionDialog"
        private const val LANDSCAPE_TOP_MARGIN_DP = 24f
        /**
         * Hidden-state alpha. It is also the value the button's click gate compares against.
         */
        private const val ALPHA_INIT_VALUE = 0f
        private const val TOAST_DURATION = 2000L
        // layout listener状态
        private const val STATE_EXPANDING = 1
        /**
         * Values of `expandState`. The initial 0 means no collapse has started.
         */
        private const val STATE_EXPANDED = 2
    }
}
