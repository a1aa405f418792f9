package com.hihonor.gamecenter.fallback.core.bean

/**
 * The login and real-name activity that the game gives the SDK: its code, and the content that the
 * login-confirmation and real-name notification dialogs show.
 */
data class LoginRealNameActivityConfig(
    val activityCode: String? = null,
    val configContent: ConfigContent? = null,
) {
    /**
     * The cover image (the horizontal one for the centred layouts) and the tips of each dialog.
     */
    data class ConfigContent(
        val imageUrl: String? = null,
        val horizonImageURL: String? = null,
        val cancelLoginTips: String? = null,
        val cancelRealauthTips: String? = null,
    )
}
