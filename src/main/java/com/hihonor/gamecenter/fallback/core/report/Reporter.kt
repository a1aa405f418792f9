package com.hihonor.gamecenter.fallback.core.report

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

    // Issue 6: a button of the login and real-name dialogs (recordClick, reportClick) and the
    // view of one with its content type (recordView, reportShow), with their values in call order.
    fun reportClick(button: String, vararg values: String) =
        event("button_click", "button" to button, "values" to values.joinToString(","))

    fun reportShow(vararg values: String) = event("view", "values" to values.joinToString(","))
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
