package common

import android.view.View

/**
 * Sizes, the decor view set-up of the SDK's windows and right-to-left checks.
 */
object DimensionUtil {

    /** Keeps the game's full screen: the window hides the navigation bar until swiped in. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setupDecorView(decorView: View?) {
        decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
