package auth

import android.app.Activity
import android.content.Context
import callback.DismissListener
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.bean.UnionActivities
import com.hihonor.gamecenter.fallback.core.dialog.DialogController
import com.hihonor.gamecenter.fallback.core.dialog.DialogHelper
import com.hihonor.gamecenter.fallback.core.dialog.business.ActivitiesWebDialog
import com.hihonor.gamecenter.fallback.core.report.EventSink
import com.hihonor.gamecenter.fallback.core.report.LogEventSink
import com.hihonor.gamecenter.fallback.core.report.Reporter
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

    // The web page and the activity web dialog (issue 5).

    /** The context that the SDK's web pages show in: the host activity. */
    fun hostContext(): Context = hostActivity

    /** Queues the web dialog of [activity]; [listener] is told once when it closes. */
    fun showActivityWebDialog(activity: UnionActivities, listener: DismissListener) =
        dialogController.enqueue(ActivitiesWebDialog.ActivitiesWebDialogFactory(this, true, activity, listener))
}
