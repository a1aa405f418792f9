/*
 * Asks the user to quit or continue logging in, optionally with a cover image and tip text taken
 * from a LoginRealNameActivityConfig requested through the session's config repository. onCreate
 * makes the window transparent and full width, then initView picks a centered layout for landscape
 * or pad and a bottom layout otherwise, binds views and click handlers and applies the config;
 * adjustCoverHeight then sizes the cover. Show and click reports carry the activity code and a
 * flag chosen by whether that code is empty. Quit reports cancel to the listener, while continuing
 * or any dismissal without a button reports proceed, and a screen size change rebuilds the whole
 * view.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.bean.LoginRealNameActivityConfig
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import report.LoginReporter
import callback.DialogListener
import auth.AuthSession
import common.DimensionUtil
import common.ImageOptions

/**
 * Login-confirmation dialog. Reads `LoginRealNameActivityConfig` and shows the configured cover
 * image + tips, and emits exposure / click reports.
 */
class ConfirmLoginDialog(context: Context, session: AuthSession, private val confirmListener: DialogListener) :
    BaseDialog(context) {
    private var session: AuthSession
    private var quitButton: TextView? = null
    private var continueButton: TextView? = null
    private var scrollLayout: MaxHeightScrollView? = null
    private var loginTitleView: TextView? = null
    private var coverImage: ImageView? = null

    private val TAG = "ConfirmationLoginDialog"
    /**
     * True when the centered layout was chosen; it decides the scroll height limit, the cover URL
     * and whether adjustCoverHeight does anything.
     */
    private var centerLayout = false
    /**
     * Stays empty unless bindConfig finds both an image URL and cancel tips; the show and click
     * reports pass "1" when it is non-empty and "2" when it is empty.
     */
    private var activityCode = ""

    override var horizontalWidth = 484
    /**
     * Set by either button before the dialog closes; while it stays false, the dismiss override
     * calls proceed.
     */
    private var confirmed = false


    init {
        this.session = session

    }

    /**
     * Unlike a quit click, a dismissal with no button pressed lets the login go on by calling
     * proceed on the listener.
     */
    override fun dismiss() {
        super.dismiss()
        if (!confirmed) {
            confirmListener.proceed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (window != null) {
            window!!.setBackgroundDrawable(
                getContext().getResources().getDrawable(
                    ResourceUtil.getColorId(
                        getContext(), "game_sdk_transparent", R.color.game_sdk_transparent
                    )
                )
            )
        }
        if (window != null) {
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        initView()
        adjustCoverHeight()


        // initView has already run bindConfig at this point, so activityCode shows whether the
        // config supplied both an image URL and tips.
        if (!activityCode.isEmpty()) {
            session.reporter.reportShow("1", activityCode)
        } else {
            session.reporter.reportShow("2", activityCode)
        }
    }

    /**
     * Refreshes screen metrics and rebuilds from scratch: a new content view, new view lookups and
     * listeners, and another bindConfig, which requests the config again and, when it qualifies,
     * sends the E15 report again.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        initView()
        adjustCoverHeight()
    }

    private fun initView() {
        // Layout and gravity are set only when a window and window manager exist; otherwise
        // centerLayout keeps its earlier value.
        if (window != null && window!!.windowManager != null) {
            if (isLandscape() || DeviceUtil.isPad()) {
                centerLayout = true
                setContentView(
                    ResourceUtil.getLayoutId(
                        context, "gcjoint_sdk_dialog_login_confirm_center",
                        R.layout.gcjoint_sdk_dialog_login_confirm_center
                    )
                )
                SDKLog.i(TAG, "center")
                window?.setGravity(Gravity.CENTER)
            } else {
                centerLayout = false
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_login_confirm",
                        R.layout.gcjoint_sdk_dialog_login_confirm
                    )
                )
                SDKLog.i(TAG, "bottom")
                window?.setGravity(Gravity.BOTTOM)
            }
        }
        quitButton =
            findViewById<TextView?>(ResourceUtil.getIdId(context, "btn_quit_game", R.id.btn_quit_game))
        scrollLayout =
            findViewById<MaxHeightScrollView?>(
                ResourceUtil.getIdId(
                    context,
                    "content_scroll_layout",
                    R.id.content_scroll_layout
                )
            )
        // The scroll view's height limit depends on which layout was chosen.
        scrollLayout?.updateMaxHeight(centerLayout, 120)
        continueButton = findViewById<TextView?>(
            ResourceUtil.getIdId(
                context,
                "btn_continue_login",
                R.id.btn_continue_login
            )
        )
        loginTitleView =
            findViewById<TextView?>(ResourceUtil.getIdId(context, "title_login_tv", R.id.title_login_tv))
        coverImage = findViewById<ImageView?>(
            ResourceUtil.getIdId(
                context,
                "title_cover_iv",
                R.id.title_cover_iv
            )
        )

        if (quitButton != null) {
            quitButton!!.setOnClickListener(View.OnClickListener { view: View? ->
                if (!activityCode.isEmpty()) {
                    session.reporter.reportClick("1", activityCode, "1")
                } else {
                    session.reporter.reportClick("1", activityCode, "2")
                }
                // Marked before closing, so if closing passes through the dismiss override, it
                // does not add a proceed after this cancel.
                confirmed = true
                dismissImmediately()
                confirmListener.cancel()
            })
        }
        if (continueButton != null) {
            continueButton!!.setOnClickListener(View.OnClickListener { view: View? ->
                if (!activityCode.isEmpty()) {
                    session.reporter.reportClick("2", activityCode, "1")
                } else {
                    session.reporter.reportClick("2", activityCode, "2")
                }


                // Set first, so the dismiss call below skips the override's proceed and this
                // handler sends the only proceed.
                confirmed = true
                dismiss()
                confirmListener.proceed()
            })
        }

        //初始化活动内容
        bindConfig()
    }

    /**
     * Only the bottom layout is resized: the cover height is a quarter of screenWidth minus
     * DimensionUtil.dp2px(72), using integer division. For example, with screenWidth 1080 and
     * dp2px returning 216, the width is 864 and the height 216.
     */
    private fun adjustCoverHeight() {
        if (!centerLayout) {
            // An unknown or zero width leaves the layout's own cover height unchanged.
            if (screenWidth <= 0) {
                return
            }
            val maxWidth = screenWidth - DimensionUtil.dp2px(18 * 4)
            val targetHeight = maxWidth / 4
            val layoutParams = coverImage?.getLayoutParams()
            if (layoutParams != null) {
                layoutParams.height = targetHeight
            }
            coverImage?.setLayoutParams(layoutParams)
        }
    }

    /**
     * The cover and title stay as the layout defines them unless the config has content with a
     * non-empty image URL and non-empty cancel tips; only then is activityCode set and the E15
     * report sent.
     */
    private fun bindConfig() {
        val config = fetchConfig()
        if (config != null) {
            val content = config.configContent
            if (content != null) {
                val imageUrl = content.imageUrl
                if (!imageUrl.isNullOrEmpty()) {
                    if (!content.cancelLoginTips.isNullOrEmpty()) {
                        coverImage?.visibility = View.VISIBLE
                        loginTitleView?.visibility = View.VISIBLE
                        loginTitleView?.setText(content.cancelLoginTips)
                        // The centered layout loads horizonImageURL instead of the imageUrl
                        // checked above; the default image is used as placeholder and when the
                        // load fails.
                        val coverUrl = if (centerLayout) content.horizonImageURL else content.imageUrl
                        if (coverImage != null) {
                            PicassoLoader.with(getContext()).load(getContext(), coverUrl)
                                .placeholder(ImageOptions.defaultImage())
                                .error(ImageOptions.defaultImage())
                                .into(coverImage!!)
                        }

                        activityCode = config.activityCode ?: ""
                        LoginReporter().report(context, session, "E15")
                    }
                }
            }
        }
    }

    /**
     * Returns whatever onConfigReady has stored by the time requestConfig returns, so a config
     * delivered later through the callback never reaches bindConfig.
     */
    private fun fetchConfig(): LoginRealNameActivityConfig? {
        var result: LoginRealNameActivityConfig? = null
        session.configRepository.requestConfig(object : ConfigCallback {
            override fun onConfigReady(config: LoginRealNameActivityConfig?) {
                result = config
            }

            // An error is only logged; result stays null unless onConfigReady had already set it,
            // so no cover or tips are shown.
            override fun onError(error: Throwable?) {
                SDKLog.e(TAG, "loadConfig error: " + error?.message)
            }
        })
        return result
    }

    class ConfirmLoginDialogFactory(session: AuthSession, private val confirmListener: DialogListener) :
        DialogFactory<ConfirmLoginDialog?>(session) {
        override fun create(): ConfirmLoginDialog {
            // context must be non-null when create() is called.
            return ConfirmLoginDialog(context!!, session, confirmListener)
        }
    }
}
