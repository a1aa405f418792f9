/*
 * Shows a real-name notification dialog whose layout depends on the screen. Landscape screens and
 * tablets get a centered layout, and other screens get a layout anchored to the bottom. onCreate
 * styles the window and then calls initView, which inflates the layout, finds the views, wires the
 * two buttons and fills them through bindConfig; adjustImageHeight then sizes the picture, and a
 * show event is reported. The confirmed flag links the button handlers to dismiss, so that the
 * listener hears about a plain dismissal only when no button caused it. A screen size change
 * repeats the inflate, bind and resize steps.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import listener.DialogListener
import auth.AuthSession
import common.DimensionUtil
import common.ImageOptions

class RealNameNotificationDialog(
    context: Context,
    private var session: AuthSession,
    private val confirmListener: DialogListener,
) : BaseDialog(context) {
    private var contentScrollView: MaxHeightScrollView? = null
    private var subContentView: TextView? = null
    /**
     * Set by initView and read afterwards by adjustImageHeight, by the scroll view's maximum
     * height and by bindConfig's choice of image URL.
     */
    private var isCenterLayout: Boolean = false
    private var confirmed = false
    /**
     * Stays empty unless bindConfig receives a config that has an activity code; it is sent with
     * every click and show report.
     */
    private var activityCode: String = ""
    /**
     * Backing value for horizontalWidth, 484 unless a caller sets another.
     */
    private var width = 484
    private var activityPicView: ImageView? = null
    private var closeButton: Button? = null
    private var backButton: TextView? = null
    private val TAG = "RealNameNotificationDialog"

    /**
     * Only the bottom layout is resized: the image is as wide as screenWidth minus 72dp and a
     * quarter of that tall, so a screenWidth of 1080 px with 72dp at 216 px gives 864 / 4 = 216
     * px.
     */
    private fun adjustImageHeight() {
        if (!isCenterLayout) {
            // A zero or unknown width would produce a zero or negative height, so the XML height
            // is kept instead.
            if (screenWidth <= 0) {
                return
            }

            val left = DimensionUtil.dp2px(72)
            val imageWidth = screenWidth - left
            val imageHeight = imageWidth / 4
            // Reassigning the mutated params makes the view lay out again; if the view or its
            // params are null, nothing changes.
            activityPicView?.layoutParams = activityPicView?.layoutParams?.apply {
                height = imageHeight
            }
        }
    }

    private fun initView() {
        if (window?.windowManager != null) {
            if (isLandscape() || DeviceUtil.isPad()) {
                isCenterLayout = true
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_realname_notification_center",
                        R.layout.gcjoint_sdk_dialog_realname_notification_center,
                    ),
                )
                SDKLog.i(TAG, "center")
                window?.setGravity(Gravity.CENTER)
            } else {
                isCenterLayout = false
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_realname_notification",
                        R.layout.gcjoint_sdk_dialog_realname_notification,
                    ),
                )
                SDKLog.i(TAG, "bottom")
                window?.setGravity(Gravity.BOTTOM)
            }
        }

        closeButton = findViewById(
            ResourceUtil.getIdId(
                context,
                "btn_close",
                R.id.btn_close,
            ),
        )

        backButton = findViewById(
            ResourceUtil.getIdId(
                context,
                "btn_back_real_name",
                R.id.btn_back_real_name,
            ),
        )
        contentScrollView = findViewById(
            ResourceUtil.getIdId(
                context,
                "content_scroll_layout",
                R.id.content_scroll_layout,
            ),
        )
        // The maximum scroll height differs between the centered and bottom layouts, so the flag
        // chosen above is passed along.
        contentScrollView?.updateMaxHeight(isCenterLayout, 120)

        subContentView = findViewById(
            ResourceUtil.getIdId(
                context,
                "notification_sub_content_tv",
                R.id.notification_sub_content_tv,
            ),
        )
        activityPicView = findViewById(
            ResourceUtil.getIdId(
                context,
                "iv_activity_pic",
                R.id.iv_activity_pic,
            ),
        )

        // Reports click "1" and marks confirmed, so that any dismiss() reached from
        // dismissImmediately skips its own onDismiss; the listener then receives cancel instead.
        closeButton?.setOnClickListener { view ->
            session.reporter.reportClick(
                "1",
                activityCode,
            )
            confirmed = true
            dismissImmediately()
            confirmListener.cancel()
        }
        backButton?.setOnClickListener { view ->
            session.reporter.reportClick(
                "2",
                activityCode,
            )
            // Because confirmed is set before dismiss(), the override skips its notice, and the
            // explicit onDismiss below fires exactly once.
            confirmed = true
            dismiss()
            confirmListener.onDismiss()
        }

        // Must run after the views are found and isCenterLayout is set, because it writes into
        // those views and picks the image by layout.
        bindConfig()
    }

    /**
     * Covers dismissals that come from neither button: the listener still learns that the dialog
     * went away.
     */
    override fun dismiss() {
        super.dismiss()
        if (!confirmed) {
            confirmListener.onDismiss()
        }
    }

    override var horizontalWidth: Int
        get() = width
        set(width) {
            this.width = width
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_transparent",
                    R.color.game_sdk_transparent,
                ),
            ),
        )
        // The window is full width and only as tall as its content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Neither an outside touch nor the back key closes the dialog, so the buttons or calling
        // code must close it.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        initView()
        // Runs after initView because it needs activityPicView and the isCenterLayout value chosen
        // there.
        adjustImageHeight()

        // A non-empty code means bindConfig found an activity, so the show is reported as "1";
        // otherwise it is reported as "2" with an empty code.
        if (activityCode.isNotEmpty()) {
            session.reporter.reportShow(
                "1",
                activityCode,
            )
        } else {
            session.reporter.reportShow(
                "2",
                activityCode,
            )
        }
    }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        // ScreenUtil is refreshed first, so the layout chosen again and the image height use the
        // new size; bindConfig also runs again, which repeats its config request and its E25
        // report.
        ScreenUtil.refresh(context.resources)
        initView()
        adjustImageHeight()
    }

    /**
     * Copies the activity code (empty if the config leaves it null) and, only when content exists,
     * shows the tips text, loads the image and reports E25.
     */
    private fun bindConfig() {
        val config = requestConfig()
        if (config != null) {
            activityCode = config.activityCode ?: ""
        }
        val content = config?.configContent
        if (content != null) {
            subContentView?.run {
                visibility = View.VISIBLE
                text = content.cancelRealauthTips
            }
            activityPicView?.run {
                visibility = View.VISIBLE
                // The centered layout uses the horizontal image, and the bottom layout uses the
                // regular image URL.
                val imgUrl = if (isCenterLayout) {
                    content.horizonImageURL
                } else {
                    content.imageUrl
                }
                // The default image is shown while loading and also if loading fails.
                PicassoLoader
                    .with(context)
                    .load(this@RealNameNotificationDialog.context, imgUrl)
                    .placeholder(ImageOptions.defaultImage())
                    .error(ImageOptions.defaultImage())
                    .into(this)
            }
            LoginReporter().report(context, session, "E25")
        }
    }

    /**
     * Returns only what the repository delivers through onConfigReady before requestConfig returns. A
     * result delivered later or an error leaves this null.
     */
    private fun requestConfig(): LoginRealNameActivityConfig? {
        // Captured by the callback, so only a value written during the synchronous part of the
        // request is returned.
        var config: LoginRealNameActivityConfig? = null

        session.configRepository
            .requestConfig(
                object : ConfigCallback {
                    override fun onConfigReady(response: LoginRealNameActivityConfig?) {
                        if (response != null) {
                            config = response
                        }
                    }

                    override fun onError(error: Throwable?) {
                    }
                },
            )
        return config
    }

    /**
     * 管理工厂。
     */
    class RealNameNotificationDialogFactory(
        session: AuthSession,
        private val confirmListener: DialogListener,
    ) : DialogFactory<RealNameNotificationDialog>(session, 0) {
        /**
         * The factory's context is asserted non-null, so calling create() before the factory has a
         * context throws NullPointerException.
         */
        override fun create(): RealNameNotificationDialog =
            RealNameNotificationDialog(
                context!!,
                session,
                confirmListener,
            )
    }
}
