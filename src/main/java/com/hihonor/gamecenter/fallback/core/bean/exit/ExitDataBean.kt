package com.hihonor.gamecenter.fallback.core.bean.exit

/**
 * What the quit dialog shows: its id, the link behind "view more" with its jump type, the server's
 * buttons, the background image, whether the user may hide the dialog for today, and the game
 * center's download address.
 */
data class ExitDataBean(
    val id: String = "",
    val link: String = "",
    val jumpType: Int = 0,
    val buttons: List<ExitButton>? = null,
    val backgroundImage: String? = null,
    val todayReminderIsOpen: Boolean = false,
    val gameCenterDownloadUrl: String = "",
)

/**
 * A button of the quit dialog as the server styles it: its code (EXIT_GAME or SEEK_MORE), text and
 * colours ("#RRGGBB" or "#AARRGGBB").
 */
data class ExitButton(
    val code: String? = null,
    val text: String? = null,
    val textColor: String? = null,
    val buttonColor: String? = null,
)
