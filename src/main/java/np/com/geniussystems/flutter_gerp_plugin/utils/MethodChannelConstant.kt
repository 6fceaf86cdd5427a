/*
 * String constants for a method channel: its name, the obtain call with its success and failure
 * results, and names for the start, success and failure of a top-up.
 */
package np.com.geniussystems.flutter_gerp_plugin.utils

object MethodChannelConstant {

    const val CHANNEL_NAME = "flutter_gerp_plugin"

    const val OBTAIN_SUCCESS = "obtain_success"
    const val OBTAIN_FAILED = "obtain_failed"
    const val OBTAIN = "obtain"

    // Payment Success
    const val TOP_UP_SUCCESS = "top_up_success"

    // Payment Failed
    const val TOP_UP_FAILED = " top_up_failed"

    // Payment Start
    const val TOP_UP_START = "top_up_start"
}
