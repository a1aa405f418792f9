package com.hihonor.gamecenter.fallback.core.bean

/**
 * The update offered for an app. [apkSize] is in bytes.
 */
data class AppInfoBtoBean(
    var packageName: String? = null,
    var apkName: String? = null,
    var iconUrl: String? = null,
    var versionName: String? = null,
    var apkSize: Long = 0,
    var updateDescription: String? = null,
    var forceUpdate: Boolean = false
)
