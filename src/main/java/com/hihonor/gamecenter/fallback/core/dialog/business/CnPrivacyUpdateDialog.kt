/*
 * Shows a non-cancelable dialog asking the user to accept an updated user agreement and privacy
 * statement, with optional change notes for each. initView inflates a centered layout for
 * landscape or pads and a bottom-anchored one otherwise. It then binds the views, picks which
 * change-note sections and which dismiss button appear, and builds a message whose agreement and
 * privacy names open a web page. Button clicks go to DialogListener, and isClickDismiss, shared by
 * the click handlers and dismiss(), makes only non-button dismissals report onCancel(2). The
 * scroll view's max height is recomputed on show and after screen size changes, which also rerun
 * initView; scroll callbacks toggle the button gradient view.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.AgreementUrls
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import com.hihonor.gamecenter.gcjointoperationsdk.layout.constraintlayout.widget.ConstraintLayout
import androidx.annotation.Keep
import auth.AuthSession
import common.FormatUtil
import listener.DialogListener

/**
 * Empty or null change-note strings hide their sections. The session is forwarded to the web view
 * launch. Because initView runs from init, the views are built as soon as the object is
 * constructed, before show().
 */
@SuppressLint("UseCompatLoadingForDrawables")
@Keep
class CnPrivacyUpdateDialog(
    context: Context,
    private val session: AuthSession,
    private var agreementUpdateContent: String?,
    private var privacyUpdateContent: String?,
    private val listener: DialogListener
) : BaseDialog(context) {

    /**
     * Bounded-height container for the message text. setScrollViewMaxHeight sets its limit, and
     * its scroll callbacks drive the gradient view.
     */
    private var scrollView: MaxHeightScrollView? = null
    private var titleTv: TextView? = null
    /**
     * Hidden when only the privacy statement has change notes, leaving "got it" and agree as the
     * ways out.
     */
    private var btn_cancel: ImageView? = null
    private var btn_confirm: TextView? = null
    private var tv_sub_message: TextView? = null
    private var tv_sub_message_2: TextView? = null
    private var buttonGradientLayout: View? = null
    /**
     * Recorded by initView for the layout it inflated and passed to every updateMaxHeight call.
     */
    private var isCenterLayout = false
    /**
     * Each button handler sets this to true before calling dismiss(), and dismiss() reports
     * onCancel(2) only while it is false. Nothing in this class resets it, so once a button was
     * clicked, later dismissals of the same instance report nothing.
     */
    var isClickDismiss = false

    override var horizontalWidth: Int = 336

    /**
     * Both URLs are resolved once at construction, and the link click lambdas read these fields
     * when tapped.
     */
    private var mUserAgreementUrl = AgreementUrls.getUrl(0, context)
    private var mPrivacyStatementUrl = AgreementUrls.getUrl(1, context)

    /**
     * Base value passed to updateMaxHeight; only a landscape phone with a multi-line title adds to
     * it.
     */
    private var mOtherHeight = 50

    /**
     * Read by setScrollViewMaxHeight, where only a value of 2 or more changes the sizing branch.
     */
    internal var mTitleLineCount = 1

    init {
        initView()
    }

    /**
     * Also rerun by onScreenSizeChanged, so it must be repeatable: each call re-inflates the
     * content view for the current orientation and rebinds every field and listener.
     */
    private fun initView() {
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window?.let {
            val transparentBackground = context.getDrawable(
                ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)
            )
            it.setBackgroundDrawable(transparentBackground)
        }
        // The layout and gravity are chosen only when the window has a window manager, and
        // isCenterLayout always matches the layout inflated.
        val windowManager = window?.windowManager
        if (windowManager != null) {
            // Landscape and pads use the centered layout, phones in portrait the bottom sheet
            if (isLandscape() || DeviceUtil.isPad()) {
                isCenterLayout = true
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_privacy_update_land",
                        R.layout.gcjoint_sdk_dialog_privacy_update_land
                    )
                )
                window?.setGravity(Gravity.CENTER)
            } else {
                isCenterLayout = false
                setContentView(
                    ResourceUtil.getLayoutId(
                        context,
                        "gcjoint_sdk_dialog_privacy_update_port",
                        R.layout.gcjoint_sdk_dialog_privacy_update_port
                    )
                )
                window?.setGravity(Gravity.BOTTOM)
            }
        }
        // Back presses and outside touches do not close the dialog, so it ends through the buttons
        // or a call to dismiss().
        setCancelable(false)
        titleTv = findViewById(ResourceUtil.getIdId(context, "game_sdk_title", R.id.game_sdk_title))
        btn_cancel = findViewById(ResourceUtil.getIdId(context, "btn_cancel", R.id.btn_cancel))
        btn_confirm = findViewById(ResourceUtil.getIdId(context, "btn_confirm", R.id.btn_confirm))
        tv_sub_message = findViewById(ResourceUtil.getIdId(context, "tv_sub_message", R.id.tv_sub_message))
        tv_sub_message_2 = findViewById(ResourceUtil.getIdId(context, "tv_sub_message_2", R.id.tv_sub_message_2))
        scrollView = findViewById(ResourceUtil.getIdId(context, "scroll_view", R.id.scroll_view))
        buttonGradientLayout = findViewById(ResourceUtil.getIdId(context, "ll_button_gradient", R.id.ll_button_gradient))
        titleTv?.text = context.resources.getString(
            ResourceUtil.getStringId(context, "game_sdk_privacy_agreement_update", R.string.game_sdk_privacy_agreement_update)
        )
        btn_confirm?.text = context.resources.getString(
            ResourceUtil.getStringId(context, "game_sdk_agree", R.string.game_sdk_agree)
        )
        // These views are used without null checks, so both layouts must contain these ids.
        val clUpdateInfo = findViewById<ConstraintLayout>(
            ResourceUtil.getIdId(context, "cl_update_info", R.id.cl_update_info)
        )
        val gotIt = findViewById<Button>(ResourceUtil.getIdId(context, "got_it", R.id.got_it))
        val agreementUpdateLogTitle = findViewById<TextView>(
            ResourceUtil.getIdId(context, "tv_agreement_update_log_title", R.id.tv_agreement_update_log_title)
        )
        val agreementUpdateLog = findViewById<TextView>(
            ResourceUtil.getIdId(context, "tv_agreement_update_log", R.id.tv_agreement_update_log)
        )
        val privacyUpdateLogTitle = findViewById<TextView>(
            ResourceUtil.getIdId(context, "tv_privacy_update_log_title", R.id.tv_privacy_update_log_title)
        )
        val privacyUpdateLog = findViewById<TextView>(
            ResourceUtil.getIdId(context, "tv_privacy_update_log", R.id.tv_privacy_update_log)
        )
        // Null text leaves the view empty; visibility is decided separately below.
        agreementUpdateLog.text = agreementUpdateContent
        privacyUpdateLog.text = privacyUpdateContent
        // TextUtils.isEmpty treats null and "" alike.
        val privacyUpdateContentIsEmpty = TextUtils.isEmpty(privacyUpdateContent)
        val agreementUpdateContentIsEmpty = TextUtils.isEmpty(agreementUpdateContent)
        // If both notes are empty, the whole info block and "got it" are hidden, while cancel and
        // agree remain. If only the privacy note is set, its section and "got it" show and cancel
        // hides. If the agreement note is set, its section shows, the privacy section follows its
        // own emptiness, and "got it" hides.
        clUpdateInfo.visibility = View.VISIBLE
        if (agreementUpdateContentIsEmpty) {
            agreementUpdateLogTitle.visibility = View.GONE
            agreementUpdateLog.visibility = View.GONE
            if (privacyUpdateContentIsEmpty) {
                privacyUpdateLogTitle.visibility = View.GONE
                privacyUpdateLog.visibility = View.GONE
                clUpdateInfo.visibility = View.GONE
                gotIt.visibility = View.GONE
            } else {
                // Only the privacy statement changed: acknowledge with "got it" instead of cancel
                privacyUpdateLogTitle.visibility = View.VISIBLE
                privacyUpdateLog.visibility = View.VISIBLE
                gotIt.visibility = View.VISIBLE
                btn_cancel?.visibility = View.GONE
            }
        } else {
            agreementUpdateLogTitle.visibility = View.VISIBLE
            agreementUpdateLog.visibility = View.VISIBLE
            if (privacyUpdateContentIsEmpty) {
                privacyUpdateLogTitle.visibility = View.GONE
                privacyUpdateLog.visibility = View.GONE
            } else {
                privacyUpdateLogTitle.visibility = View.VISIBLE
                privacyUpdateLog.visibility = View.VISIBLE
            }
            gotIt.visibility = View.GONE
        }
        // The title view and this dialog are handed to TitleLayoutListener, which is called on
        // each global layout pass of the title.
        titleTv?.let {
            it.viewTreeObserver.addOnGlobalLayoutListener(
                TitleLayoutListener(
                    it,
                    this
                )
            )
        }
        setPrivacyUpdateMessage()
        // Each handler closes the dialog first and then calls the listener, with isClickDismiss
        // already set so dismiss() adds no onCancel(2).
        gotIt.setOnClickListener {
            isClickDismiss = true
            dismiss()
            listener.onGotIt()
        }
        btn_cancel?.setOnClickListener {
            isClickDismiss = true
            dismiss()
            // The cancel button reports 1, while dismissals not caused by a button report 2 from
            // dismiss().
            listener.onCancel(1)
        }
        btn_confirm?.setOnClickListener {
            isClickDismiss = true
            dismiss()
            listener.onAgree()
        }
        // Scrolling shows the gradient, reaching the end hides it, and a change in scrollability
        // sets it to match.
        scrollView?.setMeasureMaxHeight(true)
        scrollView?.setOnScrollListener(object : MaxHeightScrollView.ScrollListener {
            override fun onScrollEnd() {
                updateGradationView(false)
            }

            override fun onScrollableChanged(isCanScroll: Boolean) {
                updateGradationView(isCanScroll)
            }

            override fun onScrolled(scrollY: Int) {
                updateGradationView(true)
            }
        })
    }

    /**
     * Picks the page title from the flag and opens the URL with this dialog's session.
     */
    @Keep
    private fun jumpToWeb(url: String, isPrivacyStatement: Boolean) {
        var title: String
        if (isPrivacyStatement) {
            title = context.resources.getString(
                ResourceUtil.getStringId(context, "game_sdk_honor_sdk_privacy_statement", R.string.game_sdk_honor_sdk_privacy_statement)
            )
        } else {
            title = context.resources.getString(
                ResourceUtil.getStringId(context, "game_sdk_honor_sdk_user_agreement", R.string.game_sdk_honor_sdk_user_agreement)
            )
        }
        WebViewActivity.launchDialogWebView(6, url, title, session, 0)
    }

    /**
     * Builds two texts. message1 is a plain string. message2 is an HTML-formatted string with the
     * agreement and privacy names inserted as format arguments, then given link and color spans
     * over those names.
     */
    private fun setPrivacyUpdateMessage() {
        val agreement = context.resources.getString(
            ResourceUtil.getStringId(context, "game_sdk_welcome_service_agerrment_new", R.string.game_sdk_welcome_service_agerrment_new)
        )
        val privacy = context.resources.getString(
            ResourceUtil.getStringId(context, "game_sdk_welcome_service_privacy_new", R.string.game_sdk_welcome_service_privacy_new)
        )
        val message1 = context.resources.getString(
            ResourceUtil.getStringId(context, "game_sdk_privacy_update_content_1", R.string.game_sdk_privacy_update_content_1)
        )
        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // one-argument overload.
        val message2: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                context.resources.getString(
                    ResourceUtil.getStringId(context, "game_sdk_privacy_update_content_2", R.string.game_sdk_privacy_update_content_2),
                    agreement,
                    privacy
                ),
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(
                context.resources.getString(
                    ResourceUtil.getStringId(context, "game_sdk_privacy_update_content_2", R.string.game_sdk_privacy_update_content_2),
                    agreement,
                    privacy
                )
            )
        }
        // Make the agreement and privacy names clickable links in the message
        val privacyUpdateContent = SpannableStringBuilder(message2)
        // The index is searched in the rendered Spanned text, with HTML tags already removed, so
        // the span offsets match the visible characters. For example, a 4-character name found at
        // 10 is spanned over 10..14. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // out of the span.
        val agreementIndex = message2.indexOf(agreement)
        privacyUpdateContent.setSpan(
            LinkClickSpan(View.OnClickListener { jumpToWeb(mUserAgreementUrl, false) }),
            agreementIndex,
            agreementIndex + agreement.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Same range as the link span, so the clickable name is drawn in the emphasis color.
        privacyUpdateContent.setSpan(
            ForegroundColorSpan(
                context.resources.getColor(
                    ResourceUtil.getColorId(
                        context,
                        "game_sdk_color_dialog_btn_emphasize_enable",
                        R.color.game_sdk_color_dialog_btn_emphasize_enable
                    )
                )
            ),
            agreementIndex,
            agreementIndex + agreement.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Searched separately, so each name gets its own first occurrence in the text.
        val privacyIndex = message2.indexOf(privacy)
        privacyUpdateContent.setSpan(
            LinkClickSpan(View.OnClickListener { jumpToWeb(mPrivacyStatementUrl, true) }),
            privacyIndex,
            privacyIndex + privacy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyUpdateContent.setSpan(
            ForegroundColorSpan(
                context.resources.getColor(
                    ResourceUtil.getColorId(
                        context,
                        "game_sdk_color_dialog_btn_emphasize_enable",
                        R.color.game_sdk_color_dialog_btn_emphasize_enable
                    )
                )
            ),
            privacyIndex,
            privacyIndex + privacy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // LinkMovementMethod routes taps to clickable spans in the text, and the transparent
        // highlight color hides the pressed-state background.
        tv_sub_message?.text = message1
        tv_sub_message?.movementMethod = LinkMovementMethod.getInstance()
        tv_sub_message?.highlightColor = context.resources.getColor(
            ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)
        )
        tv_sub_message_2?.text = privacyUpdateContent
        tv_sub_message_2?.movementMethod = LinkMovementMethod.getInstance()
        tv_sub_message_2?.highlightColor = context.resources.getColor(
            ResourceUtil.getColorId(context, "game_sdk_transparent", R.color.game_sdk_transparent)
        )
    }

    /**
     * A portrait phone gets the base height. A landscape phone with a title of 2 or more lines
     * gets the base plus half of otherOutlierHeight; for example, 40f halves to 20f before
     * FormatUtil makes it an Int added to 50. Pads in any orientation and single-line landscape
     * titles get the base. Callers in this class pass the default 0f, which adds nothing.
     */
    internal fun setScrollViewMaxHeight(otherOutlierHeight: Float = 0f) {
        val isPad = DeviceUtil.isPad()
        if (!isLandscape() && !isPad) {
            scrollView?.updateMaxHeight(isCenterLayout, mOtherHeight)
        } else if (!isPad && mTitleLineCount >= 2) {
            // A multi-line title in landscape reserves half of the extra height
            var plusHeight = 0
            if (otherOutlierHeight > 0f)
                plusHeight = FormatUtil.formatToInt(otherOutlierHeight / 2)
            scrollView?.updateMaxHeight(isCenterLayout, mOtherHeight + plusHeight)
        } else {
            scrollView?.updateMaxHeight(isCenterLayout, mOtherHeight)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the gradient's layout space, so the buttons do not shift as
     * it toggles.
     */
    private fun updateGradationView(show: Boolean) {
        if (show) {
            buttonGradientLayout?.visibility = View.VISIBLE
        } else {
            buttonGradientLayout?.visibility = View.INVISIBLE
        }
    }

    /**
     * Any dismissal not started by a button, such as a direct dismiss() call, reports onCancel(2)
     * after the dialog closes.
     */
    override fun dismiss() {
        super.dismiss()
        if (!isClickDismiss) {
            listener.onCancel(2)
        }
    }

    /**
     * Screen metrics are refreshed before the layout is rebuilt and the scroll height recomputed,
     * so both run after the refresh.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        ScreenUtil.refresh(context.resources)
        initView()
        setScrollViewMaxHeight()
    }

    /**
     * The max height is applied after super.show(), once the dialog is showing.
     */
    override fun show() {
        super.show()
        setScrollViewMaxHeight()
    }

    /**
     * Holds the change notes and listener until create(); the session and 0 go to DialogFactory,
     * and create() uses the factory's context.
     */
    class Builder(
        session: AuthSession,
        private var agreementUpdateContent: String?,
        private var privacyUpdateContent: String?,
        private val listener: DialogListener
    ) : DialogFactory<CnPrivacyUpdateDialog>(session, 0) {
        override fun create(): CnPrivacyUpdateDialog {
            // context must be set before create(), otherwise !! throws a
            // NullPointerException.
            return CnPrivacyUpdateDialog(context!!, session, agreementUpdateContent, privacyUpdateContent, listener)
        }
    }
}
