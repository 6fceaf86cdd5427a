package np.com.geniussystems.android.cdr.lib.database.entity

/**
 * Required CDR Data
 *
 * CDR Data that only requires information to be sent to server
 *
 * @property service_id id for service
 * @property resource_id unique resource id
 * @property resource_name unique resource name
 * @property platform platform
 * @property model model
 * @property version version
 * @property serial serial
 * @property reseller_id reseller id
 * @property start_date start date of the given service status
 * @property end_date end date of the given service status
 * @property timestamp timestamp of the given service status
 * @property loss loss
 * @property duration duration
 */
data class RequiredCDR (
    val service_id: Int?,
    val resource_id: String?,
    val resource_name: String?,
    val platform: String?,
    val model: String?,
    val version: String?,
    val serial: String?,
    val reseller_id: Int?,
    val start_date: String?,
    val end_date: String? = null,
    val duration: Long = 0,
    val timestamp: String?,
    val loss: Int = 1,
)
