package auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import callback.Callback
import callback.DismissListener
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.bean.UnionActivities
import com.hihonor.gamecenter.fallback.core.bean.exit.ExitDataBean
import com.hihonor.gamecenter.fallback.core.dialog.DialogController
import com.hihonor.gamecenter.fallback.core.dialog.DialogHelper
import com.hihonor.gamecenter.fallback.core.dialog.business.ActivitiesDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.ActivitiesWebDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.QuitGameDialog
import com.hihonor.gamecenter.fallback.core.dialog.business.UnionDialog
import com.hihonor.gamecenter.fallback.core.interfaces.ExitCallback
import com.hihonor.gamecenter.fallback.core.report.EventSink
import com.hihonor.gamecenter.fallback.core.report.LogEventSink
import com.hihonor.gamecenter.fallback.core.report.Reporter
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import event.DismissEvent
import session.SessionManager
import union.UnionListener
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

    /** The SDK's session records, and the key of this game's record: its package name. */
    val sessionManager = SessionManager
    val sessionKey: String get() = gamePackageName

    // The web page and the activity web dialog.

    /** The context that the SDK's web pages show in: the host activity. */
    fun hostContext(): Context = hostActivity

    /** Queues the web dialog of [activity]; [listener] is told once when it closes. */
    fun showActivityWebDialog(activity: UnionActivities, listener: DismissListener) =
        dialogController.enqueue(ActivitiesWebDialog.ActivitiesWebDialogFactory(this, true, activity, listener))

    // The signed-in user, what changing the account does (the user is forgotten), the
    // SDK's stored grants, and the welcome toast.
    var uid: String? = null
    var nickname: String? = null
    var userIcon: String? = null
    var accountHandler = AccountHandler {
        uid = null
        nickname = null
        userIcon = null
    }
    val store by lazy { SdkStore(hostActivity.applicationContext) }

    /**
     * Queues the welcome toast of the signed-in user: [tip] with the nickname and icon; its change
     * account button tells [listener] and [dismissListener].
     */
    fun showWelcome(
        tip: String?,
        listener: UnionListener,
        dismissListener: DismissListener,
        onDialogShow: Callback<Boolean> = Callback { false },
        onDialogDismiss: Callback<DismissEvent> = Callback { DismissEvent() },
    ) {
        dialogController.enqueue(UnionDialog.Factory(this, onDialogShow, onDialogDismiss) {
            val dialog = dialogController.currentDialog as UnionDialog
            dialog.bindContent(nickname, userIcon, listener, dismissListener)
            dialog.showToast(tip, userIcon)
            DismissEvent()
        })
    }

    // The login and real-name activity config that the game gives, and the address of
    // the real-name help page (the game may set its own).
    val configRepository = ConfigRepository()

    var helpUrl: String = hostActivity.getString(
        ResourceUtil.getStringId(hostActivity, "game_sdk_real_name_help_url", R.string.game_sdk_real_name_help_url),
    )

    // The activities, announcements and quit dialogs.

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

    /**
     * Queues the dialogs of [activities] in order; [listener] is told once when the last closes.
     * [hostType] is the one the game hosts the SDK with: 1 hands a web link over to the full web
     * page, which shows the next dialog when it closes.
     */
    @JvmOverloads
    fun showActivities(activities: List<UnionActivities>, listener: DismissListener, hostType: Int = 0) =
        activities.forEachIndexed { i, activity ->
            dialogController.enqueue(ActivitiesDialog.Builder(this, i == activities.lastIndex, activity, listener), hostType)
        }

    /** Queues the quit dialog of [exitData]; [exitCallback] is told how it ended. */
    fun showQuitGame(exitCallback: ExitCallback) =
        dialogController.enqueue(QuitGameDialog.QuitGameDialogCreator(this, exitCallback))

    private companion object {
        const val GAME_CENTER_PAGE = "market://details?id=com.hihonor.gamecenter"
    }
}
