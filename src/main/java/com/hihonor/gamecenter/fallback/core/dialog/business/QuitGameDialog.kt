/*
 * Shows a non-cancelable exit confirmation dialog built from the session's exit data. It has a
 * quit button, a second button that either continues the game or follows a link, a cover image and
 * an optional hide-today checkbox. The init block reads session.exitData, wires the listeners,
 * applies any server-supplied button text and colors, and then loads the cover image. When the
 * device is offline or the image load fails, applyStyle swaps in local styling and sends the
 * second button through onContinueClicked instead. Each handled action reports a click through
 * session.reporter, calls exitCallback.onExit with 0, 1 or 2, and sets the shared dismissReason to
 * 1. The dismiss override uses that field to tell these dismissals apart from ones it did not
 * start.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import com.hihonor.android.app.ActivityManagerEx
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.bean.exit.ExitDataBean
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog
import com.hihonor.gamecenter.fallback.core.interfaces.ExitCallback
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.picasso.PicassoCallback
import com.hihonor.gamecenter.fallback.core.report.reportDialogEvent
import com.hihonor.gamecenter.fallback.core.report.reportDialogExposure
import com.hihonor.gamecenter.fallback.core.utils.NetworkUtils
import com.hihonor.gamecenter.fallback.core.widgets.RadiusImageView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import auth.AuthSession
import listener.DialogCallback
import common.FormatUtil
import common.ImageOptions
import link.UrlValidator

/**
 * 退出确认弹窗
 */
@SuppressLint("UseCompatLoadingForDrawables")
internal class QuitGameDialog(
    context: Context,
    private val session: AuthSession,
    private val exitCallback: ExitCallback,
) : BaseDialog(context) {
    override var horizontalWidth = 336
    private var jumpHelper: LinkJumper = LinkJumper()
    /**
     * Starts at 2 and keeps that value until a handler of this dialog sets it to 1. dismiss()
     * reads it to decide whether to report point "8" and send onExit(0).
     */
    private var dismissReason = 2
    /**
     * Property initializers and init run in declaration order, so this default is replaced at the
     * start of init. The listeners read the field only at click time, so they always see the
     * session's data.
     */
    private var exitData: ExitDataBean = ExitDataBean()

    /**
     * Only attached when the link is non-empty. The point is "3" unless the clicked view is the
     * cover image. Web URLs open in WebViewActivity and send onExit(2). Other links go through
     * jumpToUrl, which sends its own exit code or leaves it to the redirect dialog.
     */
    private val viewMoreListener =
        View.OnClickListener { v ->
            var point = "3" // 查看更多
            if (v.id == ResourceUtil.getIdId(context, "iv_cove", R.id.iv_cove)) {
                point = "1" // 封面图
            }
            session.reporter.reportClick(point,
                exitData.id,
                getCheckState())
            if (!exitData.link.isNullOrEmpty()) {
                if (UrlValidator.isWebUrl(exitData.link)) {
                    WebViewActivity.launchDialogWebView(
                        8,
                        exitData.link,
                        "",
                        session,
                        dialogHostType = 0,
                    )
                    exitCallback.onExit(2)
                } else {
                    jumpToUrl(exitData.link, exitData.jumpType)
                }
                // Set before dismiss() so the override does not add a point "8" report and an
                // onExit(0) on top of the code already sent.
                dismissReason = 1
                dismiss()
            }
        }
    /**
     * Reports point "2" and sends exit code 1, the only path that sends 1.
     */
    private val quitListener =
        View.OnClickListener {
            session.reporter.reportClick("2",
                exitData.id,
                getCheckState())

            exitCallback.onExit(1)
            // Set first so that a dismissal through the override is not treated as a system
            // dismissal.
            dismissReason = 1
            dismissImmediately()
        }
    /**
     * Used by the cancel image in every case, and by the second button when there is no link. It
     * reports point "5" and sends exit code 0.
     */
    private val continueListener =
        View.OnClickListener {
            session.reporter.reportClick("5",
                exitData.id,
                getCheckState())
            exitCallback.onExit(0)
            dismissReason = 1
            dismiss()
        }

    /**
     * Assigned in init from the inflated layout. Only the checkbox is nullable, and getCheckState
     * handles its absence.
     */
    private var moreButton: Button
    private var quitButton: Button
    private var coverImage: RadiusImageView
    private var cancelImage: ImageView
    private var hideTodayCheckBox: CheckBox?

    init {
        exitData = session.exitData
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent),
            ),
        )
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        setContentView(
            ResourceUtil.getLayoutId(context, "gcjoint_sdk_dialog_quit_game", R.layout.gcjoint_sdk_dialog_quit_game),
        )
        // Back presses and outside touches cannot close the dialog, so closing is left to the
        // buttons or to a dismissal from outside.
        setCancelable(false)

        moreButton = findViewById(ResourceUtil.getIdId(context, "btn_more", R.id.btn_more))
        quitButton = findViewById(ResourceUtil.getIdId(context, "btn_quit", R.id.btn_quit))
        coverImage = findViewById(ResourceUtil.getIdId(context, "iv_cove", R.id.iv_cove))
        cancelImage = findViewById(ResourceUtil.getIdId(context, "iv_cancel", R.id.iv_cancel))
        hideTodayCheckBox = findViewById(ResourceUtil.getIdId(context, "cb_not_show", R.id.cb_not_show))
        hideTodayCheckBox?.text = context.resources.getText(R.string.game_sdk_honor_sdk_activity_hide_today)

        // The same todayReminderIsOpen flag drives getTodayReminderCode, so the show report and
        // the checkbox visibility agree.
        if (exitData.todayReminderIsOpen) {
            hideTodayCheckBox?.visibility = View.VISIBLE
        } else {
            hideTodayCheckBox?.visibility = View.GONE
        }

        // The callback runs after the check state changes, so getCheckState already sees the new
        // value. For example, checking the box reports point "7" with state "2". trackShow then
        // records isExit = false along with the new state.
        hideTodayCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                session.reporter.reportClick("7",
                    exitData.id,
                    getCheckState())
            } else {
                session.reporter.reportClick("6",
                    exitData.id,
                    getCheckState())
            }

            SDKLog.d(TAG, "checkBox click")
            session.reporter.trackShow(
                session = session,
                exitData = exitData,
                isExit = false,
                checkState = isChecked,
                eventTimestamp = System.currentTimeMillis(),
            )
        }

        quitButton.text =
            context.resources.getString(
                ResourceUtil.getStringId(context, "game_sdk_quit_game", R.string.game_sdk_quit_game),
            )
        // Default wiring depends only on whether a link exists. The server button config below can
        // still restyle both buttons.
        if (exitData.link.isNullOrEmpty()) {
            moreButton.text = context.resources.getText(
                ResourceUtil.getStringId(context, "game_sdk_continue_game", R.string.game_sdk_continue_game),
            )
            moreButton.setOnClickListener(continueListener)
        } else {
            moreButton.text =
                context.resources.getText(
                    ResourceUtil.getStringId(context, "game_sdk_view_more", R.string.game_sdk_view_more),
                )
            moreButton.setOnClickListener(viewMoreListener)
            coverImage.setOnClickListener(viewMoreListener)
        }

        // Server styling applies only when exactly two buttons are supplied, and codes other than
        // EXIT_GAME and SEEK_MORE are ignored. Color.parseColor throws on a malformed color
        // string, and the catch only logs. For example, if EXIT_GAME is styled first and SEEK_MORE
        // has a bad color, the quit button keeps its server style while the second button does
        // not.
        val buttons = exitData.buttons
        try {
            if (buttons != null && buttons.size == 2) {
                buttons.forEach { button ->
                    if (button.code == "EXIT_GAME") {
                        quitButton.text = button.text
                        quitButton.setTextColor(Color.parseColor(button.textColor))

                        quitButton.background =
                            createButtonBackground(
                                Color.parseColor(button.buttonColor),
                                R.drawable.game_sdk_dialog_btn_bg_normal,
                            )
                    } else if (button.code == "SEEK_MORE") {
                        // Without a link the second button keeps its continue-game label, but the
                        // server colors are still applied below.
                        if (!exitData.link.isNullOrEmpty()) {
                            moreButton.text = button.text
                        }

                        moreButton.setTextColor(Color.parseColor(button.textColor))
                        moreButton.background =
                            createButtonBackground(
                                Color.parseColor(button.buttonColor),
                                R.drawable.game_sdk_dialog_btn_bg_emphasize,
                            )
                    }
                }
            }
        } catch (exception: Exception) {
            SDKLog.e(
                TAG,
                "set button error:" + exception.message
            )
        }

        quitButton.setOnClickListener(quitListener)
        cancelImage.setOnClickListener(continueListener)
        // Offline, or when the image fails to load, applyStyle() overrides the button styling
        // above. After a successful load, this styling stays.
        loadBackground(exitData.backgroundImage, coverImage)
        // Reports the show with "1" or "0" depending on whether the hide-today option is offered.
        session.reporter.reportShow(exitData.id,
            getTodayReminderCode()
        )
    }

    /**
     * super.dismiss() runs first. When dismissReason is still 2, no handler here started the
     * dismissal, so point "8" is reported and onExit(0) is sent.
     */
    public override fun dismiss() {
        super.dismiss()
        if (dismissReason == 2) {
            SDKLog.d(TAG, "dismiss by system")
            session.reporter.reportClick(
                "8",
                exitData.id,
                getCheckState(),
            )

            exitCallback.onExit(0)
        }
    }

    /**
     * The cover height is derived from the window width, so it is recomputed whenever the screen
     * size changes.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        updateImageHeight()
    }

    /**
     * @Note: 显示对话框
     * */
    override fun show() {
        super.show()
        updateImageHeight()
        session.reporter.trackShow(
            session = session,
            exitData = exitData,
            isExit = true,
            checkState = false,
            eventTimestamp = System.currentTimeMillis(),
        )
    }

    private fun jumpToUrl(
        url: String,
        jumpType: Int,
    ) {
        if (url.contains("gamecenter://contents")) {
            if (FormatUtil.canOpenDirectly()) {
                openLink(url, jumpType)
                exitCallback.onExit(2)
            } else {
                showRedirectDialog()
            }
        } else {
            openLink(url, jumpType)
            exitCallback.onExit(2)
        }
    }

    private fun openLink(url: String, jumpType: Int) {
        // Jump types jumpHelper can handle become an ACTION_VIEW intent. The rest go through
        // openLink. The result is reported as 0 or 1 to match.
        if (jumpHelper.canJumpOneStep(jumpType)) {
            // The target URL is rebuilt with the game's package name as its source.
            val actualUrl =
                jumpHelper.buildJumpUrl(
                    url = url,
                    source = session.gamePackageName(),
                    function = "09",
                    pageId = "01",
                )
            val appIntent =
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(actualUrl)
                    // NEW_TASK lets the intent start from the application context passed below
                    // rather than from an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            // A failed start is only logged, and reportJumpResult(0,5) below still runs.
            runCatching {
                ActivityManagerEx.startActivityOneStep(AppContext.context, appIntent, 102)
            }.onFailure { exception ->
                SDKLog.e(TAG, "error:" + exception.message)
            }
            session.reporter.reportJumpResult(0,5)
        } else {
            jumpHelper.openLink(
                url = url,
                session = session,
                function = "21",
                pageId = "01",
            )
            session.reporter.reportJumpResult(1,5)
        }
    }

    /**
     * Mirrors the checkbox visibility rule set in init.
     */
    private fun getTodayReminderCode(): String =
        if (exitData.todayReminderIsOpen) {
            // 接口允许用户勾选
            "1"
        } else {
            // 不允许用户勾选
            "0"
        }

    /**
     * If the layout has no checkbox, this returns "1" even when todayReminderIsOpen is false. With
     * a checkbox, the result is "0" when the option is closed, "2" when it is open and checked,
     * and "1" when it is open and unchecked.
     */
    private fun getCheckState(): String =
        if (hideTodayCheckBox != null) {
            if (!exitData.todayReminderIsOpen) {
                // 当日不再提醒字段为0，表示用户不可勾选
                "0"
            } else {
                if (hideTodayCheckBox?.isChecked == true) {
                    // 当日不再提醒字段为1且用户勾选，上报2.
                    "2"
                } else {
                    // 当日不再提醒字段为1且用户未勾选，上报1.
                    "1"
                }
            }
        } else {
            "1"
        }

    /**
     * Replaces the cover with a local drawable and restores the local quit text, text colors and
     * backgrounds, overriding any server styling from init. With a link, setOnClickListener
     * replaces viewMoreListener on both the button and the cover with onContinueClicked. Without a
     * link, only the label is reset, and continueListener from init stays.
     */
    private fun applyStyle() {
        coverImage.setImageResource(
            ResourceUtil.getDrawableId(context, "game_sdk_go_to_gamecenter", R.drawable.game_sdk_go_to_gamecenter),
        )
        quitButton.text =
            context.resources
                .getString(ResourceUtil.getStringId(context, "game_sdk_quit_game", R.string.game_sdk_quit_game))
        quitButton.setTextColor(
            context.resources.getColor(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_color_dialog_btn_normal_txt",
                    R.color.game_sdk_color_dialog_btn_normal_txt,
                ),
            ),
        )
        moreButton.setTextColor(
            context.resources.getColor(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_color_btn_txt_emphasize",
                    R.color.game_sdk_color_btn_txt_emphasize,
                ),
            ),
        )
        // createButtonBackground casts to LayerDrawable, and a failed cast or lookup is only
        // logged. The backgrounds already set stay in place.
        try {
            quitButton.background =
                createButtonBackground(
                    context.resources.getColor(R.color.game_sdk_color_dialog_btn_normal_enable),
                    ResourceUtil.getDrawableId(
                        context,
                        "game_sdk_dialog_btn_bg_normal",
                        R.drawable.game_sdk_dialog_btn_bg_normal,
                    ),
                )
            moreButton.background =
                createButtonBackground(
                    context.resources.getColor(R.color.game_sdk_color_dialog_btn_emphasize_enable),
                    ResourceUtil.getDrawableId(
                        context,
                        "game_sdk_dialog_btn_bg_emphasize",
                        R.drawable.game_sdk_dialog_btn_bg_emphasize,
                    ),
                )
        } catch (dialogException: Exception) {
            SDKLog.i(TAG, "layerDrawable fail")
        }
        val onClickListener = View.OnClickListener { v -> onContinueClicked(v) }
        if (!exitData.link.isNullOrEmpty()) {
            moreButton.text = context.getString(
                ResourceUtil.getStringId(context, "game_sdk_jump_to_gamecenter", R.string.game_sdk_jump_to_gamecenter),
            )
            moreButton.setOnClickListener(onClickListener)
            coverImage.setOnClickListener(onClickListener)
        } else {
            moreButton.text = context.resources.getText(
                ResourceUtil.getStringId(context, "game_sdk_continue_game", R.string.game_sdk_continue_game),
            )
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity. In that case nothing starts and no error is logged.
     */
    private fun openGameCenter() {
        val intent =
            context.packageManager
                .getLaunchIntentForPackage("com.hihonor.gamecenter")
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 设置启动标志
        if (intent != null) {
            session.activityStarter.startActivity(intent)
        }
    }

    /**
     * Each callback sends one exit code. Confirm launches the game center with the download URL
     * and sends 2, while cancel and dismiss send 0. All three report event "35" with their own
     * sub-code, and the exposure is reported right after the request to show.
     */
    private fun showRedirectDialog() {
        session.dialogs.showRedirect(
            listener =
                object : DialogCallback {
                    override fun onConfirm(dialog: UnionCommonDialog) {
                        dialog.dismiss()
                        session.launchGameCenter(exitData.gameCenterDownloadUrl)
                        reportDialogEvent(session.reporter, "35", "1")
                        exitCallback.onExit(2)
                    }

                    override fun onCancel() {
                        reportDialogEvent(session.reporter, "35", "3")
                        exitCallback.onExit(0)
                    }

                    override fun onDismiss() {
                        reportDialogEvent(session.reporter, "35", "4")
                        exitCallback.onExit(0)
                    }
                },
            eventHandler = { },
        )
        reportDialogExposure(session.reporter, "35")
    }

    /**
     * Every callback sends onExit(2). Confirm opens the system settings screen, and a missing
     * settings activity is only logged.
     */
    private fun showNetworkErrorDialog() {
        session.dialogs.showNetworkError(
            listener =
                object : DialogCallback {
                    override fun onConfirm(dialog: UnionCommonDialog) {
                        SDKLog.i(TAG, "showNetworkErrorDialog positive")
                        val startNetIntent = Intent(Settings.ACTION_SETTINGS)
                        startNetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            session.activityStarter.startActivity(startNetIntent)
                        } catch (e: ActivityNotFoundException) {
                            SDKLog.e(
                                TAG,
                                "showNetworkErrorDialog intentStartActivity error:${e.message}"
                            )
                        }
                        exitCallback.onExit(2)
                        dismissReason = 1
                        dialog.dismiss()
                    }

                    override fun onCancel() {
                        exitCallback.onExit(2)
                        SDKLog.i(TAG, "showNetworkErrorDialog negative")
                    }

                    override fun onDismiss() {
                        exitCallback.onExit(2)
                        SDKLog.i(TAG, "showNetworkErrorDialog abnormal")
                    }
                },
        )
    }

    /**
     * Height is two thirds of the window width, using integer division. For example, a width of
     * 1000 gives 666. Without a window the width is taken as 0, so the height becomes 0.
     */
    private fun updateImageHeight() {
        val windowWidth = window?.attributes?.width ?: 0
        val imageHeight = (windowWidth * 2) / 3 // 2:3
        val layoutParams = coverImage.layoutParams
        layoutParams.height = imageHeight
        coverImage.layoutParams = layoutParams
    }

    /**
     * mutate() gives this drawable its own state, so recoloring does not change other drawables
     * loaded from the same resource. Only layer 0 is recolored, and only when it is a
     * GradientDrawable. A resource that is not a layer list throws on the cast, and the callers
     * catch that.
     */
    private fun createButtonBackground(
        color: Int,
        resId: Int,
    ): LayerDrawable {
        val layerDrawable =
            context.resources.getDrawable(resId).mutate() as LayerDrawable
        val innerDrawable = layerDrawable.getDrawable(0)
        if (innerDrawable is GradientDrawable) {
            innerDrawable.setColor(color)
        }
        return layerDrawable
    }

    /**
     * When offline, no request is made and the local styling is applied at once. Otherwise the
     * placeholder shows until the load reaches the callback.
     */
    private fun loadBackground(
        path: String?,
        imageView: ImageView,
    ) {
        if (!NetworkUtils.isNetworkAvailable()) {
            applyStyle()
            return
        }
        PicassoLoader
            .with(imageView.context)
            .load(
                context,
                path,
            )
            .placeholder(ImageOptions.defaultImage())
            .into(
                imageView,
                object : PicassoCallback {
                    // On success nothing changes, so the loaded image and the server styling
                    // from init stay.
                    override fun onSuccess() {
                    }

                    override fun onError() {
                        applyStyle()
                    }
                },
            )
    }

    private fun onContinueClicked(view: View) {
        // 1:封面图; 4:跳游戏中心
        val point = if (view.id == ResourceUtil.getIdId(context, "iv_cove", R.id.iv_cove)) "1" else "4"
        session.reporter.reportClick(point,
            exitData.id,
            getCheckState())
        // Only where game-center content opens directly is the game center opened. Elsewhere the
        // network error dialog shows when offline and the redirect dialog when online, and those
        // dialogs send the exit code.
        if (FormatUtil.canOpenDirectly()) {
            openGameCenter()
            exitCallback.onExit(2)
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                showNetworkErrorDialog()
            } else {
                showRedirectDialog()
            }
        }

        // The quit dialog closes right away, even when a redirect or network error dialog has just
        // been shown. Setting dismissReason first keeps the override from sending its own
        // onExit(0).
        dismissReason = 1
        dismiss()
    }

    companion object {
        private const val TAG = "QGD"
    }

    /**
     * Builds the dialog from the factory's context. If that context is null, context!! throws a
     * NullPointerException instead of creating the dialog.
     */
    class QuitGameDialogCreator(
        session: AuthSession,
        private val exitCallback: ExitCallback,
    ) : DialogFactory<QuitGameDialog>(session, 0) {
        override fun create(): QuitGameDialog =
            QuitGameDialog(
                context = context!!,
                session = session,
                exitCallback = exitCallback,
            )
    }
}
