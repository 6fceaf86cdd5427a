package np.com.geniussystems.flutter_gerp_plugin.utils

import java.nio.charset.Charset

object EncodingUtils {
    /**
     * The text's bytes in the named charset, or in the platform's when the name is no charset.
     */
    fun getBytes(data: String, charset: String): ByteArray = try {
        data.toByteArray(Charset.forName(charset))
    } catch (e: IllegalArgumentException) {
        data.toByteArray()
    }
}
