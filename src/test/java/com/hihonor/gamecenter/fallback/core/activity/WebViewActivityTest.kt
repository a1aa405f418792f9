/*
 * Tests WebViewActivity under Robolectric. A launch helper builds an intent that the session's
 * activityStarter records, and the test then starts the activity from that intent. It checks the
 * shadowed XWebView's loaded URL, the title, how links are handled, back navigation, and what
 * destroy does to SessionManager and to the session's dialog queue.
 */
package com.hihonor.gamecenter.fallback.core.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.TextView
import auth.ActivityStarter
import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.base.animation.XWebView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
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
import org.robolectric.Shadows.shadowOf
import session.SessionManager

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private lateinit var session: AuthSession
    private val started = ArrayList<Intent>()

    @Before
    fun setUp() {
        // A real started activity serves as the session's host; the starter only records intents,
        // so each launch can be opened when the test wants.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        session = AuthSession(host, "com.example.game")
        session.activityStarter = ActivityStarter { started.add(it) }
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()

    private fun webView(activity: Activity) = shadowOf(activity.findViewById<XWebView>(R.id.web_view))

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tv_title).text.toString()

    /**
     * A main-frame GET request with a gesture, enough for shouldOverrideUrlLoading to decide by
     * the URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchStartsThePageThroughTheSessionWithThemeAndTitle() {
        WebViewActivity.launchWebView(2, "http://127.0.0.1/notice", "Notice", authSession = session, dialogHostType = 0)
        val page = open(started.single()).get()
        assertEquals(WebViewActivity::class.java.name, started.single().component?.className)
        assertFalse(page.isFinishing)
        // Launched without the false flag of the next test, the page appends themeMode=light to
        // the URL before loading it.
        assertEquals("http://127.0.0.1/notice?themeMode=light", webView(page).lastLoadedUrl)
        assertEquals("Notice", title(page))
        val info = page.packageManager.getPackageInfo(page.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue("the page loads from the network", Manifest.permission.INTERNET in info.requestedPermissions!!)

        // No title given: the page's own title is shown.
        WebViewActivity.launchDialogWebView(6, "http://127.0.0.1/privacy", null, session, 0)
        val untitled = open(started.last()).get()
        assertEquals("http://127.0.0.1/privacy?themeMode=light", webView(untitled).lastLoadedUrl)
        val view = untitled.findViewById<XWebView>(R.id.web_view)
        // Drives the chrome client as WebView does when a page title arrives; because no title was
        // given at launch, the page's title replaces the toolbar text.
        webView(untitled).webChromeClient.onReceivedTitle(view, "Privacy statement")
        assertEquals("Privacy statement", title(untitled))
    }

    @Test
    fun onlyAFreshLaunchKeyOpensThePage() {
        WebViewActivity.launchWebView(2, "http://127.0.0.1/a", "A", false, session, dialogHostType = 0)
        val intent = started.single()
        val page = open(intent).get()
        assertFalse(page.isFinishing)
        // Without DOM storage the URL is loaded as given.
        assertEquals("http://127.0.0.1/a", webView(page).lastLoadedUrl)
        // Opening the same intent again finishes at once, and so does an intent with no extras, so
        // each launch opens one page only.
        assertTrue(open(intent).get().isFinishing)
        assertTrue(Robolectric.buildActivity(WebViewActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun linksOfSources5And6StayOnlyOnWhitelistedHosts() {
        WebViewActivity.launchDialogWebView(5, "http://127.0.0.1/", "T", session, 0)
        val page = open(started.removeAt(0)).get()
        val view = page.findViewById<XWebView>(R.id.web_view)
        val client = webView(page).webViewClient
        fun go(url: String) = client.shouldOverrideUrlLoading(view, request(url))

        // Returning false keeps the link in the page, which loads it itself, and no outside intent
        // is started.
        assertFalse(go("http://localhost:8080/next"))
        assertEquals("http://localhost:8080/next", webView(page).lastLoadedUrl)
        assertTrue(started.isEmpty())

        // The whole host must match; '\' and '#' end the host as a browser reads it.
        for (url in listOf("https://127.0.0.10/", "http://127.0.0.2\\@127.0.0.1/", "ftp://127.0.0.1.x/f", "file:///sdcard/a.html")) {
            // Each of these returns true and goes out as an ACTION_VIEW intent through the
            // session's starter instead of loading in the page.
            assertTrue(url, go(url))
            assertEquals(Intent.ACTION_VIEW, started.removeAt(0).action)
        }
        // Other schemes are left to the WebView, and so are all links of other sources.
        assertFalse(go("gamecenter://contents?id=1"))
        WebViewActivity.launchDialogWebView(2, "http://127.0.0.1/", "T", session, 0)
        val other = open(started.removeAt(0)).get()
        val otherView = other.findViewById<XWebView>(R.id.web_view)
        // A source 2 page does not filter: the same outside host stays in the WebView and nothing
        // is started.
        assertFalse(webView(other).webViewClient.shouldOverrideUrlLoading(otherView, request("https://127.0.0.10/")))
        assertTrue(started.isEmpty())
    }

    @Test
    fun backStepsThroughHistoryAndDestroyHandsBackToTheSession() {
        // With the controller inactive the queued dialog waits, so the test can see destroy bring
        // it forward.
        session.dialogController.setActive(false)
        session.dialogController.enqueue(object : DialogFactory<BaseDialog>(session) {
            override fun create() = BaseDialog(context!!)
        })
        var told = 0
        WebViewActivity.launchWebView(2, "http://127.0.0.1/", "T", authSession = session,
            dismissListener = { told++ }, isLastDialog = true, dialogHostType = 1)
        // The record is put and counted at launch, before the activity is even created.
        assertEquals(1, SessionManager.getRecord("com.example.game")?.activityCount())
        val controller = open(started.single())
        val page = controller.get()
        webView(page).setCanGoBack(true)
        page.onBackPressed()
        // While the shadow reports history, back calls goBack once and leaves the activity open;
        // without history, back finishes it.
        assertEquals(1, webView(page).goBackInvocations)
        assertFalse(page.isFinishing)
        webView(page).setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)

        controller.pause().stop().destroy()
        // Idling the main looper runs any work queued during destroy before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        // After destroy the dismiss listener fired once, the queued dialog became current, and
        // with no web activity left the game's record was dropped.
        assertEquals(1, told)
        assertNotNull(session.dialogController.currentDialog)
        assertNull(SessionManager.getRecord("com.example.game"))
    }
}
