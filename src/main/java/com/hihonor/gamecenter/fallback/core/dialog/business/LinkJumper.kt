package com.hihonor.gamecenter.fallback.core.dialog.business

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import auth.AuthSession
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog

/**
 * The links of the activity, announcement and quit dialogs that lead out of the game: whether a
 * jump type opens its page in one step, the jump address that tells the page where the user came
 * from, and opening a link through the session's activity starter.
 */
class LinkJumper {

    /** Whether a link of [jumpType] opens its page in one step (the framework's one-step start). */
    fun canJumpOneStep(jumpType: Int): Boolean = jumpType == JUMP_TYPE_ONE_STEP

    /** [url] with the session's [source] and the [function] and [pageId] codes as query parameters. */
    fun buildJumpUrl(url: String, source: String?, function: String, pageId: String): String =
        Uri.parse(url).buildUpon()
            .appendQueryParameter(PARAM_SOURCE, source.orEmpty())
            .appendQueryParameter(PARAM_FUNCTION, function)
            .appendQueryParameter(PARAM_PAGE, pageId)
            .build()
            .toString()

    /** Opens the jump address of [url] in the app that handles it, through the session's starter. */
    fun openLink(url: String, session: AuthSession, function: String, pageId: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(buildJumpUrl(url, session.gamePackageName(), function, pageId)))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            session.activityStarter.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            SDKLog.e(TAG, "no app opens the link: " + e.message)
        }
    }

    companion object {
        private const val TAG = "LinkJumper"
        const val JUMP_TYPE_ONE_STEP = 1
        const val PARAM_SOURCE = "source"
        const val PARAM_FUNCTION = "functionCode"
        const val PARAM_PAGE = "pageCode"
    }
}
