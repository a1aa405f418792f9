/*
 * Robolectric tests for ANRWatcher. Each test registers a launcher activity so a relaunch can be
 * resolved, and turns the process exit into a SecurityException. The watcher is started over a
 * Unity activity, its timing is set, and the test waits for its thread to end. Then the logs under
 * the ANRWatcher tag and the next started activity show whether it reported a stalled UI thread,
 * exited, and relaunched the app. tearDown restores the security manager, shuts the watcher down
 * and clears the Unity activity.
 */
package com.quarovio.shared.anrwatcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.unity3d.player.UnityPlayer
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.ActivityHolder

/**
 * Extra on the launch intent holding the time of the last restart. The relaunch sets it, and a
 * recent value stops a second relaunch.
 */
private const val RESTARTED_AT = "com.quarovio.shared.anrwatcher.RESTARTED_AT"

// The test thread never idles the main looper, so to the watcher the UI thread is blocked.
@RunWith(RobolectricTestRunner::class)
class ANRWatcherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = ComponentName(app, "game.Launcher")
    /**
     * Saved so tearDown can put back the JVM's own security manager.
     */
    private val security = System.getSecurityManager()

    @Before
    fun setUp() {
        // The launcher needs a MAIN/LAUNCHER filter, or there is no activity to relaunch.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The watcher ends the process; here its exit throws and ends the watcher's loop instead.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int): Unit = throw SecurityException("exit $status")
        })
    }

    @After
    fun tearDown() {
        System.setSecurityManager(security)
        ANRWatcher.getInstance()?.shutdown()
        UnityPlayer.currentActivity = null
    }

    private fun watchBlockedUiThread(launch: Intent): List<ShadowLog.LogItem> {
        // A session of another test may have set the SDK's activity, which the watcher prefers.
        ActivityHolder.set(null)
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java, launch).setup().get()
        ANRWatcher.initialize()
        ANRWatcher.getInstance().reconfigure(1, 60)
        // Waits up to 10 seconds for the watcher thread to end, which happens once its exit call
        // throws.
        ANRWatcher.getInstance().join(10_000)
        return ShadowLog.getLogsForTag("ANRWatcher")
    }

    @Test
    fun blockedUiThreadIsReportedAndTheAppRelaunched() {
        val logs = watchBlockedUiThread(Intent())
        val error = logs.single { it.msg == "ANRError" }.throwable as ANRError
        // The cause chain holds one entry per thread, the main thread first. The watcher's own
        // thread is named |ANRWatcher|.
        val threads = generateSequence(error.cause) { it.cause }.map { it.message!! }.toList()
        assertTrue(threads.first().startsWith(Looper.getMainLooper().thread.name + " ("))
        assertTrue(threads.any { it.startsWith("|ANRWatcher| (") })
        assertTrue(logs.any { it.msg == "Exit" })

        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(launcher, relaunch.component)
        // The relaunch goes to the launcher and stamps a positive restart time.
        assertTrue(relaunch.getLongExtra(RESTARTED_AT, 0) > 0)
    }

    @Test
    fun noRelaunchWithinTheCooldown() {
        // A restart time of now falls within the cooldown.
        val logs = watchBlockedUiThread(Intent().putExtra(RESTARTED_AT, System.currentTimeMillis()))
        assertTrue(logs.any { it.msg == "Not restarting because last restart was not long ago" })
        assertTrue(logs.any { it.msg == "Exit" })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun secondInitializeThrowsAndShutdownStops() {
        ANRWatcher.initialize()
        val watcher = ANRWatcher.getInstance()
        // A second initialize throws while the first watcher is still in place.
        assertThrows(RuntimeException::class.java) { ANRWatcher.initialize() }
        val deadline = System.currentTimeMillis() + 3_000
        while (watcher.state != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(Thread.State.TIMED_WAITING, watcher.state) // between its passes
        watcher.shutdown()
        watcher.join(3_000)
        assertFalse(watcher.isAlive)
        // The watcher is shut down before it ever reports a stalled UI thread.
        assertFalse(ShadowLog.getLogsForTag("ANRWatcher").any { it.msg == "App not responding!" })
    }
}
