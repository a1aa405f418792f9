/*
 * Shows an update prompt for an app described by an AppInfoBtoBean, filling in its name, version,
 * size, description and icon, and passes the user's choice to a DialogClickListener. onCreate
 * builds the content through initView, and a screen size change rebuilds it all. show and
 * onScreenSizeChanged then apply the scroll height limit to the current scroll view. Confirm picks
 * a target with resolveTargetApp and reports 1, 2 or 0 to the listener. The confirmed flag is set
 * before any button-driven dismissal, which stops the dismiss override from also reporting a
 * cancel. Builder lets DialogFactory create the dialog from its own context.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.bean.AppInfoBtoBean
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import listener.DialogClickListener
import callback.Callback
import auth.AuthSession
import common.FormatUtil
import common.ImageOptions
import common.PackageUtil

/**
 * When appInfo is null the text and icon fields are left as the layout defines them, but both
 * buttons are still wired up.
 */
class UpdateDialog(
    context: Context,
    private var appInfo: AppInfoBtoBean?,
    clickListener: DialogClickListener
) :
    BaseDialog(context) {
    private var versionView: TextView? = null
    private var sizeNowView: TextView? = null
    private var descView: TextView? = null
    private var detailsView: TextView? = null
    private var detailsContainer: LinearLayout? = null
    private var cancelView: View? = null
    private var confirmButton: Button? = null
    private var code: String? = null
    private var silent = false

    private var scrollView: MaxHeightScrollView? = null
    /**
     * Passed unchanged in both branches of adjustScrollHeight; only the boolean argument depends
     * on orientation and device type.
     */
    private val maxHeight = 132
    /**
     * Each button path sets this to true before dismissing, so dismiss() skips its own cancel
     * callback. A dismissal from anywhere else leaves it false and reports cancel.
     */
    private var confirmed = false
    private var gradationView: View? = null

    /**
     * initView repeats these two calls, because it runs again on every screen size change.
     */
    init {
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    /**
     * Declared after init but still set from the constructor parameter in declaration order. It is
     * never reassigned in the shown code.
     */
    private var clickListener: DialogClickListener? = clickListener

    /**
     * Landscape or pad passes true and portrait phone passes false, always with the same
     * maxHeight.
     */
    private fun adjustScrollHeight() {
        if (isLandscape() || DeviceUtil.isPad()) {
            scrollView?.updateMaxHeight(true, maxHeight)
        } else {
            scrollView?.updateMaxHeight(false, maxHeight)
        }
    }

    /**
     * Runs from onCreate and again from onScreenSizeChanged. Each run inflates a new layout and
     * replaces the content view, so every view field is looked up again and the click listeners
     * are rebound at the end. The window is centered in landscape or on a pad, and anchored to the
     * bottom otherwise.
     */
    private fun initView() {
        window?.apply {
            if (isLandscape() || DeviceUtil.isPad()) {
                setGravity(Gravity.CENTER)
            } else {
                setGravity(Gravity.BOTTOM)
            }
        }
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val inflater = LayoutInflater.from(context)
        setContentView(
            inflater.inflate(
                ResourceUtil.getLayoutId(
                    context,
                    "gcjoint_sdk_dialog_update",
                    R.layout.gcjoint_sdk_dialog_update
                ), null
            )
        )
        // 获取各个控件对象
        val iconImage: ImageView? = findViewById(
            ResourceUtil.getIdId(
                context,
                "app_icon",
                R.id.app_icon
            )
        )
        val nameView = findViewById<TextView>(
            ResourceUtil.getIdId(
                context,
                "tv_app_name", R.id.tv_app_name
            )
        )

        val titleVersion = findViewById<TextView>(
            ResourceUtil.getIdId(
                context,
                "title_version",
                R.id.title_version
            )
        )
        val titleSize = findViewById<TextView>(
            ResourceUtil.getIdId(
                context,
                "title_size", R.id.title_size
            )
        )
        descView = findViewById(
            ResourceUtil.getIdId(
                context,
                "gcjoint_sdk_tv_update_desc", R.id.gcjoint_sdk_tv_update_desc
            )
        )
        versionView = findViewById(
            ResourceUtil.getIdId(
                context,
                "title_code",
                R.id.title_code
            )
        )
        sizeNowView = findViewById(
            ResourceUtil.getIdId(
                context,
                "title_size_now", R.id.title_size_now
            )
        )
        detailsView = findViewById(
            ResourceUtil.getIdId(
                context,
                "title_details",
                R.id.title_details
            )
        )
        detailsContainer =
            findViewById(ResourceUtil.getIdId(context, "ll", R.id.ll))
        cancelView = findViewById(
            ResourceUtil.getIdId(
                context,
                "cancel",
                R.id.cancel
            )
        )
        confirmButton =
            findViewById(ResourceUtil.getIdId(context, "confirm", R.id.confirm))

        // Must follow setContentView, since it looks up the scroll view in the newly inflated
        // content.
        bindScrollView()

        // 文本赋值
        titleVersion.text = context.getString(
            ResourceUtil.getStringId(
                context,
                "game_sdk_game_version", R.string.game_sdk_game_version
            )
        ) + ":"
        titleSize.text = context.getString(
            ResourceUtil.getStringId(
                context,
                "game_sdk_game_size", R.string.game_sdk_game_size
            )
        ) + ":"

        //设置内容 app_size
        appInfo?.let { info ->
            var name: CharSequence? = null
            var logo: Drawable? = null
            // The installed package is queried only when the name or the icon URL is missing. If
            // the lookup throws, name and logo stay null and the error is only logged.
            if (TextUtils.isEmpty(info.apkName) || TextUtils.isEmpty(info.iconUrl)) {
                // 应用名或图标缺失时，从本地安装包获取
                // 获取本地安装包
                try {
                    val packageInfo = context.packageManager.getPackageInfo(info.packageName, 0)
                    // 获取应用名称
                    name = context.packageManager.getApplicationLabel(packageInfo.applicationInfo)
                    // 获取应用图标
                    logo = context.packageManager.getApplicationIcon(packageInfo.applicationInfo)
                } catch (e: Throwable) {
                    SDKLog.e("AD", "AutomaticDialog init get package exception msg =" + e.message)
                }
            }

            sizeNowView?.text = FormatUtil.formatSize(info.apkSize)
            versionView?.text = info.versionName
            // Falls back to the installed label. If both are missing, the text is set to null.
            nameView.text = if (info.apkName.isNullOrEmpty()) name else info.apkName

            descView?.text = info.updateDescription
            if (info.forceUpdate) {
                // 强制升级时隐藏取消按钮
                cancelView!!.visibility = View.GONE
            } else {
                cancelView!!.visibility = View.VISIBLE
            }
            // The details title, its container and the description are hidden or shown together,
            // depending on whether there is a description.
            if (info.updateDescription.isNullOrEmpty()) {
                detailsView!!.visibility = View.GONE
                detailsContainer!!.visibility = View.GONE
                descView!!.visibility = View.GONE
            } else {
                detailsView!!.visibility = View.VISIBLE
                detailsContainer!!.visibility = View.VISIBLE
                descView!!.visibility = View.VISIBLE
            }

            iconImage?.let {
                val iconUrl = info.iconUrl
                // An empty URL uses the locally read icon. That icon is null if the package lookup
                // failed.
                if (iconUrl.isNullOrEmpty()) {
                    it.setImageDrawable(logo)
                } else {
                    // The default image is used both while the icon loads and if the load fails.
                    PicassoLoader.with(context).load(context, iconUrl)
                        .placeholder(ImageOptions.defaultImage())
                        .error(ImageOptions.defaultImage())
                        .into(it)
                }
            }
        }
        // Both handlers receive this dialog so the companion functions can reach its private
        // state.
        cancelView?.setOnClickListener { v: View -> onCancelClick(this, v) }
        confirmButton?.setOnClickListener { v: View -> onConfirmClick(this, v) }
    }


    private fun bindScrollView() {
        scrollView = findViewById(
            ResourceUtil.getIdId(context, "scrollview", R.id.scrollview)
        )

        gradationView =
            findViewById(
                ResourceUtil.getIdId(
                    context,
                    "bottom_gradation",
                    R.id.bottom_gradation
                )
            )
        // Scrolling shows the bottom gradation, the end of a scroll hides it, and a change in
        // scrollability mirrors the new state.
        scrollView?.let {
            it.setMeasureMaxHeight(true)
            it.setOnScrollListener(object : MaxHeightScrollView.ScrollListener {
                override fun onScrolled(dy: Int) {
                    this@UpdateDialog.updateGradationView(true)
                }

                override fun onScrollEnd() {
                    this@UpdateDialog.updateGradationView(false)
                }

                override fun onScrollableChanged(visible: Boolean) {
                    this@UpdateDialog.updateGradationView(visible)
                }
            })
        }
    }

    /**
     * 更新底部渐变部分的显示状态
     */
    private fun updateGradationView(show: Boolean) {
        if (show) {
            gradationView?.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the view's space in the layout, so hiding it does not shift the
            // surrounding content.
            gradationView?.visibility = View.INVISIBLE
        }
    }

    /**
     * The dialog is closed first. Only an unconfirmed close then notifies the listener with
     * cancel.
     */
    override fun dismiss() {
        super.dismiss()
        if (!confirmed) {
            clickListener?.cancel()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    /**
     * The order matters: screen metrics are refreshed, the views are rebuilt, and the height limit
     * is applied last to the newly created scroll view.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        initView()
        adjustScrollHeight()
    }


    /**
     * Dialog.show() triggers onCreate on the first call, so scrollView exists by the time the
     * height is adjusted.
     */
    override fun show() {
        super.show()
        adjustScrollHeight()
    }

    /**
     * Returns this so the setters can be chained.
     */
    fun setCode(code: String): UpdateDialog {
        this.code = code
        return this
    }

    fun setSilentMode(silent: Boolean): UpdateDialog {
        this.silent = silent
        return this
    }

    companion object {
        /**
         * For 1 and 2 the dialog is dismissed through dismissFromUserClickToJumpToOtherApp before
         * the listener hears the choice. For 0 the listener is told first and the dialog is
         * dismissed afterwards. Setting confirmed in every case keeps dismiss() from also firing
         * cancel.
         */
        private fun onConfirmClick(dialog: UpdateDialog, v: View) {
            when (dialog.resolveTargetApp()) {
                1 -> {
                    dialog.confirmed = true
                    dialog.dismissFromUserClickToJumpToOtherApp()
                    dialog.clickListener?.onClick(1)
                }

                2 -> {
                    dialog.confirmed = true
                    dialog.dismissFromUserClickToJumpToOtherApp()
                    dialog.clickListener?.onClick(2)
                }

                0 -> {
                    dialog.confirmed = true
                    dialog.clickListener?.onClick(0)
                    dialog.dismiss()
                }
            }
        }

        /**
         * Setting confirmed first makes dismiss() skip its cancel, so the explicit cancel() below
         * is reported exactly once.
         */
        private fun onCancelClick(dialog: UpdateDialog, v: View) {
            dialog.confirmed = true
            dialog.dismiss()
            dialog.clickListener?.cancel()
        }
    }

    class Builder(
        session: AuthSession,
        private var appInfo: AppInfoBtoBean?,
        private var clickListener: DialogClickListener,
        initBlock: Callback<Unit>
    ) :
        DialogFactory<UpdateDialog>(session, 0, initBlock) {
        /**
         * context!! throws if DialogFactory has no context when create() is called.
         */
        override fun create(): UpdateDialog {
            return UpdateDialog(context!!, appInfo, clickListener)
        }
    }

    /**
     * The first package checked takes priority. If it is installed the result is 1, whatever the
     * state of the second package. Otherwise 2 needs the second package installed and
     * FormatUtil.isAppMarketSupported() to be true; for example, neither package installed gives
     * 0. The lookup uses AppContext.context rather than the dialog's context.
     */
    private fun resolveTargetApp(): Int {
        val appContext = AppContext.context
        val gameApp = PackageUtil.getPackageInfo(appContext, "com.hihonor.gamecenter")
        val appMarket = PackageUtil.getPackageInfo(appContext, "com.hihonor.appmarket")
        return if (gameApp != null) {
            1
        } else if (appMarket != null && FormatUtil.isAppMarketSupported()) {
            2
        } else {
            0
        }
    }
}
