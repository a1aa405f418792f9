/*
 * Checks which strings UrlValidator treats as web pages and which link types LinkJumper can open
 * in one step.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import link.UrlValidator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    @Test
    fun onlyHttpAndHttpsAddressesWithAHostAreWebPagesAndOnlyTypeOneJumpsInOneStep() {
        // Outer spaces, a capital scheme, an IP with a port and localhost all pass.
        listOf("https://example.test/a?b=1", "HTTP://127.0.0.1:8080/", " http://localhost ")
            .forEach { assertTrue(it, UrlValidator.isWebUrl(it)) }
        // A scheme without a host, other schemes, and text without a scheme are all refused, and
        // so is null.
        listOf(null, "", "http://", "https:///path", "gamecenter://contents?id=1", "ftp://example.test",
            "www.example.test", "javascript:alert(1)")
            .forEach { assertFalse("$it", UrlValidator.isWebUrl(it)) }
        assertTrue(LinkJumper().canJumpOneStep(1))
        assertFalse(LinkJumper().canJumpOneStep(0) || LinkJumper().canJumpOneStep(2))
    }
}
