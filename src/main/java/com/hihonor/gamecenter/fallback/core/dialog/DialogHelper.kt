package com.hihonor.gamecenter.fallback.core.dialog

import auth.AuthSession
import callback.Callback
import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import listener.DialogCallback

/**
 * The session's prompts, built on UnionCommonDialog and queued on its dialog controller; the
 * event handler runs once the prompt is queued.
 */
class DialogHelper(private val session: AuthSession) {

    /**
     * The prompt that leads to the game center.
     */
    fun showRedirect(listener: DialogCallback, eventHandler: Callback<*>) =
        show("game_sdk_redirect_title", R.string.game_sdk_redirect_title,
            "game_sdk_redirect_message", R.string.game_sdk_redirect_message,
            "game_sdk_redirect_confirm", R.string.game_sdk_redirect_confirm, listener, eventHandler)

    /**
     * The prompt that leads to the network settings.
     */
    fun showNetworkError(listener: DialogCallback, eventHandler: Callback<*> = Callback { }) =
        show("game_sdk_network_error_title", R.string.game_sdk_network_error_title,
            "game_sdk_network_error_message", R.string.game_sdk_network_error_message,
            "game_sdk_network_error_confirm", R.string.game_sdk_network_error_confirm, listener, eventHandler)

    private fun show(
        title: String, titleId: Int,
        message: String, messageId: Int,
        button: String, buttonId: Int,
        listener: DialogCallback, eventHandler: Callback<*>,
    ) {
        val context = session.hostActivity
        val factory = UnionCommonDialog.UnionCommonDialogBuilder(context, session)
            .setTitleRes(ResourceUtil.getStringId(context, title, titleId))
            .setMessageRes(ResourceUtil.getStringId(context, message, messageId))
            .setButtonTextRes(ResourceUtil.getStringId(context, button, buttonId))
            .setClickListener(listener)
            .build()
        if (session.dialogController.currentDialog?.isShowing == true) {
            // The dialog that asks stays open behind the prompt until it is answered, so the
            // prompt shows over it at once instead of waiting in the queue behind it.
            factory.context = context
            factory.create().show()
        } else {
            session.dialogController.enqueue(factory)
        }
        eventHandler()
    }
}
