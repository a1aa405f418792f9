package com.hihonor.gamecenter.fallback.core.bean

/** The event that a page asks the SDK to report; the page's other values go with it. */
data class H5ReportBean(
    val eventId: String? = null,
    val isMaintenance: Boolean = false,
    val isTimely: Boolean = false,
)
