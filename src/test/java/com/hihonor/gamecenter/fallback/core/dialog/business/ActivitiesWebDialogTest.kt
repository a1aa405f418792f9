/*
 * Robolectric tests for the web activity dialog. They show it for one UnionActivities item, take
 * its XWebView, and play the page's part by calling the registered JavaScript bridge directly. A
 * reply reaches the test as the shadow's last evaluated script. The tests check the query
 * parameters of the loaded URL, bridge replies and reported events, the five-second load timeout,
 * how checkbox values are parsed, and that every close path calls the float callback only once.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import auth.ActivityStarter
import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.base.animation.XWebView
import com.hihonor.gamecenter.fallback.core.bean.UnionActivities
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.report.ReportEvent
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ActivitiesWebDialogTest {
    private lateinit var session: AuthSession
    private val events = ArrayList<ReportEvent>()
    private val started = ArrayList<Intent>()
    /**
     * Counts calls to the callback given to showActivityWebDialog; every close path expects
     * exactly 1.
     */
    private var floatTold = 0
    /**
     * The checkbox handler writes isCheck on this same object, so tests read the result straight
     * from it.
     */
    private val activity = UnionActivities(id = "a1", linkURL = "http://127.0.0.1/act", contentType = 3, shieldLogic = 2)
    private lateinit var dialog: BaseDialog
    private lateinit var web: XWebView

    @Before
    fun setUp() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        session = AuthSession(host, "com.example.game", eventSink = { events.add(it) })
        session.activityStarter = ActivityStarter { started.add(it) }
        // Every test starts with the dialog open, and idling makes it the controller's current
        // dialog.
        session.showActivityWebDialog(activity) { floatTold++ }
        idle()
        dialog = session.dialogController.currentDialog!!
        web = dialog.findViewById(R.id.web_view)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page calls [name] with [data]; the reply the page got back, if any. */
    private fun call(name: String, data: String? = null): String? {
        // Comparing with the earlier script returns null for a handler that replies nothing,
        // instead of the previous reply.
        val before = shadowOf(web).lastEvaluatedJavascript
        (shadowOf(web).getJavascriptInterface(XWebView.BRIDGE_NAME) as XWebView.Bridge).callHandler(name, data, "7")
        idle()
        return shadowOf(web).lastEvaluatedJavascript.takeIf { it != before }
    }

    private fun clicks() = events.filter { it.code == "activity_click" }.map { it.values["position"] }

    @Test
    fun loadsTheActivityAndAnswersThePage() {
        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("/act", url.path)
        // With shieldLogic 2 the label names 2 days, and checked is "0" because isCheck starts
        // false.
        assertEquals("Don't show again for 2 days", Uri.decode(url.getQueryParameter("showDays")))
        assertEquals("0", url.getQueryParameter("checked"))
        assertEquals("light", url.getQueryParameter("themeMode"))
        // The exposure reports the activity id and its contentType 3 as type.
        assertEquals(mapOf("act_id" to "a1", "type" to "3"), events.single { it.code == "activity_exposure" }.values)

        // The callback id "7" passed to callHandler comes back as the first argument of the reply.
        assertTrue(call("GCSDK_bridge_is_ready")!!.contains("GCJsBridgeReply(\"7\",\"{\\\"ready\\\":\\\"true\\\"}\")"))
        assertTrue(call("request_client_caller_info")!!.contains(dialog.context.packageName))
        assertTrue(call("theme_mode_changed")!!.contains("light"))
        assertTrue(call("call_h5_to_native", "{\"method\":\"m\"}")!!.contains("portrait"))

        // The eventId becomes the event code, isTimely is reported as timely "true", the page
        // object is passed as JSON text, and maintenance is reported as "false".
        call("GCSDK_ObtainAppInformation", "{\"eventId\":\"E7\",\"isTimely\":true,\"page\":{\"p\":1}}")
        val h5 = events.single { it.code == "E7" }.values
        assertEquals(listOf("true", "{\"p\":1}", "false"), listOf(h5["timely"], h5["page"], h5["maintenance"]))

        // A resolver for the link lets the open-browser handler start it through the recording
        // starter.
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/more"))
        shadowOf(dialog.context.packageManager).addResolveInfoForIntent(browse,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "B" } })
        call("GCSDK_bridge_open_browser", "{\"url\":\"http://127.0.0.1/more\"}")
        assertEquals(browse.data, started.single().data)

        // The page's close: reported, the ticked box saves the shield, the float listener is told.
        call("dialog_onclick_checkbox", "{\"checked\":\"1\"}")
        call("dialog_onclick_cancel")
        assertFalse(dialog.isShowing)
        assertEquals(listOf("9", "2"), clicks())
        assertEquals(mapOf("act_id" to "a1", "days" to "2"), events.single { it.code == "shield" }.values)
        assertEquals(1, floatTold)
    }

    @Test
    fun aPageNotLoadedIn5SecondsClosesTheDialog() {
        // The page starts and reaches 50 percent progress, then stalls while 5 seconds of
        // simulated time pass.
        shadowOf(web).webViewClient.onPageStarted(web, "http://127.0.0.1/act", null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 50)
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertFalse(dialog.isShowing)
        // The timeout close reports position 11 and saves no shield.
        assertEquals(listOf("11"), clicks())
        assertTrue(events.none { it.code == "shield" })
        assertEquals(1, floatTold)
    }

    @Test
    fun aPageLoadedPastFourFifthsStaysOpen() {
        shadowOf(web).webViewClient.onPageStarted(web, "http://127.0.0.1/act", null)
        // Progress of 80, exactly four fifths, is enough to keep the dialog open.
        shadowOf(web).webChromeClient.onProgressChanged(web, 80)
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun checkboxValuesAndTheOnceOnlyListener() {
        // "1" sets isCheck; a missing key and "2" leave it as it was, and "0" clears it.
        call("dialog_onclick_checkbox", "{\"checked\":\"1\"}")
        assertTrue(activity.isCheck)
        call("dialog_onclick_checkbox", "{\"other\":\"0\"}")
        call("dialog_onclick_checkbox", "{\"checked\":\"2\"}")
        assertTrue(activity.isCheck)
        call("dialog_onclick_checkbox", "{\"checked\":\"0\"}")
        assertFalse(activity.isCheck)
        // Only one of the four checkbox calls is reported.
        assertEquals(listOf("9"), clicks())

        // The page's close listener, then back: one report each, no shield, one float call.
        (shadowOf(web).getJavascriptInterface(XWebView.BRIDGE_NAME) as XWebView.Bridge).close()
        idle()
        dialog.onBackPressed()
        // The bridge close and the back press each report position 2, yet the float callback runs
        // only once.
        assertEquals(listOf("9", "2", "2"), clicks())
        assertTrue(events.none { it.code == "shield" })
        assertEquals(1, floatTold)
    }
}
