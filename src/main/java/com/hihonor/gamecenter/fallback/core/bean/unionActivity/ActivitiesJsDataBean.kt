package com.hihonor.gamecenter.fallback.core.bean.unionActivity

/** The activity page's checkbox state: "1" ticked, "0" not. */
data class ActivitiesJsDataBean(val checked: String? = null)
