package listener

/**
 * The answers of the download progress dialog.
 */
interface DownloadCancelListener {
    fun onCancel()

    fun onDismiss()
}
