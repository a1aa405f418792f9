/*
 * Tests the SDK's core dialogs through the session's dialog controller. Each dialog is queued as a
 * factory and shown once the main looper idles, then driven by clicks and dismiss while the test
 * records listener calls and the events sent to the session's event sink. It covers the common
 * prompt, network error, login abnormity and download progress dialogs, the controller's queue and
 * active flag, resource lookup by name, and the landscape window width.
 */
package com.hihonor.gamecenter.fallback.core.dialog

import android.app.Activity
import android.content.res.Configuration
import android.os.CancellationSignal
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.dialog.business.DownloadProgressDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.LoginAbnormityDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.NetworkErrorDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog
import com.hihonor.gamecenter.fallback.core.report.ReportEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import dialoglistener.DialogClickListener
import dialoglistener.SettingListener
import listener.DialogCallback
import listener.DownloadCancelListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import result.CallbackResult
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreDialogsTest {
    private lateinit var session: AuthSession
    private val events = ArrayList<ReportEvent>()
    private val calls = ArrayList<String>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every reported event lands in events, so the tests can check codes and values in order.
        session = AuthSession(activity, "com.example.game", eventSink = { events.add(it) })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Queued dialogs appear only after the main looper runs, so this idles first and then reads
     * the controller's current dialog.
     */
    private fun shown(): BaseDialog {
        idle()
        return session.dialogController.currentDialog!!
    }

    private fun <T : View> BaseDialog.view(id: Int): T = findViewById(id)

    /**
     * The action values of the dialog_click events only, in the order they were reported.
     */
    private fun dialogEvents() = events.filter { it.code == "dialog_click" }.map { it.values["action"] }

    private fun commonPrompt(hideClose: Boolean = false): UnionCommonDialog {
        val callback = object : DialogCallback {
            override fun onConfirm(dialog: UnionCommonDialog) {
                calls.add("confirm")
            }

            override fun onCancel() {
                calls.add("cancel")
            }

            override fun onDismiss() {
                calls.add("dismiss")
            }
        }
        // The builder yields a factory, not a dialog; the controller creates the dialog when it
        // shows it.
        val factory = UnionCommonDialog.UnionCommonDialogBuilder(session.hostActivity, session)
            .setTitleRes(R.string.game_sdk_redirect_title)
            .setMessage("Body")
            .setButtonTextRes(R.string.game_sdk_redirect_confirm)
            .setHideCloseButton(hideClose)
            .setClickListener(callback)
            .build()
        session.dialogController.enqueue(factory)
        return shown() as UnionCommonDialog
    }

    @Test
    fun commonPromptShowsTheBuilderAndAnswersEachWayOnce() {
        val dialog = commonPrompt()
        assertEquals("Open the game center", dialog.view<TextView>(R.id.game_sdk_hwdialogpattern_title).text.toString())
        assertEquals("Body", dialog.view<TextView>(R.id.tv_message).text.toString())
        val confirm = dialog.view<Button>(R.id.btn_single_confirm)
        assertEquals("Go", confirm.text.toString())

        // Confirm calls onConfirm and leaves the dialog open; the dismiss that follows adds no
        // dismiss call.
        confirm.performClick()
        assertTrue("confirm leaves the dialog to the listener", dialog.isShowing)
        dialog.dismiss()
        assertEquals(listOf("confirm"), calls)

        calls.clear()
        val second = commonPrompt()
        // The close icon closes the dialog and reports cancel; the extra dismiss after it adds
        // nothing.
        second.view<View>(R.id.iv_cancel).performClick()
        assertFalse(second.isShowing)
        second.dismiss()
        assertEquals(listOf("cancel"), calls)

        calls.clear()
        val third = commonPrompt(hideClose = true)
        assertEquals(View.GONE, third.view<View>(R.id.iv_cancel).visibility)
        // Dismissing twice with no button press calls onDismiss only once.
        third.dismiss()
        third.dismiss()
        assertEquals(listOf("dismiss"), calls)
    }

    @Test
    fun networkErrorReportsEachCloseAndAlwaysTellsDismissed() {
        val listener = object : SettingListener {
            override fun onGoSetting() {
                calls.add("setting")
            }

            override fun onDismissed() {
                calls.add("dismissed")
            }
        }
        session.dialogController.enqueue(NetworkErrorDialog.NetworkErrorDialogFactory(session, listener))
        val dialog = shown()
        dialog.view<View>(R.id.go_setting).performClick()
        // Go setting calls onGoSetting but leaves the dialog showing.
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        session.dialogController.enqueue(NetworkErrorDialog.NetworkErrorDialogFactory(session, listener))
        shown().view<View>(R.id.iv_cancel).performClick()
        session.dialogController.enqueue(NetworkErrorDialog.NetworkErrorDialogFactory(session, listener))
        shown().dismiss()
        // onDismissed follows every close, the settings one included; the three closes report
        // click actions 1, 3 and 4 in order, and every event carries dialog 38.
        assertEquals(listOf("setting", "dismissed", "dismissed", "dismissed"), calls)
        assertEquals(listOf("1", "3", "4"), dialogEvents())
        assertTrue(events.all { it.values["dialog"] == "38" })
    }

    @Test
    fun loginAbnormityGivesOneResultPerClose() {
        val listener = object : DialogClickListener {
            override fun onResult(result: Int) {
                calls.add("result$result")
            }

            override fun cancel() {
                calls.add("cancel")
            }
        }
        // Each pass queues a fresh dialog and closes it one way: the quit button, the close icon,
        // then a plain dismiss.
        for (close in listOf<(BaseDialog) -> Unit>(
            { it.view<View>(R.id.btn_quit).performClick() },
            { it.view<View>(R.id.iv_cancel).performClick() },
            { it.dismiss() },
        )) {
            session.dialogController.enqueue(LoginAbnormityDialog.LoginAbnormityDialogFactory(session, listener))
            close(shown())
            idle()
        }
        // Quit gives result 1, the icon gives cancel, and a plain dismiss gives result 2, so each
        // close yields exactly one callback.
        assertEquals(listOf("result1", "cancel", "result2"), calls)
        // Each showing reports an exposure; the two button closes also report a click, with action
        // 2 for quit and 1 for the icon, and the plain dismiss reports none.
        assertEquals(listOf("exposure", "click", "exposure", "click", "exposure"), events.map { it.code })
        assertEquals(listOf("2", "1"), events.filter { it.code == "click" }.map { it.values["action"] })
    }

    private fun progressDialog(hideCancel: Boolean, serviceInstall: Boolean): DownloadProgressDialog {
        // The last argument is the factory's init block; the cancel listener is set only after the
        // dialog is shown.
        session.dialogController.enqueue(
            DownloadProgressDialog.DownloadProgressDialogFactory(session, hideCancel, serviceInstall) { CallbackResult() },
        )
        val dialog = shown() as DownloadProgressDialog
        dialog.setCancelListener(object : DownloadCancelListener {
            override fun onCancel() {
                calls.add("cancel")
            }

            override fun onDismiss() {
                calls.add("dismiss")
            }
        })
        return dialog
    }

    @Test
    fun downloadProgressShowsProgressAndSkipsOnDismissAfterCancelOrDelayedClose() {
        val dialog = progressDialog(hideCancel = false, serviceInstall = true)
        // Progress 42 shows as the text "42%" and as the bar's value; the service-install flag
        // picks the title.
        dialog.setProgress(42)
        assertEquals("42%", dialog.view<TextView>(R.id.tv_progress).text.toString())
        assertEquals(42, dialog.view<ProgressBar>(R.id.progress_bar).progress)
        assertEquals("Installing the game service", dialog.view<TextView>(R.id.game_sdk_hwdialogpattern_title).text.toString())
        dialog.view<View>(R.id.tv_cancel).performClick()
        dialog.dismiss()
        // After the cancel button, the dismiss that follows does not call onDismiss.
        assertEquals(listOf("cancel"), calls)

        calls.clear()
        val hidden = progressDialog(hideCancel = true, serviceInstall = false)
        // Hiding cancel removes the button, and without service install the title is hidden too.
        assertEquals(View.GONE, hidden.view<View>(R.id.tv_cancel).visibility)
        assertEquals(View.GONE, hidden.view<View>(R.id.game_sdk_hwdialogpattern_title).visibility)
        hidden.dismiss()
        assertEquals(listOf("dismiss"), calls)

        calls.clear()
        val delayed = progressDialog(hideCancel = false, serviceInstall = false)
        // The dialog closes only after 500 ms: at 400 ms it still shows and by 600 ms it is gone;
        // the callback ran while it was still showing, and onDismiss was not called.
        delayed.dismissDelayedWithCallback(500) { calls.add("callback:${delayed.isShowing}") }
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
        assertTrue(delayed.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
        assertFalse(delayed.isShowing)
        assertEquals(listOf("callback:true"), calls)
    }

    @Test
    fun controllerShowsQueuedDialogsInTurnAndHoldsThemWhileInactive() {
        val first = progressDialog(hideCancel = true, serviceInstall = false)
        var initRuns = 0
        session.dialogController.enqueue(
            DownloadProgressDialog.DownloadProgressDialogFactory(session, true, false) { initRuns++; CallbackResult() },
        )
        // The second factory waits in the queue behind the shown dialog, and its init block has
        // not run yet.
        assertSame("the second waits for the first", first, shown())
        assertEquals(0, initRuns)
        assertTrue(session.dialogController.hasPendingDialog())

        // While the controller is inactive, dismissing the current dialog does not bring the next
        // one forward.
        session.dialogController.setActive(false)
        first.dismiss()
        idle()
        assertTrue("held while inactive", session.dialogController.hasPendingDialog())

        session.dialogController.show()
        session.dialogController.setActive(true)
        // After show and reactivation the queued factory's init block has run once, nothing is
        // pending, and the new dialog shows with host type 0.
        assertEquals(1, initRuns)
        assertFalse(session.dialogController.hasPendingDialog())
        assertTrue(shown().isShowing)
        assertEquals(0, shown().dialogTask!!.hostType)
    }

    @Test
    fun resourceLookupFindsTheNameElseTheFallback() {
        val context = session.hostActivity
        // getLayoutId finds a layout by its resource name and returns the given fallback, here 7,
        // when no resource has that name.
        assertEquals(R.layout.gcjoint_sdk_dialog_union_common,
            ResourceUtil.getLayoutId(context, "gcjoint_sdk_dialog_union_common", 7))
        assertEquals(7, ResourceUtil.getLayoutId(context, "no_such_layout", 7))
        assertEquals(R.string.game_sdk_progress, ResourceUtil.getStringId(context, "game_sdk_progress", 0))
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    fun landscapeWindowTakesTheHorizontalWidthAndFollowsScreenChanges() {
        val dialog = commonPrompt()
        val density = dialog.context.resources.displayMetrics.density
        assertTrue(dialog.isLandscape())
        // In landscape the window width is 336 dp in px, rounded by adding 0.5 and truncating; at
        // density 2.0 that is 672.
        assertEquals((336 * density + 0.5f).toInt(), dialog.window!!.attributes.width)

        // After a switch to portrait and the new configuration passed to the application, the
        // window takes the screen's full width, 400 dp in px.
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-port")
        val config = Configuration(dialog.context.resources.configuration)
        RuntimeEnvironment.getApplication().onConfigurationChanged(config)
        assertEquals("the screen's width in px", (400 * density + 0.5f).toInt(), dialog.window!!.attributes.width)
    }
}
