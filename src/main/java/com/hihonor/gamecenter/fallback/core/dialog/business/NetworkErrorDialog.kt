/*
 * Builds a non-cancelable network-error dialog in its constructor, with a settings button and a
 * close icon. Each outcome is reported through reportDialogEvent under "38": "1" for settings, "3"
 * for close, and "4" for a dismiss with no prior button press. The settings button does not close
 * the dialog; it only notifies the listener. Every dismiss() call ends with
 * settingListener.onDismissed(), whatever closed the dialog.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.report.reportDialogEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import dialoglistener.SettingListener
import auth.AuthSession

/**
 * Network error dialog.
 *
 */
@SuppressLint("UseCompatLoadingForDrawables")
class NetworkErrorDialog(context: Context, private var session: AuthSession, settingListener: SettingListener)
    : BaseDialog(context) {

    /**
     * Never reset, so after a settings click a later dismiss also skips the "4" event.
     */
    private var actionTaken = false
    private var settingListener: SettingListener? = settingListener
    private lateinit var goSettingButton: Button
    private lateinit var cancelIcon: ImageView

    /**
     * Setup runs in the constructor rather than onCreate, so the views and listeners exist as soon
     * as the object is built.
     */
    init {
        window?.setBackgroundDrawable(
            context.getDrawable(
                ResourceUtil.getColorId(
                    context, "game_sdk_transparent", R.color.game_sdk_transparent)))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(ResourceUtil.getLayoutId(context, "gcjoint_sdk_dialog_network_error", R.layout.gcjoint_sdk_dialog_network_error))
        // The back key does not cancel the dialog; the close icon or code must dismiss it.
        setCancelable(false)
        goSettingButton = findViewById(ResourceUtil.getIdId(context, "go_setting", R.id.go_setting))
        cancelIcon = findViewById(ResourceUtil.getIdId(context, "iv_cancel", R.id.iv_cancel))
        goSettingButton.setOnClickListener {
            onGoSettingClick(it)
        }
        cancelIcon.setOnClickListener {
            onCancelClick(it)
        }
    }

    private fun onGoSettingClick(v: View) {
        reportDialogEvent(session.reporter, "38", "1")
        actionTaken = true
        // The dialog stays open here; closing it is left to the listener or to other code.
        settingListener?.onGoSetting()
    }

    private fun onCancelClick(v: View) {
        reportDialogEvent(session.reporter, "38", "3")
        // Set before dismiss() so the "4" event is skipped and only onDismissed follows.
        actionTaken = true
        dismiss()
    }

    override fun dismiss() {
        super.dismiss()
        if (!actionTaken) {
            reportDialogEvent(session.reporter, "38", "4")
        }
        settingListener?.onDismissed()
    }

    class NetworkErrorDialogFactory(
        session: AuthSession,
        private val settingListener: SettingListener
    ) : DialogFactory<NetworkErrorDialog>(session, 0) {
        override fun create(): NetworkErrorDialog {
            // context!! throws if the factory has no context at create time.
            return NetworkErrorDialog(context!!, session, settingListener)
        }
    }
}
