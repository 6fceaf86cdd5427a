/*
 * Groups a required video id with optional session, heartbeat and viewer fields.
 */
package np.com.geniussystems.android.cdr.lib

/**
 * Only videoId, subscriberId and sessionId lack defaults; the latter two may still be null.
 */
data class ZenOCXConfig(
    val videoId: String,
    val subscriberId: String?,
    val sessionId: String?,
    val startHeartBeatDuration: Int? = null,
    val heartBeatDuration: Int? = null,
    val activeDuration: Int? = null,
    val language: String? = null,
    val gender: String? = null,
    val city: String? = null,
    val deviceOS: String? = null,
    val age: Int? = null,
    val deviceMake: String? = null
)
