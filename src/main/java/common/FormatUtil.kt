package common

import android.content.Intent
import android.net.Uri
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import kotlin.math.roundToInt

/**
 * Texts of sizes, what the device's game center and app market can open, and the SDK's default sizes.
 */
object FormatUtil {
    private const val APP_MARKET = "com.hihonor.appmarket"

    private val UNITS = arrayOf("B", "KB", "MB", "GB")

    /** [bytes] as "512 B", "1.5 KB", "12.3 MB" or "1.2 GB". */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < UNITS.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format("%.1f %s", size, UNITS[unit])
    }

    /** Whether the app market can show this app's page. */
    @JvmStatic
    fun isAppMarketSupported(): Boolean {
        val context = AppContext.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
            .setPackage(APP_MARKET)
        return intent.resolveActivity(context.packageManager) != null
    }

    /** Whether gamecenter:// content opens directly in the game center. */
    @JvmStatic
    fun canOpenDirectly(): Boolean {
        val context = AppContext.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("gamecenter://contents"))
        return intent.resolveActivity(context.packageManager) != null
    }

    /** The space, in px, kept on each side of a list's page. */
    @JvmStatic
    fun defaultSpacing(): Int = AppContext.context.resources.getDimensionPixelSize(R.dimen.gcjoint_sdk_banner_spacing)

    /** [value] rounded to the nearest whole number. */
    @JvmStatic
    fun formatToInt(value: Float): Int = value.roundToInt()
}
