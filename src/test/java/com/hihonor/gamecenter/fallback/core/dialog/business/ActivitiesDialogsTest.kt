/*
 * Robolectric tests for the activity, announcement, full-screen announcement, custom activity and
 * quit-game dialogs, run through an AuthSession whose ActivityStarter records intents instead of
 * launching them. Each test shows or enqueues dialogs, idles the main looper and clicks views by
 * id. It then checks cover heights, texts, the intents started, how often the DismissListener
 * fired, and the values of reported events picked by code and key. Some clicks first open a
 * confirmation prompt, found as the latest ShadowDialog and answered before the dialog below
 * reacts. SessionManager keeps a record per game package that links a dialog to the web page it
 * opened.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import auth.ActivityStarter
import auth.AuthSession
import callback.DismissListener
import com.hihonor.gamecenter.fallback.core.activity.WebViewActivity
import com.hihonor.gamecenter.fallback.core.bean.UnionActivities
import com.hihonor.gamecenter.fallback.core.bean.UnionAnnouncements
import com.hihonor.gamecenter.fallback.core.bean.exit.ExitButton
import com.hihonor.gamecenter.fallback.core.bean.exit.ExitDataBean
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.report.ReportEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import session.SessionManager
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ActivitiesDialogsTest {
    private lateinit var session: AuthSession
    private val events = ArrayList<ReportEvent>()
    private val started = ArrayList<Intent>()
    private val calls = ArrayList<String>()
    /**
     * Each call adds "dismiss", so counting these entries shows how often the chain's listener
     * fired.
     */
    private val listener = DismissListener { calls.add("dismiss") }

    @Before
    fun setUp() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        session = AuthSession(host, "com.example.game", eventSink = { events.add(it) })
        // Intents that go through the starter are only recorded; the direct-launch path in the
        // custom activity test is read from the application shadow instead.
        session.activityStarter = ActivityStarter { started.add(it) }
    }

    private fun shown(): BaseDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return session.dialogController.currentDialog!!
    }

    private fun BaseDialog.click(id: Int) = findViewById<View>(id).performClick()

    private fun BaseDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the given key from every event with this code, in report order, with null where the
     * key is missing.
     */
    private fun values(code: String, key: String) = events.filter { it.code == code }.map { it.values[key] }

    private fun BaseDialog.coverHeight() = findViewById<View>(R.id.iv_cove).height

    /** A cover with no image on the default portrait phone (320 dp at mdpi): (window width - 48 dp) * 9 / 21. */
    private val portraitCover = (320 - 48) * 9 / 21

    /**
     * Switches to a 780 by 360 dp landscape screen and delivers the new configuration, so open
     * dialogs re-measure.
     */
    private fun turnToLandscape() {
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land")
        RuntimeEnvironment.getApplication().onConfigurationChanged(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun activitiesShowInOrderOpenTheirLinksAndTellOnlyTheLastClose() {
        val web = UnionActivities(id = "a1", contentName = "Spring event", linkURL = "https://127.0.0.1/a1", shieldLogic = 3)
        session.showActivities(listOf(web, UnionActivities(id = "a2", linkURL = "market://details?id=x")), listener)
        val first = shown()
        assertEquals(portraitCover, first.coverHeight())
        turnToLandscape()
        // (484 - 48) * 9 / 27 = 436 * 9 / 27, which is 145 after integer division.
        assertEquals("centred in the 484 dp window", (484 - 48) * 9 / 27, first.coverHeight())
        assertEquals("Spring event", first.text(R.id.tv_title))
        // With shieldLogic 3 the checkbox label names 3 days.
        assertEquals("Don't show again for 3 days", first.text(R.id.cb_not_show))
        first.click(R.id.btn_participate)
        // An https link opens the web page while the first dialog stays shown beneath it.
        assertTrue("a web dialog opens over it", first.isShowing)
        assertEquals(WebViewActivity::class.java.name, started.single().component!!.className)
        first.findViewById<CheckBox>(R.id.cb_not_show).isChecked = true
        first.click(R.id.iv_dialog_close)
        assertEquals(listOf("3"), values("shield", "days"))
        // The first dialog is not the last one, so closing it does not call the listener.
        assertEquals(emptyList<String>(), calls)

        val last = shown()
        // a2 sets no shieldLogic, so its checkbox is hidden.
        assertEquals(View.GONE, last.findViewById<View>(R.id.cb_not_show).visibility)
        last.click(R.id.iv_cove)
        assertFalse(last.isShowing)
        // The market link gets the game package as source, plus function code 09 and page code 01.
        assertEquals("market://details?id=x&source=com.example.game&functionCode=09&pageCode=01", started.last().dataString)
        assertEquals(listOf("dismiss"), calls)
        // The positions trace the four actions in order: participate 10, checkbox tick 9, close 2,
        // and cover click 10 on the second dialog.
        assertEquals(listOf("10", "9", "2", "10"), values("activity_click", "position"))
    }

    /**
     * The latest dialog is the prompt opened over the business dialog.
     */
    private fun prompt() = ShadowDialog.getLatestDialog() as BaseDialog

    @Test
    fun announcementLeadsThroughThePromptToTheGameCenterAndCallsBackOnce() {
        val item = UnionAnnouncements(id = "n1", contentName = "Update", linkURL = "gamecenter://contents?id=5", shieldLogic = 1)
        session.dialogController.enqueue(AnnouncementDialog.Builder(session, true, item, listener))
        val dialog = shown()
        assertEquals(portraitCover, dialog.coverHeight())
        assertEquals("Update", dialog.text(R.id.tv_title))
        assertEquals("Don't show again today", dialog.text(R.id.cb_not_show))
        dialog.click(R.id.btn_participate)
        // The game center is not installed, so the gamecenter link asks first, and confirming
        // opens the game center's market page.
        assertTrue("it waits for the prompt", dialog.isShowing)
        prompt().click(R.id.btn_single_confirm)
        assertFalse(dialog.isShowing)
        assertEquals("market://details?id=com.hihonor.gamecenter", started.single().dataString)
        dialog.dismiss()
        assertEquals(listOf("dismiss"), calls)
        assertEquals(listOf("2"), values("activity_exposure", "type"))
        assertEquals(listOf("1"), values("activity_click", "position"))
        // Only the prompt's confirm is reported, as dialog "31" with action "1".
        assertEquals(listOf("31" to "1"), events.filter { it.code == "dialog_click" }.map { it.values["dialog"] to it.values["action"] })
    }

    @Test
    fun fullScreenAnnouncementFitsItsImageAndHandsItsCallbackToTheWebPage() {
        val item = UnionAnnouncements(id = "f1", linkURL = "https://127.0.0.1/f1")
        session.dialogController.enqueue(FullScreenAnnouncementDialog.Builder(session, true, item, listener), 1)
        val dialog = shown()
        val image = dialog.findViewById<View>(R.id.iv_dialog_announcement).layoutParams
        // The width 272 is the 320 dp portrait window less 48 dp.
        assertEquals(272 to 364, image.width to image.height)
        dialog.click(R.id.iv_dialog_announcement)
        assertFalse(dialog.isShowing)
        assertEquals(true, started.single().getBooleanExtra("is_last_dialog", false))
        // is_last_dialog is true and the listener has not run, because the web page now holds the
        // callback.
        assertEquals(emptyList<String>(), calls)
        assertEquals(listOf("1"), values("activity_exposure", "type"))
        assertEquals(listOf("4"), values("activity_click", "position"))
    }

    @Test
    fun customActivityDropsTheRecordThroughThePromptOrOpensItsButtonLinkInOneStep() {
        val act = UnionActivities(id = "c1", contentName = "Title", subTitle = "Sub", customButtonName = "Claim",
            linkURL = "https://127.0.0.1/c1", customButtonLinkUrl = "gamecenter://contents?id=9", jumpType = 1)
        fun queue() = session.dialogController.enqueue(UnionActivityDialog.UnionActivityDialogBuilder(session, true, act, listener))
        queue()
        val prompted = shown()
        assertEquals(portraitCover, prompted.coverHeight())
        // An https cover click starts the web page and leaves a SessionManager record for the game
        // package.
        prompted.click(R.id.iv_cove)
        assertNotNull("the web page keeps the game's record", SessionManager.getRecord("com.example.game"))
        prompted.click(R.id.btn_custom)
        prompt().click(R.id.btn_single_confirm)
        assertFalse(prompted.isShowing)
        // Confirming the prompt drops the record, closes the dialog and calls the listener once.
        assertNull(SessionManager.getRecord("com.example.game"))
        assertEquals(listOf("dismiss"), calls)
        assertEquals(listOf("34" to "1"), events.filter { it.code == "dialog_click" }.map { it.values["dialog"] to it.values["action"] })

        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("gamecenter://contents")),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "gc"; name = "gc.Main" }
            },
        )
        queue()
        val dialog = shown()
        assertEquals(listOf("Title", "Sub", "Claim"), listOf(R.id.tv_title, R.id.tv_sub_title, R.id.btn_custom).map { dialog.text(it) })
        dialog.click(R.id.btn_custom)
        assertFalse(dialog.isShowing)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The custom button link gets page code 02 instead of the 01 seen for plain activity
        // links.
        assertEquals("gamecenter://contents?id=9&source=com.example.game&functionCode=09&pageCode=02", intent.dataString)
        assertEquals(listOf("dismiss", "dismiss"), calls)
        assertEquals(listOf("0"), values("jump_result", "result"))
        // The cover click reports position 10, and each custom-button click reports 7.
        assertEquals(listOf("10", "7", "7"), values("activity_click", "position"))
    }

    private fun quit(data: ExitDataBean): BaseDialog {
        session.exitData = data
        // The exit callback's integer is recorded as "exit" plus its value, so the tests can check
        // which exit each button gives.
        session.showQuitGame { calls.add("exit$it") }
        return shown()
    }

    /** Lets Picasso load or fail the quit dialog's cover, which changes its drawable either way. */
    private fun BaseDialog.coverLoaded(): BaseDialog {
        val cover = findViewById<ImageView>(R.id.iv_cove)
        val placeholder = cover.drawable
        // Picasso loads on background threads, so real time must pass; the loop sleeps 10 ms, then
        // runs 50 ms of main-looper time to deliver the result, and gives up after 500 rounds.
        for (i in 1..500) {
            if (cover.drawable !== placeholder) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        }
        return this
    }

    @Test
    fun quitGameStylesTwoServerButtonsAndGivesEachExitOnce() {
        val buttons = listOf(ExitButton("EXIT_GAME", "Leave", "#FFFFFF", "#FF0000"), ExitButton("SEEK_MORE", "More", "#000000", "#00FF00"))
        val image = "android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.drawable.game_sdk_default_image}"
        val missing = quit(ExitDataBean(link = "https://127.0.0.1/more", buttons = buttons, backgroundImage = "file:///none.png"))
        assertEquals("the local style when the image fails", "Quit game" to "Go to the game center",
            missing.coverLoaded().text(R.id.btn_quit) to missing.text(R.id.btn_more))
        missing.click(R.id.btn_quit)
        // Both lists are cleared so the second section counts only its own calls and events.
        calls.clear()
        events.clear()
        val dialog = quit(ExitDataBean(id = "e1", link = "https://127.0.0.1/more", buttons = buttons, backgroundImage = image,
            todayReminderIsOpen = true)).coverLoaded()
        // 320 * 2 / 3 = 213 on the default portrait phone.
        assertEquals("2/3 of the screen-wide window", 320 * 2 / 3, dialog.coverHeight())
        assertEquals("the loaded image stays", "PicassoDrawable",
            dialog.findViewById<ImageView>(R.id.iv_cove).drawable.javaClass.simpleName)
        assertEquals("Leave" to "More", dialog.text(R.id.btn_quit) to dialog.text(R.id.btn_more))
        // The server colour #FF0000 fills the GradientDrawable at the bottom layer of the button's
        // background.
        val layer = (dialog.findViewById<View>(R.id.btn_quit).background as LayerDrawable).getDrawable(0) as GradientDrawable
        assertEquals(Color.RED, layer.color!!.defaultColor)
        dialog.click(R.id.btn_quit)
        assertFalse(dialog.isShowing)

        quit(session.exitData).click(R.id.btn_more)
        assertEquals(WebViewActivity::class.java.name, started.single().component!!.className)
        quit(session.exitData).click(R.id.iv_cancel)
        quit(session.exitData).dismiss()
        // Quit gives exit1 and view-more gives exit2, while both cancel and a plain dismiss give
        // exit0.
        assertEquals(listOf("exit1", "exit2", "exit0", "exit0"), calls)
        // The positions are quit 2, more 3, cancel 5 and dismiss 8.
        assertEquals(listOf("2", "3", "5", "8"), values("activity_click", "position"))
    }

    @Test
    fun activitiesOfHostType1HandAWebLinkToThePageAndTheNextWaitsForItToClose() {
        val web = UnionActivities(id = "r", linkURL = "http://127.0.0.1/r")
        // With host type 1 a web link is handed to the page, and the next dialog waits for that
        // page to close.
        session.showActivities(listOf(web, UnionActivities(id = "g", linkURL = "gamecenter://contents?id=1")), listener, 1)
        val handed = shown().also { it.click(R.id.btn_participate) }
        assertFalse(handed.isShowing)
        assertEquals(false, started.last().getBooleanExtra("is_last_dialog", true))
        // The record for the game keeps the listener, so the web page can call it later.
        assertEquals(listener, SessionManager.getRecord("com.example.game")?.dismissListener())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("held for the web page", null, session.dialogController.currentDialog)
        // Running the WebViewActivity through its whole lifecycle with the started intent releases
        // the held queue.
        Robolectric.buildActivity(WebViewActivity::class.java, started.last()).setup().pause().stop().destroy()
        val prompted = shown().also { it.click(R.id.btn_participate) }
        assertEquals(emptyList<String>(), calls)
        prompt().click(R.id.iv_cancel)
        // Cancelling the prompt only closes the prompt; the dialog below stays open.
        assertTrue("cancel leaves it open", prompted.isShowing)
        prompted.click(R.id.btn_participate)
        prompt().click(R.id.btn_single_confirm)
        assertFalse(prompted.isShowing)
        assertEquals("market://details?id=com.hihonor.gamecenter", started.last().dataString)
        assertEquals(listOf("dismiss"), calls)
        // The prompt reports action "3" for cancel and "1" for confirm.
        assertEquals(listOf("3", "1"), values("dialog_click", "action"))
    }

    @Test
    fun shieldIsSavedOnlyWhenTickedAndPositiveAndBackTellsTheLastOnce() {
        // Three cases are tried: 0 days ticked, 2 days unticked and 2 days ticked; only the last
        // saves a shield, as s2true.
        for ((days, tick) in listOf(0 to true, 2 to false, 2 to true)) {
            val act = UnionActivities(id = "s$days$tick", shieldLogic = days, isCheck = tick)
            session.dialogController.enqueue(UnionActivityDialog.UnionActivityDialogBuilder(session, true, act, listener))
            shown().onBackPressed()
        }
        session.showActivities(listOf(UnionActivities(id = "b", shieldLogic = 1, isCheck = true)), listener)
        shown().onBackPressed()
        assertEquals(listOf("s2true", "b"), values("shield", "act_id"))
        // Every back press in the loop calls the listener, and so does the single dialog from
        // showActivities, for 4 in all.
        assertEquals(List(4) { "dismiss" }, calls)
    }

    @Test
    fun quitKeepsLocalTextsUnlessTwoButtonsAndReportsTheCheckState() {
        val one = listOf(ExitButton("EXIT_GAME", "Leave", "#FFFFFF", "#FF0000"))
        val three = quit(ExitDataBean(id = "e", link = "https://127.0.0.1/m", buttons = one + one + one))
        // Three buttons is not two, so the local texts stay.
        assertEquals("Quit game" to "View more", three.text(R.id.btn_quit) to three.text(R.id.btn_more))
        three.click(R.id.btn_quit)
        val single = quit(ExitDataBean(id = "e", buttons = one, todayReminderIsOpen = true))
        // With no link the second button reads "Continue playing".
        assertEquals("Quit game" to "Continue playing", single.text(R.id.btn_quit) to single.text(R.id.btn_more))
        val box = single.findViewById<CheckBox>(R.id.cb_not_show)
        listOf(true, false, true).forEach { box.isChecked = it }
        single.click(R.id.btn_more)
        val clicks = events.filter { it.code == "activity_click" }.map { it.values["position"] to it.values["entrance"] }
        // The entrance values trace the checkbox: "0" with no reminder, "2" while ticked and "1"
        // after unticking; the continue click reports position 5 with the box ticked.
        assertEquals(listOf("2" to "0", "7" to "2", "6" to "1", "7" to "2", "5" to "2"), clicks)
        assertEquals(listOf("exit1", "exit0"), calls)
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gameCenterLinksOfTheQuitDialogLetThePromptsDecideTheExit() {
        // NATIVE graphics and a narrow landscape window let the long offline label really wrap.
        val data = ExitDataBean(id = "e", link = "gamecenter://contents?id=2", gameCenterDownloadUrl = "https://127.0.0.1/gc")
        quit(data).click(R.id.btn_more)
        prompt().click(R.id.btn_single_confirm)
        // Confirming the prompt opens the game center download URL and gives exit2.
        assertEquals("https://127.0.0.1/gc", started.single().dataString)
        quit(data).click(R.id.btn_more)
        prompt().click(R.id.iv_cancel)

        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A null active network makes the dialog treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        val offline = quit(data)
        assertEquals("Go to the game center", offline.text(R.id.btn_more))
        val buttons = listOf(R.id.btn_quit, R.id.btn_more).map { offline.findViewById<View>(it) }
        assertTrue("the label wraps", offline.findViewById<TextView>(R.id.btn_more).lineCount > 1)
        // Both buttons start at the top, so the wrapped label does not push either one out of
        // view.
        assertEquals("both whole", listOf(0, 0), buttons.map { it.top })
        offline.click(R.id.btn_more)
        prompt().click(R.id.iv_cancel)
        // Online, cancelling the prompt gives exit0; offline it gives exit2.
        assertEquals(listOf("exit2", "exit0", "exit2"), calls)
    }
}
