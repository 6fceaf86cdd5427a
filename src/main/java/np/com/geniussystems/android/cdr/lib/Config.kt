/*
 * Carries session settings and converts its stored second-based sync intervals to the requested
 * unit.
 */
package np.com.geniussystems.android.cdr.lib

data class Config(
    val token: String,
    val baseURL: String,
    val serial: String,
    val resellerId: Int,
    val subscriberId: Int,
    val serviceId: Int,
    val realtime: Boolean = false,
    private val serverSyncIntervalSeconds: Long = 20,
    private val durationSyncIntervalSeconds: Long = 10,
    val pulse: Int = 10
) {

    /**
     * Seconds are stored; MILLISECOND multiplies by 1000, so the default 10 becomes 10000.
     */
    fun getDurationSyncInterval(timeUnit: TimeUnit): Long {
        return when (timeUnit) {
            TimeUnit.MILLISECOND -> durationSyncIntervalSeconds * 1000
            TimeUnit.SECONDS -> durationSyncIntervalSeconds
        }
    }

    /**
     * Same conversion for the server interval: the default 20 seconds gives 20000 milliseconds.
     */
    fun getServerSyncInterval(timeUnit: TimeUnit): Long {
        return when (timeUnit) {
            TimeUnit.MILLISECOND -> serverSyncIntervalSeconds * 1000
            TimeUnit.SECONDS -> serverSyncIntervalSeconds
        }
    }

    enum class TimeUnit {
        MILLISECOND,
        SECONDS
    }
}
