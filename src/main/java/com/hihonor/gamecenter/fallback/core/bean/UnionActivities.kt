package com.hihonor.gamecenter.fallback.core.bean

/**
 * One activity that the SDK shows: its names, cover images, link with its jump type, content type,
 * the days `shieldLogic` for which the user may hide it (0: no such choice) and whether the user
 * ticked that choice (`isCheck`), and the optional custom button with its own link.
 */
data class UnionActivities(
    val id: String? = null,
    val contentName: String? = null,
    val subTitle: String? = null,
    val imageURL: String? = null,
    val horizonImageURL: String? = null,
    val linkURL: String? = null,
    val jumpType: Int = 0,
    val contentType: Int? = null,
    val shieldLogic: Int = 0,
    var isCheck: Boolean = false,
    val customButtonName: String? = null,
    val customButtonLinkUrl: String? = null,
)
