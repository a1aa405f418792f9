package com.hihonor.gamecenter.fallback.core.bean

/**
 * One announcement that the SDK shows: its names, cover images, link with its jump type, the days
 * `shieldLogic` for which the user may hide it (0: no such choice) and whether the user ticked that
 * choice (`isCheck`).
 */
data class UnionAnnouncements(
    val id: String? = null,
    val contentName: String? = null,
    val subTitle: String? = null,
    val imageURL: String? = null,
    val horizonImageURL: String? = null,
    val linkURL: String? = null,
    val jumpType: Int = 0,
    val shieldLogic: Int = 0,
    var isCheck: Boolean = false,
)
