/*
 * Declares suspending session events, plus periodic server and duration sync loops and a
 * non-suspending clear.
 */
package np.com.geniussystems.android.cdr.lib

import java.util.Date

interface IEvents {
    /**
     * Returns the moment the session stopped, or null when none was running.
     */
    suspend fun stop(): Date?
    suspend fun startPeriodicServerSync()
    suspend fun startPeriodicDurationSync()
    suspend fun start(
        resId: String,
        resName: String,
        platform: String,
        model: String,
        version: String,
        serial: String,
        reseller_id: Int
    )
    suspend fun play(
        resId: String,
        resName: String,
        platform: String,
        model: String,
        version: String,
        serial: String,
        reseller_id: Int
    )
    suspend fun pause()
    /**
     * Unlike the other members, clear does not suspend, so it can be called outside a coroutine.
     */
    fun clear()

}
