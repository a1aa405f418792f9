/*
 * Robolectric tests for the login, real-name and privacy dialogs, all shown through one
 * AuthSession. The session's event sink collects ReportEvents into events, and its activityStarter
 * collects intents into started instead of launching them. One listener object records each answer
 * as a word in calls. So each test shows dialogs, clicks buttons or dismisses them, and then
 * compares the order of answers and the values of the reported events. The dialog-based tests run
 * on a 780×360 dp landscape screen to check the window width.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import auth.AuthSession
import callback.AuthResultListener
import callback.SubmitCallback
import com.hihonor.gamecenter.fallback.core.bean.LoginRealNameActivityConfig
import com.hihonor.gamecenter.fallback.core.bean.LoginRealNameActivityConfig.ConfigContent
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.report.ReportEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import listener.DialogListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginDialogsTest {
    private lateinit var session: AuthSession
    private val events = ArrayList<ReportEvent>()
    private val calls = ArrayList<String>()
    private val started = ArrayList<Intent>()
    /**
     * Id A7, two image addresses, then the login tips text and the real-name tips text that the
     * dialogs show.
     */
    private val config = LoginRealNameActivityConfig(
        "A7", ConfigContent("http://127.0.0.1:1/c.png", "http://127.0.0.1:1/h.png", "Login tips", "Real-name tips"),
    )

    /**
     * One object serves as both DialogListener types, so every dialog's answer goes into the same
     * calls list.
     */
    private val listener = object : DialogListener, callback.DialogListener {
        override fun cancel() { calls.add("cancel") }
        override fun proceed() { calls.add("proceed") }
        override fun onDismiss() { calls.add("dismiss") }
        override fun onGotIt() { calls.add("gotIt") }
        override fun onCancel(reason: Int) { calls.add("cancel$reason") }
        override fun onAgree() { calls.add("agree") }
    }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        session = AuthSession(activity, "com.example.game", eventSink = { events.add(it) })
        session.activityStarter = auth.ActivityStarter { started.add(it) }
    }

    private fun show(factory: com.hihonor.gamecenter.fallback.core.dialog.DialogFactory<*>): BaseDialog {
        session.dialogController.enqueue(factory)
        shadowOf(Looper.getMainLooper()).idle()
        return session.dialogController.currentDialog!!
    }

    private fun <T : View> BaseDialog.view(id: Int): T = findViewById(id)

    private fun BaseDialog.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Finds the one LinkClickSpan whose covered text equals name and clicks it. single throws if
     * no span or more than one matches.
     */
    private fun TextView.clickLink(name: String) {
        val text = this.text as Spanned
        text.getSpans(0, text.length, LinkClickSpan::class.java)
            .single { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == name }
            .onClick(this)
    }

    /**
     * Joins each event's values with "/" in map order, so id A7 with type 1 is read as "1/A7".
     */
    private fun values(code: String) = events.filter { it.code == code }.map { it.values.values.joinToString("/") }

    /** Opened in landscape, the window keeps the 484 dp that BaseDialog gives it. */
    private fun assertLandscapeWidth(dialog: BaseDialog) {
        // Converts 484 dp to pixels and rounds half up. At density 1.5 this gives 484 × 1.5 + 0.5
        // = 726.5, which becomes 726.
        val width = (484 * dialog.context.resources.displayMetrics.density + 0.5f).toInt()
        assertEquals(width to width, dialog.window!!.attributes.width to dialog.window!!.decorView.width)
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land")
    fun confirmLoginShowsTheConfigAndAnswersOnceByButtonOrClose() {
        session.configRepository.config = config
        val dialog = show(ConfirmLoginDialog.ConfirmLoginDialogFactory(session, listener))
        assertLandscapeWidth(dialog)
        assertEquals("Login tips", dialog.text(R.id.title_login_tv))
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.title_cover_iv).visibility)
        dialog.view<View>(R.id.btn_continue_login).performClick()
        dialog.dismiss()

        session.configRepository.config = null
        val plain = show(ConfirmLoginDialog.ConfirmLoginDialogFactory(session, listener))
        // Without a config the title text is hidden.
        assertEquals(View.GONE, plain.view<View>(R.id.title_login_tv).visibility)
        plain.view<View>(R.id.btn_quit_game).performClick()
        plain.dismiss()
        show(ConfirmLoginDialog.ConfirmLoginDialogFactory(session, listener)).dismiss()

        // Continue gives proceed and quit gives cancel. The third dialog, dismissed with no
        // button, also answers proceed. Only the run with a config reports view "1/A7"; the others
        // report "2/".
        assertEquals(listOf("proceed", "cancel", "proceed"), calls)
        assertEquals(listOf("com.example.game"), values("E15"))
        assertEquals(listOf("1/A7", "2/", "2/"), values("view"))
        assertEquals(listOf("A7/2/1", "/1/2"), values("activity_click"))
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land")
    fun realNameNotificationShowsTheTipsAndAnswersOnceByButtonOrClose() {
        session.configRepository.config = config
        val dialog = show(RealNameNotificationDialog.RealNameNotificationDialogFactory(session, listener))
        assertLandscapeWidth(dialog)
        assertEquals("Real-name tips", dialog.text(R.id.notification_sub_content_tv))
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.iv_activity_pic).visibility)
        dialog.view<View>(R.id.btn_close).performClick()
        dialog.dismiss()
        show(RealNameNotificationDialog.RealNameNotificationDialogFactory(session, listener))
            .apply { view<View>(R.id.btn_back_real_name).performClick() }.dismiss()
        session.configRepository.config = null
        show(RealNameNotificationDialog.RealNameNotificationDialogFactory(session, listener)).dismiss()

        // The close button answers cancel, while the back button and a plain dismiss both answer
        // dismiss. button_click tells close (1) from back (2).
        assertEquals(listOf("cancel", "dismiss", "dismiss"), calls)
        assertEquals(2, values("E25").size)
        assertEquals(listOf("1/A7", "1/A7", "2/"), values("view"))
        assertEquals(listOf("1/A7", "2/A7"), values("button_click"))
    }

    /**
     * The submit callback records name and ID and keeps the result listener, so the test can
     * answer the submission itself.
     */
    private fun realNameAuth(): BaseDialog = show(RealNameAuthDialog.Builder(session, object : SubmitCallback {
        override fun onSubmit(name: String, idCard: String, listener: AuthResultListener) {
            calls.add("submit $name $idCard")
            this@LoginDialogsTest.resultListener = listener
        }

        override fun onClose(reason: Int) { calls.add("close$reason") }
    }))

    private var resultListener: AuthResultListener? = null

    @Test
    fun realNameAuthChecksTheIdLocksWhileSubmittedAndClosesOnSuccess() {
        val dialog = realNameAuth() as RealNameAuthDialog
        val confirm = dialog.view<View>(R.id.btn_confirm)
        val cancel = dialog.view<View>(R.id.iv_cancel_dialog)
        val idLine = dialog.view<View>(R.id.line_err_info_id_card)
        // Confirm stays off until both fields have text. An ID with a wrong check digit still
        // turns it on, because the check happens only on click.
        assertFalse(confirm.isEnabled)
        dialog.view<EditText>(R.id.tv_name).setText("张三")
        dialog.view<EditText>(R.id.tv_identity_card).setText("110105194912310021")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals("This ID number is not valid. Check it and try again.", ShadowToast.getTextOfLatestToast())
        // A refused ID shows a toast and turns the line under the ID field red.
        assertEquals(dialog.context.getColor(R.color.game_sdk_red_error_info_color), (idLine.background as ColorDrawable).color)

        // A lower-case x is accepted and submitted as an upper-case X, as the submit entry below
        // shows.
        dialog.view<EditText>(R.id.tv_identity_card).setText("11010519491231002x")
        confirm.performClick()
        // While a submission is pending, confirm and cancel are both off. The listener's result
        // turns them on again, but the dialog closes only when onSubmitResult gets "success". Any
        // other text is shown as a toast.
        assertFalse(confirm.isEnabled || cancel.isEnabled)
        resultListener!!.onResult(true)
        assertTrue(confirm.isEnabled && cancel.isEnabled)
        dialog.onSubmitResult("Name and ID do not match")
        assertEquals("Name and ID do not match", ShadowToast.getTextOfLatestToast())
        dialog.onSubmitResult("success")
        assertFalse(dialog.isShowing)

        realNameAuth().view<View>(R.id.iv_cancel_dialog).performClick()
        realNameAuth().dismiss()
        // The cancel icon closes with reason 1, and a plain dismiss closes with reason 2.
        assertEquals(listOf("submit 张三 11010519491231002X", "close1", "close2"), calls)
        assertEquals(listOf("0/1", "1/0"), values("button_click"))
    }

    @Test
    fun realNameNameRulesAndHelpLink() {
        val dialog = realNameAuth()
        val name = dialog.view<EditText>(R.id.tv_name)
        dialog.view<EditText>(R.id.tv_identity_card).setText("11010519491231002X")
        // A name with a digit or Latin letters keeps confirm off. Input stops at 50 characters,
        // and 50 Chinese characters are accepted.
        name.setText("张三1")
        assertFalse(dialog.view<View>(R.id.btn_confirm).isEnabled)
        name.setText("Zhang")
        assertFalse(dialog.view<View>(R.id.btn_confirm).isEnabled)
        name.setText("名".repeat(60))
        assertEquals("名".repeat(50), name.text.toString())
        assertTrue(dialog.view<View>(R.id.btn_confirm).isEnabled)

        session.helpUrl = "http://127.0.0.1:1/help"
        dialog.view<TextView>(R.id.tv_explain_message).clickLink("Verification help")
        // The help link adds themeMode=light to helpUrl and opens it titled Common questions.
        assertEquals("http://127.0.0.1:1/help?themeMode=light", started.single().getStringExtra("privacy_url"))
        assertEquals("Common questions", started.single().getStringExtra("privacy_title"))
    }

    private fun privacy(agreement: String?, privacy: String?) =
        show(CnPrivacyUpdateDialog.Builder(session, agreement, privacy, listener))

    @Test
    fun privacyUpdateAnswersOnceAndItsNamesOpenTheAgreements() {
        val dialog = privacy("New terms", "New privacy")
        dialog.view<View>(R.id.btn_confirm).performClick()
        dialog.dismiss()
        privacy("New terms", null).view<View>(R.id.btn_cancel).performClick()
        privacy(null, "New privacy").view<View>(R.id.got_it).performClick()
        val last = privacy(null, null)
        last.dismiss()
        // Both texts and confirm give agree. Agreement only and cancel give cancel1. Privacy only
        // and got it give gotIt. Neither text and a dismiss give cancel2.
        assertEquals(listOf("agree", "cancel1", "gotIt", "cancel2"), calls)

        val message = last.view<TextView>(R.id.tv_sub_message_2)
        // The agreement links open fixed addresses even when both update texts were null.
        message.clickLink("User Agreement")
        message.clickLink("Privacy Statement")
        assertEquals(listOf("https://gamesdk.example.com/legal/user-agreement", "https://gamesdk.example.com/legal/privacy-statement"),
            started.map { it.getStringExtra("privacy_url") })
        assertEquals(listOf("User Agreement", "Privacy Statement"), started.map { it.getStringExtra("privacy_title") })
    }

    @Test
    fun privacyUpdateTextsDecideTheSectionsAndButtons() {
        // The visible flags are read in this order: update info, agreement log, privacy log, got
        // it, cancel.
        val ids = listOf(R.id.cl_update_info, R.id.tv_agreement_update_log, R.id.tv_privacy_update_log, R.id.got_it, R.id.btn_cancel)
        fun shown(a: String?, p: String?) = privacy(a, p).let { d ->
            ids.joinToString("") { if (d.view<View>(it).visibility == View.VISIBLE) "1" else "0" }.also { d.dismiss() }
        }
        assertEquals("11101", shown("New terms", "New privacy"))
        // An empty text counts as no text. Got it appears only when the privacy text alone is
        // given, and then cancel is hidden.
        assertEquals("11001", shown("New terms", ""))
        assertEquals("10110", shown(null, "New privacy"))
        assertEquals("00001", shown("", null))
    }
}
