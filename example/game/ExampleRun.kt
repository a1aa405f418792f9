/*
 * Runs the example game under Robolectric from start to end and prints what happens. It registers
 * GameActivity as the launcher activity and hooks process shutdown to print the last started
 * activity. It then shows the SDK's network error dialog, prints its texts, draws it to a PNG and
 * clicks both of its buttons. freeze runs last, as the step that ends the run.
 */
package game

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Hosts the game on Robolectric, the Android host here. Run by `mvn -q -Pexample test`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun play() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val game = ComponentName(app, GameActivity::class.java)
        // Robolectric's package manager has no launcher activity on its own, so these two calls
        // let a MAIN/LAUNCHER lookup resolve to GameActivity.
        shadowOf(app.packageManager).addActivityIfNotPresent(game)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The watcher ends the process: show the relaunch it asked for on the way out.
        Runtime.getRuntime().addShutdownHook(Thread {
            // This is null when no activity start was recorded, and a start without the extra
            // prints 0.
            val relaunch = shadowOf(app).nextStartedActivity
            println("relaunch: $relaunch, restarted at " +
                relaunch?.getLongExtra("com.quarovio.shared.anrwatcher.RESTARTED_AT", 0))
        })

        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

        activity.showNetworkError()
        // Non-null here because enqueue shows a dialog at once when none is current.
        val dialog = activity.session.dialogController.currentDialog!!
        val content = dialog.window!!.decorView
        texts(content).forEach { println("on screen: $it") }
        // Measure and layout must come before draw: the width is 1080 px, the content sets the
        // height, and the bitmap takes the measured size.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        val png = File("target/example-dialog.png")
        Bitmap.createBitmap(content.measuredWidth, content.measuredHeight, Bitmap.Config.ARGB_8888).also {
            content.draw(Canvas(it))
            png.outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("dialog drawn to ${png.path}")
        println("click: go to settings")
        dialog.findViewById<View>(R.id.go_setting).performClick()
        println("click: close icon")
        dialog.findViewById<View>(R.id.iv_cancel).performClick()
        // Runs the main looper's queued work, such as the dialog's dismiss callback, before the
        // freeze.
        shadowOf(Looper.getMainLooper()).idle()

        activity.freeze()
    }

    /**
     * Collects TextView texts depth-first in child order; views that are neither add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
