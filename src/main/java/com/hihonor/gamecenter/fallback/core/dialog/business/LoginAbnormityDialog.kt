/*
 * Shows a non-cancelable dialog with a close icon and a quit button, and reports one exposure when
 * its views are bound plus a click code for each button. Each button handler sets mActionTaken
 * before closing, so dismiss() skips its fallback onResult(2). The close icon then calls
 * listener.cancel(), and the quit button calls onResult(1). The scroll view's max height is
 * applied again after show and on each screen-size change. The nested factory builds the dialog
 * from its own context, which must be non-null when create() runs.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import dialoglistener.DialogClickListener
import auth.AuthSession

/**
 * Login abnormity dialog.
 *
 */
class LoginAbnormityDialog(
    private val context: Context,
    private var session: AuthSession,
    private val listener: DialogClickListener
) : BaseDialog(context) {
    /**
     * Passed to the scroll view as its max height; updateScrollMaxHeight asks for the limit only
     * in landscape or on a pad.
     */
    private val maxHeight = 120
    /**
     * False means the dialog closed without a button press, so dismiss() sends onResult(2); set by
     * the button handlers or by setActionTaken.
     */
    private var mActionTaken = false
    private var scrollView: MaxHeightScrollView? = null

    override var horizontalWidth = 336

    private var mBtnQuit: Button? = null

    private var mIvCancel: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(
            ResourceUtil.getLayoutId(
                context,
                "gcjoint_sdk_dialog_login_abnormity",
                R.layout.gcjoint_sdk_dialog_login_abnormity
            )
        )
        // Neither outside taps nor the back key close the dialog, so it closes only through its
        // buttons or dismiss calls from code.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Must run after setContentView, because findViewById searches the layout that was just
        // set.
        initView()
    }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        updateScrollMaxHeight()
    }

    override fun show() {
        // The height is applied after super.show(), and the same call runs on rotation through
        // onScreenSizeChanged.
        super.show()
        updateScrollMaxHeight()
    }

    private fun initView() {
        mIvCancel = findViewById(ResourceUtil.getIdId(context, "iv_cancel", R.id.iv_cancel))
        mBtnQuit = findViewById(ResourceUtil.getIdId(context, "btn_quit", R.id.btn_quit))
        mIvCancel?.setOnClickListener {
            onCancelClick(it)
        }
        mBtnQuit?.setOnClickListener {
            onQuitClick(it)
        }
        scrollView = findViewById(ResourceUtil.getIdId(context, "scrollview", R.id.scrollview))
        // Runs once per onCreate, so one exposure is reported each time the dialog is created.
        session.reporter.exposure()
    }

    private fun updateScrollMaxHeight() {
        // The cap applies in landscape or on a pad; portrait phones pass false and get no limit.
        scrollView?.updateMaxHeight(isLandscape() || DeviceUtil.isPad(), maxHeight)
    }

    override fun dismiss() {
        super.dismiss()
        // The handlers set mActionTaken before calling dismiss, otherwise the listener would get
        // onResult(2) on top of its own result.
        if (!mActionTaken) {
            listener.onResult(2)
        }
    }

    private fun onCancelClick(v: View) {
        session.reporter.click("1")
        mActionTaken = true
        // mActionTaken is already true here, so dismiss() reports nothing and only cancel()
        // reaches the listener.
        dismiss()
        listener.cancel()
    }

    private fun onQuitClick(v: View) {
        session.reporter.click("2")
        mActionTaken = true
        dismissImmediately()
        // mActionTaken was set first, so a dismiss() reached while closing skips onResult(2) and
        // the listener gets only 1.
        listener.onResult(1)
    }

    /**
     * Lets callers close the dialog from code without triggering the fallback onResult(2).
     */
    fun setActionTaken(actionTaken: Boolean) {
        this.mActionTaken = actionTaken
    }

    class LoginAbnormityDialogFactory(
        session: AuthSession,
        private val listener: DialogClickListener
    ) : DialogFactory<LoginAbnormityDialog>(session, 0) {
        override fun create(): LoginAbnormityDialog {
            // context!! throws if the factory has no context when create() is called.
            return LoginAbnormityDialog(context!!, session, listener)
        }
    }
}
