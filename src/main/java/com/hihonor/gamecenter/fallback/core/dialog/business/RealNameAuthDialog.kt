/*
 * Shows a non-cancelable real-name form that collects a name and an ID card number, checks them,
 * and hands them to a SubmitCallback. The init block inflates the layout, binds the views, fills
 * in the texts and reports the show. Text and focus listeners then keep per-field flags, which
 * decide when each clear button shows and, through updateConfirmEnabled, when confirm is enabled.
 * A confirm tap checks the ID format and locks the buttons. It then submits through
 * authResultListener, which the caller uses to unlock them, and the caller later calls
 * onSubmitResult to close the dialog or show an error. The submitted flag tells dismiss whether to
 * still report onClose(2).
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.IdCardValidator
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.utils.DarkModeUtil
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.fallback.core.showToast
import com.hihonor.gamecenter.gamesdk.common.framework.data.ToastBean
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import com.hihonor.gamecenter.gcjointoperationsdk.layout.constraintlayout.widget.ConstraintLayout
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import callback.AuthResultListener
import callback.SubmitCallback
import auth.AuthSession
import common.DimensionUtil
import java.util.regex.Pattern

/**
 * The lint suppression covers the Resources.getDrawable call in init, which sets the window
 * background.
 */
@SuppressLint("UseCompatLoadingForDrawables")
class RealNameAuthDialog(
    context: Context,
    private var session: AuthSession,
    private val submitCallback: SubmitCallback,
) : BaseDialog(context) {
    /**
     * View references stay null until initView and the bind methods look them up, so every use
     * goes through a safe call.
     */
    private var titleView: TextView? = null
    private var confirmButton: Button? = null
    private var nameInput: EditText? = null
    private var nameErrorLine: View? = null
    private var idCardInput: EditText? = null
    private var idCardErrorLine: View? = null
    private var cancelButton: ImageView? = null
    private var explainView: TextView? = null
    private var remindView: TextView? = null
    private var scrollView: MaxHeightScrollView? = null
    private var clearNameButton: ImageView? = null
    private var clearIdCardButton: ImageView? = null
    private var rootLayout: ConstraintLayout? = null
    /**
     * True in landscape or on any pad; it sets the scroll view's maximum height and the root's
     * bottom margin.
     */
    private var isLandscape = false
    /**
     * These focus and non-empty flags feed refreshNameClear and refreshIdCardClear, which show a
     * clear button only for a focused, non-empty field.
     */
    private var nameFocused = false
    private var nameNotEmpty = false
    private var idCardFocused = false
    private var idCardNotEmpty = false
    /**
     * The two validity flags and interactive must all be true to enable confirm; idCardValid only
     * means the field is non-empty, and the format check runs on click.
     */
    private var nameValid = false
    private var idCardValid = false
    /**
     * Set before dismiss on cancel and on success, so the dismiss override does not also send
     * onClose(2).
     */
    private var submitted = false
    override var horizontalWidth: Int = 484
    /**
     * False while a submission is pending, which disables both confirm and cancel.
     */
    private var interactive = true
    /**
     * Used locally with false to lock the dialog and passed to onSubmit, so the caller can unlock
     * it with true; each call refreshes the button states.
     */
    private val authResultListener = object : AuthResultListener {
        override fun onResult(isSuccess: Boolean) {
            setInteractive(isSuccess)
            updateConfirmEnabled()
        }
    }
    /**
     * Held in a field so truncateName can remove and re-add this same watcher while it rewrites
     * the name text.
     */
    private var nameWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            // Sets the non-empty flag before refreshing the clear button, since the refresh reads
            // it.
            nameNotEmpty = editable.length > 0
            refreshNameClear()
            validateNameInput(editable, this)
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) { }
    }

    init {
        window?.setBackgroundDrawable(context.resources.getDrawable(ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)))
        initView()
    }

    /**
     * Cancel reports onClose(1) and a click with action "1", then closes the dialog.
     */
    private fun bindCancelButton() {
        cancelButton = findViewById(ResourceUtil.getIdId(context, "iv_cancel_dialog", R.id.iv_cancel_dialog))
        cancelButton?.setOnClickListener {
            submitCallback.onClose(1)
            // The second reporter argument records whether the ID field had any text when the
            // dialog was closed.
            if (idCardInput?.text.toString().isEmpty()) {
                session.reporter.reportClick("1", "0")
            } else {
                session.reporter.reportClick("1", "1")
            }
            // Marking the dialog as submitted keeps the dismiss override from adding an onClose(2)
            // after the onClose(1) above.
            submitted = true
            dismiss()
        }
    }

    private fun bindConfirmButton() {
        confirmButton = findViewById(ResourceUtil.getIdId(context, "btn_confirm", R.id.btn_confirm))
        confirmButton?.text = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_submit_to_chinese", R.string.game_sdk_submit_to_chinese))
        // Resets both flags before the first refresh, so confirm starts disabled until both fields
        // are filled.
        nameValid = false
        idCardValid = false
        updateConfirmEnabled()
        confirmButton?.setOnClickListener {
            // This is the only format check on the ID. On failure the underline turns red and the
            // dialog stays interactive.
            if (!IdCardValidator.isValid(idCardInput?.text.toString())) {
                val message = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_idcard_input_error_chinese", R.string.game_sdk_idcard_input_error_chinese))
                showToast(message)
                applyUnderlineState(idCardErrorLine, "error")
            } else {
                applyUnderlineState(idCardErrorLine, "unchecked")
                // Locks confirm and cancel until the caller answers through the listener.
                authResultListener.onResult(false)
                session.reporter.reportClick("0", "1")
                val name = nameInput?.text.toString()
                // Uppercasing turns a trailing lowercase x into X, and the ID is trimmed before it
                // is sent; the name is passed as typed.
                val idCard = idCardInput?.text.toString().uppercase()
                submitCallback.onSubmit(name, idCard.trim(), authResultListener)
            }
        }
    }

    private fun bindIdCardField() {
        idCardInput = findViewById(ResourceUtil.getIdId(context, "tv_identity_card", R.id.tv_identity_card))
        clearIdCardButton = findViewById(ResourceUtil.getIdId(context, "iv_del_id_card_input", R.id.iv_del_id_card_input))
        clearIdCardButton?.setOnClickListener {
            // Refreshes before clearing; clearing then fires the watcher, which clears
            // idCardNotEmpty and refreshes again, hiding the button.
            refreshIdCardClear()
            idCardInput?.text?.clear()
        }
        idCardInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Any non-empty text counts as valid here. For example, "1" enables confirm if the
                // name is also valid, and the click then rejects it.
                when {
                    editable.length > 0 -> {
                        idCardValid = true
                        idCardNotEmpty = true
                        refreshIdCardClear()
                    }
                    else -> {
                        idCardValid = false
                        idCardNotEmpty = false
                        refreshIdCardClear()
                    }
                }
                updateConfirmEnabled()
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) { }
        })
        // Focus colours the underline as checked and shows the clear button if there is text.
        // Losing focus resets the underline, which also wipes a red error state.
        idCardInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                applyUnderlineState(idCardErrorLine, "checked")
                idCardFocused = true
                refreshIdCardClear()
            } else {
                applyUnderlineState(idCardErrorLine, "unchecked")
                idCardFocused = false
                refreshIdCardClear()
            }
        }
    }

    /**
     * The cast assumes the root's layout params are MarginLayoutParams. The margin is 0 in
     * landscape or on a pad and 24dp in portrait.
     */
    private fun adjustBottomMargin() {
        if (rootLayout == null) return
        if (isLandscape) {
            val marginLayoutParams = rootLayout?.layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.bottomMargin = 0
            rootLayout?.layoutParams = marginLayoutParams
        } else {
            val marginLayoutParams = rootLayout?.layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.bottomMargin = DimensionUtil.dp2px(24)
            rootLayout?.layoutParams = marginLayoutParams
        }
    }

    /**
     * Closing by any path that did not set submitted, so not by the cancel button and not on
     * success, reports onClose(2).
     */
    override fun dismiss() {
        super.dismiss()
        if (!submitted) {
            submitCallback.onClose(2)
        }
    }

    /**
     * On a size change, the screen metrics are refreshed before the landscape flag, and the margin
     * is recomputed from the new flag.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        updateLandscapeFlag()
        adjustBottomMargin()
    }

    override fun show() {
        super.show()
        // Screen metrics are refreshed after the window is shown.
        ScreenUtil.refresh(context.resources)
    }

    /**
     * Order matters here: the content view must be set before any findViewById. The landscape flag
     * must be known before the scroll height is set. Confirm is bound before the fields, whose
     * listeners call updateConfirmEnabled, and explainView is found before its text is built.
     */
    private fun initView() {
        setContentView(ResourceUtil.getLayoutId(context, "gcjoint_sdk_dialog_common_smrz_title", R.layout.gcjoint_sdk_dialog_common_smrz_title))
        updateLandscapeFlag()
        // Back presses and outside touches do not close the dialog, so it closes through cancel,
        // success, or an outside call to dismiss.
        setCancelable(false)
        rootLayout = findViewById(ResourceUtil.getIdId(context, "rl_parent_layout", R.id.rl_parent_layout))
        titleView = findViewById(ResourceUtil.getIdId(context, "tv_title", R.id.tv_title))
        remindView = findViewById(ResourceUtil.getIdId(context, "tv_message", R.id.tv_message))
        nameErrorLine = findViewById(ResourceUtil.getIdId(context, "line_err_info_name", R.id.line_err_info_name))
        idCardErrorLine = findViewById(ResourceUtil.getIdId(context, "line_err_info_id_card", R.id.line_err_info_id_card))
        scrollView = findViewById(ResourceUtil.getIdId(context, "scroll_view", R.id.scroll_view))
        scrollView?.updateMaxHeight(isLandscape, 0)
        bindCancelButton()
        bindConfirmButton()
        bindNameField()
        bindIdCardField()
        titleView?.text = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_real_name_authentication_chinese", R.string.game_sdk_real_name_authentication_chinese))
        explainView = findViewById(ResourceUtil.getIdId(context, "tv_explain_message", R.id.tv_explain_message))
        setupRemindText()
        setupAuthHelpText()
        session.reporter.reportShow()
        adjustBottomMargin()
    }

    private fun bindNameField() {
        nameInput = findViewById(ResourceUtil.getIdId(context, "tv_name", R.id.tv_name))
        nameInput?.hint = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_input_full_name_hint", R.string.game_sdk_input_full_name_hint))
        clearNameButton = findViewById(ResourceUtil.getIdId(context, "iv_del_name_input", R.id.iv_del_name_input))
        clearNameButton?.setOnClickListener {
            refreshNameClear()
            nameInput?.text?.clear()
        }
        nameInput?.addTextChangedListener(nameWatcher)
        nameInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                applyUnderlineState(nameErrorLine, "checked")
                nameFocused = true
                refreshNameClear()
            } else {
                applyUnderlineState(nameErrorLine, "unchecked")
                nameFocused = false
                refreshNameClear()
            }
        }
    }

    /**
     * Inserts the help phrase into the explain template, finds where it ended up, and makes that
     * range clickable and red. For example, a 4-character phrase at offset 10 spans 10 to 14. If
     * anything throws, including a phrase that is not found, the plain explain string is used
     * instead.
     */
    private fun setupAuthHelpText() {
        try {
            val resources = context.resources
            val childString = resources.getString(ResourceUtil.getStringId(context, "game_sdk_honor_sdk_authentication_help_chinese", R.string.game_sdk_honor_sdk_authentication_help_chinese))
            val formattedText = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_honor_sdk_authentication_explain_chinese", R.string.game_sdk_honor_sdk_authentication_explain_chinese), childString)
            val spannableStringBuilder = SpannableStringBuilder()
            val linkStart = formattedText.indexOf(childString, 0, false)
            val linkText = SpannableStringBuilder(formattedText)
            // The click span opens the help page from the session's help URL.
            linkText.setSpan(LinkClickSpan(View.OnClickListener { openHelpPage(session.helpUrl) }), linkStart, linkStart + childString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val colorId = ResourceUtil.getColorId(context, "game_sdk_color_red_text", R.color.game_sdk_color_red_text)
            linkText.setSpan(ForegroundColorSpan(context.resources.getColor(colorId)), linkStart, linkStart + childString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(linkText)
            explainView?.text = spannableStringBuilder
            // LinkMovementMethod lets the clickable span receive taps, and the transparent
            // highlight hides the tap highlight.
            explainView?.movementMethod = LinkMovementMethod.getInstance()
            val transparentColor = ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)
            explainView?.highlightColor = context.resources.getColor(transparentColor)
        } catch (e: Exception) {
            explainView?.text = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_honor_sdk_authentication_explain_chinese", R.string.game_sdk_honor_sdk_authentication_explain_chinese))
        }
    }

    /**
     * Adds a themeMode query matching the current dark mode, so a URL with no query gets
     * "?themeMode=dark" or "?themeMode=light" appended. It then opens the page in the dialog web
     * view.
     */
    private fun openHelpPage(url: String) {
        val title = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_honor_sdk_authentication_common_problem_chinese", R.string.game_sdk_honor_sdk_authentication_common_problem_chinese))
        val themeMode = if (DarkModeUtil.isDarkMode(context)) "dark" else "light"
        val builder = Uri.parse(url).buildUpon()
        builder.appendQueryParameter("themeMode", themeMode)
        val pageUrl = builder.build().toString()
        WebViewActivity.launchDialogWebView(7, pageUrl, title, session, 0)
        // Reports action "2", using the same ID-empty flag as the cancel report.
        if (idCardInput?.text.toString().isEmpty()) {
            session.reporter.reportClick("2", "0")
        } else {
            session.reporter.reportClick("2", "1")
        }
    }

    /**
     * Builds the same kind of spanned text as setupAuthHelpText, but only colours the inserted
     * phrase red and adds no click. It falls back to the plain remind string on any exception.
     */
    private fun setupRemindText() {
        try {
            val resources = context.resources
            val childString = resources.getString(ResourceUtil.getStringId(context, "game_sdk_can_not_play_game_chinese", R.string.game_sdk_can_not_play_game_chinese))
            val formattedText = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_honor_sdk_authentication_remind_chinese", R.string.game_sdk_honor_sdk_authentication_remind_chinese), childString)
            val spannableStringBuilder = SpannableStringBuilder()
            val linkStart = formattedText.indexOf(childString, 0, false)
            val linkText = SpannableStringBuilder(formattedText)
            val colorId = ResourceUtil.getColorId(context, "game_sdk_color_red_text", R.color.game_sdk_color_red_text)
            linkText.setSpan(ForegroundColorSpan(context.resources.getColor(colorId)), linkStart, linkStart + childString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(linkText)
            remindView?.text = spannableStringBuilder
        } catch (e: Exception) {
            remindView?.text = context.resources.getString(ResourceUtil.getStringId(context, "game_sdk_honor_sdk_authentication_remind_chinese", R.string.game_sdk_honor_sdk_authentication_remind_chinese))
        }
    }

    /**
     * Without a window manager the previous value is kept. A pad always counts as landscape,
     * whatever its orientation.
     */
    private fun updateLandscapeFlag() {
        if (window?.windowManager != null) {
            isLandscape = isLandscape() || DeviceUtil.isPad()
        }
    }

    /**
     * Shows the button only for a focused, non-empty field. Unfocused or empty both hide it.
     */
    private fun refreshNameClear() {
        when {
            !nameFocused -> {
                clearNameButton?.visibility = View.GONE
            }
            nameNotEmpty -> {
                clearNameButton?.visibility = View.VISIBLE
            }
            else -> {
                clearNameButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule as refreshNameClear, applied to the ID field.
     */
    private fun refreshIdCardClear() {
        when {
            !idCardFocused -> {
                clearIdCardButton?.visibility = View.GONE
            }
            idCardNotEmpty -> {
                clearIdCardButton?.visibility = View.VISIBLE
            }
            else -> {
                clearIdCardButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Truncates first, then checks the possibly shortened text. "Ab1" turns red and becomes
     * invalid, text without ASCII letters or digits becomes valid, and an empty field is invalid
     * and keeps its last colour.
     */
    private fun validateNameInput(editable: Editable, textWatcher: TextWatcher) {
        if (editable.isNotEmpty()) {
            val text = truncateName(editable, textWatcher)
            // letters or digits mark the name as invalid
            if (containsAlphanumeric(text)) {
                nameInput?.setTextColor(context.resources.getColor(ResourceUtil.getColorId(context, "game_sdk_red_error_info_color", R.color.game_sdk_red_error_info_color)))
                nameValid = false
            } else {
                nameInput?.setTextColor(context.resources.getColor(ResourceUtil.getColorId(context, "game_sdk_magic_color_text_primary", R.color.game_sdk_magic_color_text_primary)))
                nameValid = true
            }
        } else {
            nameValid = false
        }
        // Runs on every path, so confirm always reflects the new name state.
        updateConfirmEnabled()
    }

    /**
     * Confirm needs both fields valid and the dialog interactive, while cancel only depends on
     * interactive.
     */
    private fun updateConfirmEnabled() {
        confirmButton?.isEnabled = nameValid && idCardValid && interactive
        cancelButton?.isEnabled = interactive
    }

    private fun showToast(message: String) {
        session.hostActivity.showToast(ToastBean(0, text = message))
    }

    /**
     * State strings other than these three leave the view unchanged.
     */
    private fun applyUnderlineState(target: View?, state: String) {
        when (state) {
            "checked" -> target?.setBackgroundColor(context.resources.getColor(ResourceUtil.getColorId(context, "game_sdk_color_underline_checked", R.color.game_sdk_color_underline_checked)))
            "unchecked" -> target?.setBackgroundColor(context.resources.getColor(ResourceUtil.getColorId(context, "game_sdk_color_underline_unchecked", R.color.game_sdk_color_underline_unchecked)))
            "error" -> target?.setBackgroundColor(context.resources.getColor(ResourceUtil.getColorId(context, "game_sdk_red_error_info_color", R.color.game_sdk_red_error_info_color)))
        }
    }

    // Cuts the name to 50 characters, rewriting the field without re-triggering the watcher
    private fun truncateName(editable: Editable, textWatcher: TextWatcher): String {
        // For 53 characters, the first 50 are written back with the cursor at the end. Removing
        // the watcher first stops setText from re-entering validateNameInput. Text of exactly 50
        // is also rewritten, with no change. On any exception, the unmodified text is returned.
        return try {
            if (editable.length >= 50) {
                nameInput?.removeTextChangedListener(textWatcher)
                val substring = editable.toString().substring(0, 50)
                try {
                    nameInput?.setText(substring)
                    val length = substring.length
                    nameInput?.setSelection(length)
                    nameInput?.addTextChangedListener(textWatcher)
                } catch (e: Exception) {
                    // no-op
                }
                substring
            } else {
                editable.toString()
            }
        } catch (e: Exception) {
            editable.toString()
        }
    }

    private fun containsAlphanumeric(value: String): Boolean {
        // Finds one ASCII letter or digit anywhere in the value; other scripts and punctuation
        // never match.
        return Pattern.compile("[a-zA-Z0-9]").matcher(value).find()
    }

    /**
     * Only the exact string "success" closes the dialog, and it marks the dialog submitted so
     * dismiss sends no onClose(2). Any other string is toasted and the dialog stays open, leaving
     * the interactive state to authResultListener.
     */
    fun onSubmitResult(errorString: String) {
        if (errorString == "success") {
            submitted = true
            dismiss()
        } else {
            showToast(errorString)
        }
    }

    /**
     * Only stores the flag; the buttons change on the next updateConfirmEnabled call.
     */
    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    /**
     * Factory for the dialog. create uses the factory's context and throws if that context is
     * null.
     */
    class Builder(
        session: AuthSession,
        private val submitCallback: SubmitCallback,
    ) : DialogFactory<RealNameAuthDialog>(session, 0) {
        override fun create(): RealNameAuthDialog {
            val context = context!!
            return RealNameAuthDialog(context, session, submitCallback)
        }
    }
}
