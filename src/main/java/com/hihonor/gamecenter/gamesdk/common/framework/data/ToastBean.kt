package com.hihonor.gamecenter.gamesdk.common.framework.data

/**
 * A toast to show: its duration (Toast.LENGTH_SHORT or LENGTH_LONG) and text.
 */
data class ToastBean(val duration: Int, val text: String? = null)
