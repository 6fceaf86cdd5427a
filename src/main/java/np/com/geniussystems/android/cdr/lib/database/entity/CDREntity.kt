package np.com.geniussystems.android.cdr.lib.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The raw SQL in CDRDao names this table, so renaming it means changing those queries too. With id
 * defaulting to 0 and autoGenerate set, inserting a new entity lets SQLite assign the key, which
 * insert returns.
 */
@Entity(tableName = "CDR")
data class CDREntity (
    /**
     * Service id
     *
     * Service for which the resource is currently wrapped in
     *
     * @property serviceId id
     */
    @SerializedName("service_id") val serviceId: Int?,

    /**
     * Resource id
     *
     * Unique Resource ID for which the CDR is generated
     *
     * @property resourceId resource id
     */
    @SerializedName("resource_id") val resourceId: String?,

    /**
     * Resource name
     *
     * Unique Resource Name for which the CDR is generated
     *
     * @property resourceName
     */
    @SerializedName("resource_name") val resourceName: String?,

    /**
     * Start date
     *
     * Start Date for when the service is active
     *
     * @property startDate start date of serviceStatus
     */
    @SerializedName("start_date") val startDate: String?,

    /**
     * End date
     *
     * End Date for when the service is active
     *
     * @property endDate end date of service status
     */
    @ColumnInfo(name = "end_date") @SerializedName("end_date") val endDate: String? = null,

    /**
     * Old Date
     *
     * If CDR was unable to upload to the server and has crossed end date,
     * This value will store the older end date
     *
     * @property oldDates old dates
     */
    @SerializedName("old_dates") val oldDates: Date? = null,

    /**
     * Duration
     *
     * Duration for how long the CDR is active
     *
     *
     * @property duration duration
     */
    @SerializedName("duration") val duration: Long = 0,

    /**
     * Time Stamp
     *
     * Timestamp for when the last status of CDR is changed
     *
     * @property timestamp timestamp
     */
    @SerializedName("timestamp") val timestamp: String?,

    /**
     * Loss
     *
     * Used to calculate Loss of the CDR
     *
     * @property loss loss
     */
    @SerializedName("loss") val loss: Int = 1,

    /**
     * Platform
     *
     * Platform on which the resource is used
     * ex: maps, vod, tv etc
     *
     * @property platform platform
     */
    @SerializedName("platform") val platform: String?,

    /**
     * Model
     *
     * Model if needed
     *
     * @property model model
     */
    @SerializedName("model") val model: String?,

    /**
     * Version
     *
     * Version of device product
     *
     * @property version version
     */
    @SerializedName("version") val version: String?,

    /**
     * Serial
     *
     * Serial number of the device
     *
     * @property serial serial number
     */
    @SerializedName("serial") val serial: String?,

    /**
     * Reseller Id
     *
     * Reseller Id of the given Operator
     *
     * @property resellerId reseller id
     */
    @SerializedName("reseller_id") val resellerId: Int?,

    @SerializedName("id") @PrimaryKey(autoGenerate = true) val id: Long = 0
) {
    /**
     * Builds the upload payload. The stored timestamp is replaced by ts, and id and oldDates are
     * left out. Arguments are positional in RequiredCDR's order, which differs from this class's
     * field order. Several are Strings, so reordering either class would swap values with no
     * compile error.
     */
    fun cdrToUpload(ts: String) = RequiredCDR(
        serviceId,
        resourceId,
        resourceName,
        platform,
        model,
        version,
        serial,
        resellerId,
        startDate,
        endDate,
        duration,
        ts,
        loss
    )

}
