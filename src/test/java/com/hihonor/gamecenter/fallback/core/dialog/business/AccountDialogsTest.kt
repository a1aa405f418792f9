/*
 * Robolectric tests that drive the account dialogs through a real AuthSession built on a throwaway
 * Activity: the welcome toast, change-account, update and permission-description dialogs. Each
 * test shows or enqueues a dialog, idles the main looper so the session's dialogController puts it
 * on screen, and reads it back from currentDialog. It then clicks views by resource id and checks
 * texts, visibility, sizes and window gravity. Reported events gather in events through the
 * session's eventSink, and listener callbacks append their names to calls, so the tests can assert
 * exact order and count. JUnit builds a new instance for each test, so both lists start empty.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import auth.AuthSession
import callback.Callback
import callback.DialogListener
import com.hihonor.gamecenter.fallback.core.bean.AppInfoBtoBean
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.report.ReportEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import event.DismissEvent
import listener.DialogClickListener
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountDialogsTest {
    private lateinit var session: AuthSession
    private val events = ArrayList<ReportEvent>()
    /**
     * Listener lambdas append a fixed name here, which lets the tests prove both the order of
     * callbacks and that none fires twice.
     */
    private val calls = ArrayList<String>()

    @Before
    fun setUp() {
        // setup() takes the Activity through create, start and resume, so it can host dialog
        // windows.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        session = AuthSession(activity, "com.example.game", eventSink = { events.add(it) })
        // The uid ends up in the preference key checked by the permission test, and the nickname
        // is the text the welcome and change-account dialogs display.
        session.uid = "u1"
        session.nickname = "Alice"
    }

    /**
     * idleFor advances simulated time and runs the main-looper tasks that fall due; with the
     * default 0 it runs only what is due now, while idle(3000) lets delayed work such as the
     * button fade-in finish.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun shown(): BaseDialog {
        idle()
        // The !! makes a test fail at once if the controller showed nothing after the enqueue.
        return session.dialogController.currentDialog!!
    }

    /**
     * The cast to T happens at the call site, so asking for the wrong view type throws
     * ClassCastException.
     */
    private fun <T : View> BaseDialog.view(id: Int): T = findViewById(id)

    private fun text(dialog: BaseDialog, id: Int) = dialog.view<TextView>(id).text.toString()

    /**
     * The fourth lambda returns showResult, and its value decides whether the toast stays up; the
     * function returns null when the dialog closed itself during show.
     */
    private fun welcome(showResult: Boolean): BaseDialog? {
        session.showWelcome(
            "Signed in", { calls.add("changeAccount") }, { calls.add("dismissListener") },
            { showResult }, { calls.add("onDialogDismiss"); DismissEvent() },
        )
        idle()
        return session.dialogController.currentDialog
    }

    @Test
    fun welcomeToastShowsTheUserAndChangesAccountOnceTheButtonHasFadedIn() {
        val dialog = welcome(showResult = false)!!
        assertEquals("Signed in", text(dialog, R.id.toast_text))
        assertEquals("Alice", text(dialog, R.id.nickname_tv))
        assertNotNull(dialog.view<ImageView>(R.id.user_icon).drawable)
        val button = dialog.view<View>(R.id.change_account)

        button.performClick()
        // The button is still fading in, so the click records nothing and the dialog stays open.
        assertTrue("ignored before the fade-in", calls.isEmpty() && dialog.isShowing)
        idle(3000)
        assertEquals(1f, button.alpha)
        assertEquals("the window draws nothing beside the pill",
            PixelFormat.TRANSPARENT, dialog.window!!.decorView.background.opacity)
        button.performClick()
        assertFalse(dialog.isShowing)
        // Both dismiss callbacks run before the change-account handler.
        assertEquals(listOf("dismissListener", "onDialogDismiss", "changeAccount"), calls)
        assertNull("the account handler forgets the user", session.nickname)
        dialog.dismiss()
        // A second dismiss adds nothing, so each callback runs only once per dialog.
        assertEquals(3, calls.size)
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land")
    fun inLandscapeTheCollapsedTipFollowsANarrowerScreen() {
        val tip = welcome(showResult = false)!!.view<View>(R.id.tip_layout)
        idle(3000)
        // With no density qualifier the test runs at default density, so this width in pixels is
        // also its width in dp.
        assertEquals("collapsed to the avatar, nickname and button", 171, tip.width)
        RuntimeEnvironment.setQualifiers("w160dp-h100dp-land")
        // The application gets a copy of the new configuration, so views listening for changes
        // re-measure; idle(100) then lets the relayout run.
        RuntimeEnvironment.getApplication().onConfigurationChanged(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        idle(100)
        // The 160 dp wide screen gives 160 * 9 / 10 = 144.
        assertEquals("9/10 of the content", 144, tip.width)
    }

    @Test
    fun welcomeToastClosesAtOnceWhenOnDialogShowSaysSo() {
        welcome(showResult = true)
        assertNull(session.dialogController.currentDialog)
        // When the show check returns true, only the on-dismiss lambda runs; neither the dismiss
        // listener nor the change-account handler is called.
        assertEquals(listOf("onDialogDismiss"), calls)
    }

    @Test
    fun changeAccountAnswersEachCloseOnceAndReports() {
        val listener = object : DialogListener {
            override fun proceed() {
                calls.add("proceed")
            }

            override fun cancel() {
                calls.add("cancel")
            }
        }
        // The same dialog is closed three ways in turn (confirm, cancel, plain dismiss), and each
        // pass enqueues a fresh one.
        for (close in listOf<(BaseDialog) -> Unit>(
            { it.view<View>(R.id.confirm).performClick() },
            { it.view<View>(R.id.cancel).performClick() },
            { it.dismiss() },
        )) {
            session.dialogController.enqueue(ChangeAccountDialog.ChangeAccountDialogFactory(session, listener))
            val dialog = shown()
            assertEquals("Alice", text(dialog, R.id.user_nickname))
            assertNotNull(dialog.view<ImageView>(R.id.user_icon).drawable)
            close(dialog)
            assertFalse(dialog.isShowing)
        }
        // A plain dismiss is answered as cancel, so each close reaches the listener exactly once.
        assertEquals(listOf("proceed", "cancel", "cancel"), calls)
        // Each show reports an exposure, but only the two button closes report a click.
        assertEquals(listOf("exposure", "click", "exposure", "click", "exposure"), events.map { it.code })
        // The confirm click reports action "1" and the cancel click reports "2".
        assertEquals(listOf("1", "2"), events.filter { it.code == "click" }.map { it.values["action"] })
    }

    private val updateListener = object : DialogClickListener {
        override fun onClick(which: Int) {
            // The button index goes into the name, so the market tests can tell which target the
            // confirm took (click0, click1 or click2).
            calls.add("click$which")
        }

        override fun cancel() {
            calls.add("cancel")
        }
    }

    private fun update(info: AppInfoBtoBean): UpdateDialog {
        session.dialogController.enqueue(UpdateDialog.Builder(session, info, updateListener) { })
        return shown() as UpdateDialog
    }

    private fun info(desc: String? = "Fixes", force: Boolean = false) =
        AppInfoBtoBean("com.example.game", "Game", "", "2.0", 1536L * 1024, desc, force)

    @Test
    fun updateShowsTheBeanAndConfirmsOrCancelsOnce() {
        val dialog = update(info())
        assertEquals("Game", text(dialog, R.id.tv_app_name))
        assertEquals("2.0", text(dialog, R.id.title_code))
        assertEquals("1.5 MB", text(dialog, R.id.title_size_now))
        assertEquals("Fixes", text(dialog, R.id.gcjoint_sdk_tv_update_desc))
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.cancel).visibility)
        dialog.view<View>(R.id.confirm).performClick()
        assertFalse(dialog.isShowing)
        dialog.dismiss()

        val own = session.hostActivity.packageName
        // The name and icon are null for the host's own package, so the dialog falls back to the
        // installed label and icon; the expected label is the package name itself.
        val second = update(AppInfoBtoBean(own, null, null, "2.1", 10, null, false))
        assertEquals("the installed label", own, text(second, R.id.tv_app_name))
        assertNotNull(second.view<ImageView>(R.id.app_icon).drawable)
        second.view<View>(R.id.cancel).performClick()
        // Dismissing without a button is reported to the listener as cancel.
        update(info()).dismiss()
        assertEquals(listOf("click0", "cancel", "cancel"), calls)
    }

    @Test
    fun updateHidesCancelWhenForcedAndTheDetailsWhenEmpty() {
        // An empty description together with force hides the cancel button and every detail view.
        val dialog = update(info(desc = "", force = true))
        for (id in listOf(R.id.cancel, R.id.title_details, R.id.ll, R.id.gcjoint_sdk_tv_update_desc)) {
            assertEquals(View.GONE, dialog.view<View>(id).visibility)
        }
    }

    /**
     * Registers a bare package with the shadow package manager, so the dialog's installed-app
     * checks can find it.
     */
    private fun install(pkg: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    private fun confirmUpdate() {
        val dialog = update(info())
        dialog.view<View>(R.id.confirm).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * The trace runs like this: the market app is installed but no activity resolves its intent,
     * which gives click0. Once a resolver is added the result is click2, and once the game center
     * is also installed the result is click1, since it wins over the market.
     */
    @Test
    fun updateTargetsTheGameCenterElseASupportingAppMarket() {
        install("com.hihonor.appmarket")
        confirmUpdate()
        val context = RuntimeEnvironment.getApplication()
        // This intent must equal the one the dialog resolves, because addResolveInfoForIntent only
        // answers an identical intent; otherwise the second confirm would not give click2.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
            .setPackage("com.hihonor.appmarket")
        val resolve = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.hihonor.appmarket"; name = "Details" }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(market, resolve)
        confirmUpdate()
        install("com.hihonor.gamecenter")
        confirmUpdate()
        assertEquals(listOf("click0", "click2", "click1"), calls)
    }

    private fun permission(): PermissionDescDialog {
        session.dialogController.enqueue(PermissionDescDialog.PermissionDescDialogFactory(session))
        return shown() as PermissionDescDialog
    }

    @Test
    fun permissionDescShowsTheTextAndRecordsTheGrant() {
        val dialog = permission()
        // On the default portrait configuration the sheet sits at the bottom; the landscape test
        // expects CENTER.
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        val desc = text(dialog, R.id.tv_permission_desc)
        // The description must be rendered text, so no literal "<b>" tag may survive.
        assertTrue(desc, desc.startsWith("On Android 6 and later") && "<b>" !in desc)
        dialog.view<View>(R.id.btn_got_it).performClick()
        assertFalse(dialog.isShowing)
        // The grant is stored in the "game_sdk_store" preferences under "permission_granted_"
        // followed by the uid.
        val prefs = session.hostActivity.getSharedPreferences("game_sdk_store", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("permission_granted_u1", false))
    }

    private fun scrollHeightDp(dialog: BaseDialog): Int {
        idle()
        val scroll = dialog.view<View>(R.id.scroll_view)
        // Converts the pixel height to dp, rounded to the nearest whole number.
        return Math.round(scroll.height / scroll.resources.displayMetrics.density)
    }

    /**
     * NATIVE graphics gives real text measurement, so the title's line count depends on the actual
     * wrapping.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun permissionScrollCapFollowsOrientationAndTitleLines() {
        val dialog = permission()
        assertEquals(Gravity.CENTER, dialog.window!!.attributes.gravity)
        val title = dialog.view<TextView>(R.id.desc_title)
        title.text = "Why the game service asks for permissions on this device, and for what"
        idle()
        assertTrue("${title.lineCount} ${title.width}", title.lineCount >= 2)
        // The expected cap is 44 dp plus half of every title line after the first; for example,
        // three lines of 20 dp give 20 * 2 / 2 = 20, for a cap of 64 dp.
        val lineDp = title.lineHeight * (title.lineCount - 1) / 2 / title.resources.displayMetrics.density
        assertEquals(44 + Math.round(lineDp), scrollHeightDp(dialog))
        title.text = "Why"
        // A one-line title adds nothing, so the cap is exactly 44 dp.
        assertEquals(44, scrollHeightDp(dialog))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun permissionScrollIsNotCappedOnAPortraitPhoneAndAfterATurnIsCappedAsWhenOpenedThere() {
        val dialog = permission()
        // Portrait has no cap, so the scroll grows past 44 dp.
        assertTrue(scrollHeightDp(dialog) > 44)
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
        // After the turn the cap must match the one a dialog opened in landscape gets.
        RuntimeEnvironment.getApplication().onConfigurationChanged(Configuration(dialog.context.resources.configuration))
        idle()
        val title = dialog.view<TextView>(R.id.desc_title)
        assertTrue("${title.lineCount}", title.lineCount >= 2)
        val lineDp = title.lineHeight * (title.lineCount - 1) / 2f / title.resources.displayMetrics.density
        assertEquals(44 + Math.round(lineDp), scrollHeightDp(dialog))
    }
}
