package common

import android.content.Context
import android.content.res.Resources
import android.text.BidiFormatter
import android.view.View

/**
 * Sizes, the decor view set-up of the SDK's windows and right-to-left checks.
 */
object DimensionUtil {

    /** [dp] in pixels of this screen, rounded. */
    @JvmStatic
    fun dp2px(dp: Number): Int = (dp.toFloat() * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** [px] in dp of this screen, rounded. */
    @JvmStatic
    fun pxToDp(px: Float): Int = (px / Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** The status bar's height: a window shown at the top starts below it. */
    @JvmStatic
    fun getTopOffset(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Keeps the game's full screen: the window hides the navigation bar until swiped in. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setupDecorView(decorView: View?) {
        decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @JvmStatic
    fun isRtl(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** Whether [text] holds a right-to-left letter. */
    @JvmStatic
    fun containsRtl(text: String?): Boolean = text.orEmpty().any {
        val dir = Character.getDirectionality(it)
        dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    }

    /** The nickname to show, kept in its own direction inside the text around it; "" for none. */
    @JvmStatic
    fun formatNickname(context: Context, nickname: String?): String =
        BidiFormatter.getInstance(isRtl(context)).unicodeWrap(nickname.orEmpty())
}
