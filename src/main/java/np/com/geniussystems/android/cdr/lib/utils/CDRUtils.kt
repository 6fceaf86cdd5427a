/*
 * Cuts a URL string down to its scheme and authority.
 */
package np.com.geniussystems.android.cdr.lib.utils

import java.net.URI

object CDRUtils {
    fun getBaseUrl(urlString: String?): String? {
        if (urlString == null) return null
        return try {
            val url = URI.create(urlString).toURL()
            "${url.protocol}://${url.authority}/"
        } catch (e: Exception) {
            // Malformed, relative or unknown-scheme input returns null instead of throwing.
            null
        }
    }
}
