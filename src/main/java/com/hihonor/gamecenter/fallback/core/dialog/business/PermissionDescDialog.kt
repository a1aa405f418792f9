/*
 * Shows a permission-description dialog whose body is an HTML string resource, formatted with "6"
 * before parsing. It uses a centered landscape layout in landscape or on a pad and a
 * bottom-anchored portrait layout otherwise. initView binds the views, attaches a
 * PermissionDescLayoutListener to the title, and adds scroll listeners that toggle the gradient
 * view. initView runs from init and again on each screen-size change, which rebuilds the content.
 * The title listener updates titleLineCount through the internal accessors and calls
 * refreshScrollMaxHeight, which picks the scroll cap from orientation, device type and line count.
 * The button records the grant for session.uid and dismisses.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import common.DimensionUtil
import auth.AuthSession

@SuppressLint("UseCompatLoadingForDrawables")
class PermissionDescDialog(
    private val session: AuthSession,
    context: Context,
) : BaseDialog(context) {

    /** Updates the maximum height of the scroll view. */
    private fun setScrollViewMaxHeight(deltaHeight: Float = 0f) {
        val isTablet = DeviceUtil.isPad()
        val isLandscape = isLandscape()
        // first means the layout caps height (landscape or tablet). second means a phone whose
        // titleLineCount is 2 or more. Portrait phones never cap height.
        when (
            Pair(
                first = isLandscape || isTablet,
                second = !isTablet && titleLineCount >= 2
            )
        ) {
            // With first false the layout is uncapped, so titleLineCount does not matter and both
            // cases pass the base height with limit false.
            Pair(first = false, second = false),
            Pair(first = false, second = true) -> {
                scrollView?.updateMaxHeight(
                    limit = false,
                    dp = baseMaxHeight
                )
            }

            // Only a landscape phone with a title of two or more lines lands here. Example:
            // deltaHeight 200f gives pxToDp(100f) added to 44; a delta of zero or less adds
            // nothing.
            Pair(first = true, second = true) -> {
                val height = if (deltaHeight > 0f) DimensionUtil.pxToDp(deltaHeight / 2f) else 0
                scrollView?.updateMaxHeight(
                    limit = true,
                    dp = baseMaxHeight + height
                )
            }

            // Every tablet lands here, because second is false whenever isTablet is true.
            Pair(first = true, second = false) -> {
                scrollView?.updateMaxHeight(
                    limit = true,
                    dp = baseMaxHeight
                )
            }
        }
    }

    /** Shows or hides the button gradient view. */
    private fun updateGradationView(hasScrollableContent: Boolean) {
        if (hasScrollableContent) {
            gradationView?.let { it.visibility = View.VISIBLE }
        } else {
            // INVISIBLE rather than GONE, so the gradient keeps its layout space and the buttons
            // do not shift.
            gradationView?.let { it.visibility = View.INVISIBLE }
        }
    }

    /**
     * Base scroll cap in dp, used by every branch of setScrollViewMaxHeight.
     */
    private var baseMaxHeight = 44
    /**
     * Starts at 1 and changes only through setTitleLineCount; read when setScrollViewMaxHeight
     * picks its case.
     */
    private var titleLineCount = 1
    private var landscapeLayout = false
    private var scrollView: MaxHeightScrollView? = null
    private var gradationView: View? = null
    /**
     * Must stay below the property initializers: Kotlin runs them in source order, so moving this
     * up would let the null initializers overwrite what initView assigns.
     */
    init {
        initView()
    }

    private fun initView() {
        window?.setBackgroundDrawable(
            context.getDrawable(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_transparent",
                    R.color.game_sdk_transparent,
                ),
            ),
        )
        // The layout is chosen each time initView runs, so a rotation that reruns it can switch
        // between the landscape and portrait layouts.
        window?.takeIf { it.windowManager != null }?.let {
            if (isLandscape() || DeviceUtil.isPad()) {
                landscapeLayout = true
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_permission_desc_land",
                        R.layout.gcjoint_sdk_dialog_permission_desc_land,
                    ),
                )
                it.setGravity(Gravity.CENTER)
            } else {
                landscapeLayout = false
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_permission_desc_port",
                        R.layout.gcjoint_sdk_dialog_permission_desc_port,
                    ),
                )
                it.setGravity(Gravity.BOTTOM)
            }
        }
        setCancelable(false)
        // These lookups search whichever layout was just set, so both layouts must define every
        // one of these ids.
        val desc = findViewById<TextView>(ResourceUtil.getIdId(context, "desc_title", R.id.desc_title))
        val content = findViewById<TextView>(ResourceUtil.getIdId(context, "tv_permission_desc", R.id.tv_permission_desc))
        val btn = findViewById<View>(ResourceUtil.getIdId(context, "btn_got_it", R.id.btn_got_it))
        scrollView =
            findViewById<MaxHeightScrollView>(ResourceUtil.getIdId(context, "scroll_view", R.id.scroll_view))
        gradationView = findViewById<View>(ResourceUtil.getIdId(context, "ll_button_gradient", R.id.ll_button_gradient))
        val descText =
            context.resources.getString(
                ResourceUtil.getStringId(
                    context,
                    "game_sdk_china_ams_permission_dialog_content",
                    R.string.game_sdk_china_ams_permission_dialog_content,
                ),
            )
        // Android N (API 24) and later take an explicit mode; older versions use the
        // single-argument fromHtml.
        val descHtml = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(String.format(descText, "6"), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(String.format(descText, "6"))
        }
        content.text = descHtml
        content.visibility = View.VISIBLE
        // The listener gets this dialog so it can read and set titleLineCount and call
        // refreshScrollMaxHeight. Each initView() run adds one listener to the new title view.
        desc.viewTreeObserver.addOnGlobalLayoutListener(PermissionDescLayoutListener(desc, this@PermissionDescDialog))
        btn.setOnClickListener { onConfirmClick(it) }
        scrollView?.run {
            setMeasureMaxHeight(true)
            setOnScrollListener(object : MaxHeightScrollView.ScrollListener {
                // Any scroll shows the gradient, reaching the scroll end hides it, and a change in
                // scrollability sets it to match.
                override fun onScrolled(scrollY: Int) {
                    updateGradationView(true)
                }

                override fun onScrollEnd() {
                    updateGradationView(false)
                }

                override fun onScrollableChanged(isScrollable: Boolean) {
                    updateGradationView(isScrollable)
                }
            })
        }
    }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        // Rebuilds the content for the new orientation, then applies the cap again with a delta of
        // 0.
        this.initView()
        setScrollViewMaxHeight()
    }

    override fun show() {
        super.show()
        // The cap is applied after showing with no delta; a larger cap comes only from
        // refreshScrollMaxHeight.
        setScrollViewMaxHeight()
    }

    // Accessors used by the title's layout listener.
    internal fun getTitleLineCount(): Int = titleLineCount

    /**
     * Only stores the value; the cap changes only when refreshScrollMaxHeight runs next.
     */
    internal fun setTitleLineCount(lineCount: Int) {
        titleLineCount = lineCount
    }

    /**
     * The pixel delta is halved and added only in the landscape case with a title of two or more
     * lines; every other case ignores it.
     */
    internal fun refreshScrollMaxHeight(deltaHeightPx: Float) {
        setScrollViewMaxHeight(deltaHeightPx)
    }

    private fun onConfirmClick(v: View) {
        // The grant is stored before dismissing, with no check of any earlier state.
        session.store.grantPermission(session.uid)
        dismiss()
    }

    class PermissionDescDialogFactory(session: AuthSession) : DialogFactory<PermissionDescDialog>(session) {
        /**
         * context!! throws if the factory has no context when create() is called.
         */
        override fun create(): PermissionDescDialog = PermissionDescDialog(session, context!!)
    }
}
