package np.com.geniussystems.wlinklogin.lib.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of the token's user_list claim.
 */
data class User(
    @SerializedName("client_name") val clientName: String?,
    @SerializedName("machine_name") val machineName: String?
)
