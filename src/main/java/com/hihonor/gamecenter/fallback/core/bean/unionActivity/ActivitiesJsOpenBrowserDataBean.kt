package com.hihonor.gamecenter.fallback.core.bean.unionActivity

/** The link that the activity page asks to open in the browser. */
data class ActivitiesJsOpenBrowserDataBean(val url: String? = null)
