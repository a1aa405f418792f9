package com.hihonor.gamecenter.fallback.core.dialog.business

import android.app.Activity
import android.content.Intent
import android.net.Uri
import auth.AuthSession
import link.UrlValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    @Test
    fun onlyHttpAndHttpsAddressesWithAHostAreWebPages() {
        listOf("https://example.test/a?b=1", "HTTP://127.0.0.1:8080/", " http://localhost ")
            .forEach { assertTrue(it, UrlValidator.isWebUrl(it)) }
        listOf(null, "", "http://", "https:///path", "gamecenter://contents?id=1", "ftp://example.test",
            "www.example.test", "javascript:alert(1)")
            .forEach { assertFalse("$it", UrlValidator.isWebUrl(it)) }
    }

    @Test
    fun jumpUrlKeepsTheLinkAndAddsTheCodesAndOnlyTypeOneJumpsInOneStep() {
        val jumper = LinkJumper()
        val uri = Uri.parse(jumper.buildJumpUrl("gamecenter://contents?id=7", "com.example.game", "09", "02"))
        assertEquals("contents", uri.host)
        assertEquals("7", uri.getQueryParameter("id"))
        assertEquals("com.example.game", uri.getQueryParameter("source"))
        assertEquals("09", uri.getQueryParameter("functionCode"))
        assertEquals("02", uri.getQueryParameter("pageCode"))
        assertTrue(jumper.canJumpOneStep(1))
        assertFalse(jumper.canJumpOneStep(0))
        assertFalse(jumper.canJumpOneStep(2))

        val session = AuthSession(Robolectric.buildActivity(Activity::class.java).setup().get(), "com.example.game")
        val started = ArrayList<Intent>()
        session.activityStarter = auth.ActivityStarter { started.add(it) }
        jumper.openLink("market://details?id=x", session, "12", "01")
        assertEquals(Intent.ACTION_VIEW, started.single().action)
        assertEquals("market://details?id=x&source=com.example.game&functionCode=12&pageCode=01",
            started.single().dataString)
    }
}
