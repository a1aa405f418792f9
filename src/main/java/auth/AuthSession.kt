package auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.bean.exit.ExitDataBean
import com.hihonor.gamecenter.fallback.core.dialog.DialogController
import com.hihonor.gamecenter.fallback.core.dialog.DialogHelper
import com.hihonor.gamecenter.fallback.core.report.EventSink
import com.hihonor.gamecenter.fallback.core.report.LogEventSink
import com.hihonor.gamecenter.fallback.core.report.Reporter
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import util.ActivityHolder

/**
 * The game's session with the SDK, created by the game with the activity that hosts the SDK's
 * dialogs: who it is, how the SDK starts activities and reports events, and its dialogs.
 */
class AuthSession @JvmOverloads constructor(
    val hostActivity: Activity,
    private val gamePackageName: String,
    private val hostPackageName: String = hostActivity.packageName,
    eventSink: EventSink = LogEventSink,
) {
    var activityStarter: ActivityStarter = ActivityStarter { hostActivity.startActivity(it) }

    val reporter = Reporter(eventSink)

    val dialogController = DialogController(this)

    val dialogs = DialogHelper(this)

    init {
        AppContext.context = hostActivity.applicationContext
        ActivityHolder.set(hostActivity)
    }

    fun gamePackageName(): String = gamePackageName

    fun hostPackageName(): String = hostPackageName

    // The activities, announcements and quit dialogs (issue 7).

    /** What the quit dialog shows, as the server last sent it. */
    var exitData = ExitDataBean()

    /**
     * What follows a confirmed game-center prompt: the game center's page at [url] (by default its
     * page in the app market), where the user installs or updates it.
     */
    fun launchGameCenter(url: String = GAME_CENTER_PAGE) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.ifEmpty { GAME_CENTER_PAGE }))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activityStarter.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            SDKLog.e("AuthSession", "no app opens the game center page: " + e.message)
        }
    }

    private companion object {
        const val GAME_CENTER_PAGE = "market://details?id=com.hihonor.gamecenter"
    }
}
