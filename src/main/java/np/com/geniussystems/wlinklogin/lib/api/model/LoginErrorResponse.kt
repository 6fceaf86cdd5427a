package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * An error body whose response is a plain message.
 */
data class LoginErrorResponse(
    @SerializedName("code") val code: Int?,
    @SerializedName("response") val response: String?
)

/**
 * An error body whose response lists messages per field.
 */
data class LoginErrorResponse2(
    @SerializedName("code") val code: Int?,
    @SerializedName("response") val response: FieldErrors?
)

data class FieldErrors(@SerializedName("cell_number") val cellNumber: List<String>?)
