package com.hihonor.gamecenter.fallback.core.dialog

/**
 * What the dialog controller records on a dialog it shows: the host type it was queued with
 * (1: the dialog hands over to the SDK's web page, which shows the next dialog when it closes).
 */
class DialogTask(val hostType: Int)
