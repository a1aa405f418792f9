/*
 * Shows a download progress dialog with a message, a percent text and a progress bar, plus an
 * optional title and cancel button chosen at construction. The views are inflated and bound in
 * init, so the setters can be chained right after construction. isCanceled decides whether closing
 * counts as a plain dismissal: the cancel click and both delayed dismissals set it, so only other
 * calls to dismiss() reach the listener's onDismiss. The delayed variants post their work through
 * DelayedTaskRunner, so the dialog closes after the given delay.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.os.CancellationSignal
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import callback.Callback
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.DelayedTaskRunner
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import listener.DownloadCancelListener
import result.CallbackResult
import auth.AuthSession

@SuppressLint("UseCompatLoadingForDrawables")
class DownloadProgressDialog(
    context: Context,
    hideCancel: Boolean,
    showServiceInstall: Boolean
) : BaseDialog(context) {

    private val tag = "DPDialog"
    private var messageView: TextView? = null
    private var progressView: TextView? = null
    private var cancelButton: Button? = null
    private var cancelListener: DownloadCancelListener? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set to true before any cancel or delayed close, and never reset, so a later dismiss() skips
     * onDismiss.
     */
    private var isCanceled = false
    private var titleView: TextView? = null
    /**
     * The flag is set before onCancel, so a dismiss triggered from that callback does not also
     * report onDismiss.
     */
    private fun onCancelClick(v: View) {
        SDKLog.i(tag, "ProgressDialog cancel click cancelListener =$cancelListener")
        isCanceled = true
        cancelListener?.onCancel()
    }

    /**
     * Resolves the text through the app-wide context rather than the dialog's context, and returns
     * this so calls can be chained.
     */
    fun setMessage(id: Int): DownloadProgressDialog {
        messageView?.text = AppContext.context.resources.getText(id)
        return this
    }

    /**
     * For example, setProgress(40) writes 40 into the game_sdk_progress format string and sets the
     * bar to 40.
     */
    fun setProgress(progress: Int): DownloadProgressDialog {
        progressView?.let {
            val progressFormat = AppContext.context.getString(
                ResourceUtil.getStringId(
                    AppContext.context,
                    "game_sdk_progress", R.string.game_sdk_progress
                )
            )
            it.text = String.format(progressFormat, progress)
        }
        progressBar?.progress = progress
        return this
    }

    /**
     * The listener hears onDismiss only when the dialog was closed without a cancel click or a
     * delayed dismissal.
     */
    override fun dismiss() {
        super.dismiss()
        SDKLog.i(tag, "isClickDismiss -> $isCanceled")
        if (!isCanceled) cancelListener?.onDismiss()
    }

    fun setCancelListener(listener: DownloadCancelListener) {
        cancelListener = listener
    }

    /**
     * The flag is set now, not when the delay ends, so a dismiss() from anywhere in between also
     * skips onDismiss.
     */
    fun dismissDelayed(ms: Long) {
        SDKLog.i(tag, "dpd dismiss")
        isCanceled = true
        DelayedTaskRunner.postDelayed({ runCancelAndDismiss(null) }, ms)
    }

    /**
     * The optional signal listener runs before the dialog closes.
     */
    private fun runCancelAndDismiss(customCancelListener: CancellationSignal.OnCancelListener?) {
        customCancelListener?.onCancel()
        dismiss()
    }

    /**
     * Works like dismissDelayed, but also runs the given listener just before closing, when the
     * listener is non-null.
     */
    fun dismissDelayedWithCallback(
        ms: Long,
        listener: CancellationSignal.OnCancelListener?
    ) {
        SDKLog.i(tag, "dpd dismiss")
        isCanceled = true
        DelayedTaskRunner.postDelayed({ runCancelAndDismiss(listener) }, ms)
    }

    /**
     * Passes the two visibility flags through to the dialog constructor, and needs a non-null
     * context at create() time.
     */
    class DownloadProgressDialogFactory(
        session: AuthSession,
        private val hideCancel: Boolean,
        private val showServiceInstall: Boolean,
        initBlock: Callback<CallbackResult>
    ) : DialogFactory<DownloadProgressDialog>(session, 0, initBlock) {
        override fun create(): DownloadProgressDialog {
            return DownloadProgressDialog(
                this.context!!, this.hideCancel, this.showServiceInstall
            )
        }
    }

    init {
        setContentView(
            ResourceUtil.getLayoutId(
                context, "gcjoint_sdk_dialog_download_progress", R.layout.gcjoint_sdk_dialog_download_progress
            )
        )
        setCancelable(false)

        messageView =
            findViewById(ResourceUtil.getIdId(context, "tv_message", R.id.tv_message))
        progressView =
            findViewById(ResourceUtil.getIdId(context, "tv_progress", R.id.tv_progress))
        cancelButton =
            findViewById(ResourceUtil.getIdId(context, "tv_cancel", R.id.tv_cancel))
        progressBar =
            findViewById(ResourceUtil.getIdId(context, "progress_bar", R.id.progress_bar))
        titleView =
            findViewById(
                ResourceUtil.getIdId(
                    context, "game_sdk_hwdialogpattern_title",
                    R.id.game_sdk_hwdialogpattern_title
                )
            )

        val cancelBtn: TextView = findViewById(
            ResourceUtil.getIdId(context, "tv_cancel", R.id.tv_cancel)
        )
        // The title appears only for a service install; otherwise it is removed from the layout so
        // it takes no space.
        if (showServiceInstall) {
            titleView?.visibility = View.VISIBLE
            titleView?.setText(
                ResourceUtil.getStringId(
                    AppContext.context,
                    "game_sdk_service_apk_install", R.string.game_sdk_service_apk_install
                )
            )
        } else {
            titleView?.visibility = View.GONE
        }
        // When hidden, no click listener is attached, so onCancel can then only come from outside
        // this dialog.
        if (hideCancel) {
            cancelBtn.visibility = View.GONE
        } else {
            cancelBtn.visibility = View.VISIBLE
            cancelBtn.setOnClickListener { onCancelClick(it) }
        }
    }
}
