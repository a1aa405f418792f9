/*
 * Checks the ktor client that HttpClientFactory builds, how HttpClientConfig keeps the first
 * client and URL it is given, and that MetricsSnapshot keeps the lists passed to it. The config is
 * one shared instance, so its whole life, from unset to configured, is checked in a single test.
 */
package com.moloco.sdk.acm.http

import com.moloco.sdk.Metrics
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.pluginOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// ktor reads android.os.Build where it is on the class path, so this runs on Robolectric too.
@RunWith(RobolectricTestRunner::class)
class HttpClientConfigTest {
    @Test
    fun factoryInstallsContentNegotiationAndTimeouts() {
        // use closes the client after the plugin checks.
        HttpClientFactory.instance.invoke().use {
            assertNotNull(it.pluginOrNull(ContentNegotiation))
            assertNotNull(it.pluginOrNull(HttpTimeout))
        }
    }

    // The config is static for the JVM, and its api is built once: one test covers its whole life.
    @Test
    fun firstConfigureWinsAndTheApiIsBuiltOnceFromIt() {
        val config = HttpClientConfig.instance
        // Reading api before any configure call throws the exception Kotlin raises for an unset
        // lateinit property.
        assertThrows(UninitializedPropertyAccessException::class.java) { config.api }
        val first = HttpClientFactory.instance.invoke()
        val second = HttpClientFactory.instance.invoke()
        config.configure(first, "http://127.0.0.1/first")
        // The second call's client and URL are ignored, as the checks on api below show.
        config.configure(second, "http://127.0.0.1/second")

        val api = config.api as DefaultApi
        assertSame(first, api.httpClient)
        assertEquals("http://127.0.0.1/first", api.apiUrl)
        assertSame(api, config.api)
        first.close()
        second.close()
    }

    @Test
    fun snapshotHoldsTheListsItIsGiven() {
        val counts = mutableListOf<Metrics.Count>()
        val timers = listOf(Metrics.Timer())
        val snapshot = MetricsSnapshot(counts, timers)
        // The count added after construction shows up in the snapshot, so it holds the caller's
        // list, not a copy.
        counts += Metrics.Count()
        assertSame(counts, snapshot.counts)
        assertEquals(1, snapshot.counts.size)
        assertSame(timers, snapshot.timers)
    }
}
