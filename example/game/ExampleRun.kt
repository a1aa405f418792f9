package game

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Hosts the game on Robolectric, the Android host here. Run by `mvn -q -Pexample test`. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun play() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val game = ComponentName(app, GameActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(game)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The watcher ends the process: show the relaunch it asked for on the way out.
        Runtime.getRuntime().addShutdownHook(Thread {
            val relaunch = shadowOf(app).nextStartedActivity
            println("relaunch: $relaunch, restarted at " +
                relaunch?.getLongExtra("com.quarovio.shared.anrwatcher.RESTARTED_AT", 0))
        })

        Robolectric.buildActivity(GameActivity::class.java).setup().get().freeze()
    }
}
