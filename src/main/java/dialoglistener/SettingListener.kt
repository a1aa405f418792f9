package dialoglistener

/**
 * The answers of the network error dialog.
 */
interface SettingListener {
    fun onGoSetting()

    fun onDismissed()
}
