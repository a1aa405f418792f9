/*
 * Shows the session user's avatar and formatted nickname and lets the user cancel or confirm an
 * account change, reporting an exposure when built and a click for each button. The choice reaches
 * the DialogListener as cancel or proceed from the buttons, or as cancel from the dismiss override
 * when the dialog closes with no button pressed. Both click handlers set actionTaken before
 * closing, so the override knows a choice was already made.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.picasso.PicassoLoader
import com.hihonor.gamecenter.fallback.core.widgets.RadiusImageView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import callback.DialogListener
import auth.AuthSession
import common.DimensionUtil

/**
 * Dialog asking the user to confirm a change of account.
 */
class ChangeAccountDialog(private val session: AuthSession, context: Context, listener: DialogListener) :
    BaseDialog(context) {
    /**
     * Held as a nullable field apart from the constructor parameter, so every call on it goes
     * through a null check.
     */
    private var listener: DialogListener?
    private var titleView: TextView? = null
    private var userIcon: RadiusImageView? = null
    private var nicknameView: TextView? = null
    private var cancelButton: Button? = null
    private var confirmButton: Button? = null

    /**
     * Set by either button before the dialog closes; while it stays false, any dismissal reports
     * cancel to the listener.
     */
    private var actionTaken = false

    init {
        this.listener = listener

        // Back presses and outside touches are disabled, leaving the buttons or a dismiss from
        // code as the ways out; onCreate applies the same two settings again.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    /**
     * Calls super first, then reports cancel only if no button was pressed, so closing the dialog
     * from code still resolves the listener.
     */
    override fun dismiss() {
        super.dismiss()
        if (!actionTaken) {
            listener?.cancel()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            ResourceUtil.getLayoutId(
                getContext(), "gcjoint_sdk_dialog_change_account", R.layout.gcjoint_sdk_dialog_change_account
            )
        )
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        titleView = findViewById<TextView?>(ResourceUtil.getIdId(getContext(), "title_dialog", R.id.title_dialog))
        userIcon = findViewById<RadiusImageView?>(ResourceUtil.getIdId(getContext(), "user_icon", R.id.user_icon))
        nicknameView = findViewById<TextView?>(
            ResourceUtil.getIdId(
                getContext(), "user_nickname", R.id.user_nickname
            )
        )
        cancelButton = findViewById<Button?>(ResourceUtil.getIdId(getContext(), "cancel", R.id.cancel))
        confirmButton = findViewById<Button?>(ResourceUtil.getIdId(getContext(), "confirm", R.id.confirm))

        // The same local drawable serves as both placeholder and error image, so an avatar URL
        // that is missing or fails to load still shows an icon.
        val placeholder = ResourceUtil.getDrawableId(
            getContext(), "game_sdk_user_local_icon", R.drawable.game_sdk_user_local_icon
        )
        val icon = userIcon
        if (icon != null) {
            PicassoLoader.with(getContext()).load(getContext(), session.userIcon)
                .placeholder(placeholder)
                .error(placeholder)
                .into(icon)
        }
        nicknameView!!.setText(DimensionUtil.formatNickname(getContext(), session.nickname))

        if (cancelButton != null) {
            cancelButton!!.setOnClickListener(View.OnClickListener { view: View? ->
                session.reporter.click("2")
                // Marked before closing, so if closing passes through the dismiss override, it
                // does not send a second cancel.
                actionTaken = true
                dismissImmediately()
                if (listener != null) listener!!.cancel()
            })
        }
        if (confirmButton != null) {
            confirmButton!!.setOnClickListener(View.OnClickListener { view: View? ->
                session.reporter.click("1")
                // Without this flag, the dismiss call below would run the override, which would
                // call cancel before this handler calls proceed.
                actionTaken = true
                dismiss()
                if (listener != null) listener!!.proceed()
            })
        }

        // Sent on each onCreate, after the views and click handlers are set up.
        session.reporter.exposure()
    }

    class ChangeAccountDialogFactory(session: AuthSession, private val listener: DialogListener) :
        DialogFactory<ChangeAccountDialog?>(session) {
        override fun create(): ChangeAccountDialog {
            // context must be non-null when the dialog is created.
            return ChangeAccountDialog(session, context!!, listener)
        }
    }
}
