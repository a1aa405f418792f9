package com.hihonor.gamecenter.fallback.core.utils

import android.content.Context
import android.content.res.Configuration
import android.net.Uri

/** The system's dark mode, and the theme parameter that tells a page about it. */
object DarkModeUtil {

    fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** [url] with `themeMode=dark` or `themeMode=light` appended; a null or empty url as it is. */
    fun appendThemeParam(context: Context, url: String?): String? {
        if (url.isNullOrEmpty()) return url
        val mode = if (isDarkMode(context)) "dark" else "light"
        return Uri.parse(url).buildUpon().appendQueryParameter("themeMode", mode).build().toString()
    }
}
