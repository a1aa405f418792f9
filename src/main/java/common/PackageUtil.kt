package common

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PackageUtil {
    /**
     * The info of an installed package, or null when it is not installed.
     */
    @JvmStatic
    fun getPackageInfo(context: Context, packageName: String): PackageInfo? = try {
        context.packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
