/*
 * Declares non-suspending session controls; start and play take resource and device details, while
 * pause, stop and terminate take none.
 */
package np.com.geniussystems.android.cdr.lib

interface ICDR {
    /**
     * Only start accepts the extra serviceId, which callers may omit.
     */
    fun start(
        resId: String,
        resName: String,
        platform: String,
        model: String,
        version: String,
        serial: String,
        reseller_id: Int,
        serviceId: Int? = null
    )

    fun play(
        resId: String,
        resName: String,
        platform: String,
        model: String,
        version: String,
        serial: String,
        reseller_id: Int
    )

    fun pause()

    fun stop()

    fun terminate()
}
