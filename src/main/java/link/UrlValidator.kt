package link

import android.net.Uri

/**
 * Which links are web pages that the SDK's web page opens.
 */
object UrlValidator {
    /** An http or https address with a host. */
    @JvmStatic
    fun isWebUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme?.lowercase()
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrEmpty()
    }
}
