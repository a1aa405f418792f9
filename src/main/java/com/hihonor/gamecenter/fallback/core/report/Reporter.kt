package com.hihonor.gamecenter.fallback.core.report

import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.bean.exit.ExitDataBean
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog

/**
 * One reported event: its code and its named values.
 */
data class ReportEvent(val code: String, val values: Map<String, String>)

/**
 * Receives the session's events.
 */
fun interface EventSink {
    fun onEvent(event: ReportEvent)
}

/**
 * The sink the SDK ships: it writes each event to the SDK's log.
 */
object LogEventSink : EventSink {
    override fun onEvent(event: ReportEvent) {
        SDKLog.i("Report", "${event.code} ${event.values}")
    }
}

/**
 * The session's reporter: each call becomes one event handed to the sink.
 */
class Reporter(private val sink: EventSink) {
    fun event(code: String, vararg values: Pair<String, String>) {
        sink.onEvent(ReportEvent(code, mapOf(*values)))
    }

    fun exposure() = event("exposure")

    fun click(action: String) = event("click", "action" to action)

    // The coupon dialog: the banner shown, and each coupon page shown.
    fun reportBannerExposure() = event("banner_exposure")

    fun reportCouponExposure(couponId: String?, taskCode: String?) =
        event("coupon_exposure", "couponId" to couponId.orEmpty(), "taskCode" to taskCode.orEmpty())

    // The activity web dialog's reports.

    /** A click at [clickPosition] in the activity or announcement [actId], shown by [clickEntrance]. */
    fun reportClick(clickPosition: String, actId: String, clickEntrance: String) =
        event("activity_click", "act_id" to actId, "position" to clickPosition, "entrance" to clickEntrance)

    /** The activity or announcement [actId], of [activityType], was shown. */
    fun reportExposure(actId: String, activityType: String) =
        event("activity_exposure", "act_id" to actId, "type" to activityType)

    /** The event [eventId] that a page asked for, with the page's values. */
    fun reportH5Event(eventId: String?, values: Map<String, String>, isMaintenance: Boolean, isTimely: Boolean) =
        event(eventId ?: "", *values.toList().toTypedArray(),
            "maintenance" to isMaintenance.toString(), "timely" to isTimely.toString())

    // A button of the login and real-name dialogs with one value (the activity code, or
    // whether the ID field was filled), and the view of one of them with its content type and
    // activity code.
    fun reportClick(button: String, value: String) = event("button_click", "button" to button, "value" to value)

    fun reportShow(type: String = "", actId: String = "") = event("view", "type" to type, "act_id" to actId)

    // The activities, announcements and quit dialogs.

    /** A link of [scene] left the game: [result] 0 opened in one step, 1 through the link. */
    fun reportJumpResult(result: Int, scene: Int) =
        event("jump_result", "result" to result.toString(), "scene" to scene.toString())

    /** The quit dialog shown ([isExit]) or its hide-today box ticked or not ([checkState]). */
    fun trackShow(session: AuthSession, exitData: ExitDataBean, isExit: Boolean, checkState: Boolean, eventTimestamp: Long) =
        event("exit_track", "game" to session.gamePackageName(), "exit_id" to exitData.id,
            "is_exit" to isExit.toString(), "checked" to checkState.toString(), "time" to eventTimestamp.toString())
}

/**
 * A click or close in the dialog with the given report id.
 */
fun reportDialogEvent(reporter: Reporter, dialogId: String, action: String) =
    reporter.event("dialog_click", "dialog" to dialogId, "action" to action)

/**
 * The dialog with the given report id was shown.
 */
fun reportDialogExposure(reporter: Reporter, dialogId: String) =
    reporter.event("dialog_exposure", "dialog" to dialogId)
