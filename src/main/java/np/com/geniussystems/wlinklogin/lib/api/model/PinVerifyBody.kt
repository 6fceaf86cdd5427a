/*
 * JSON body of a PIN check: the cell number and the OTP.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class PinVerifyBody(
    @SerializedName("cell_number") val cellNumber: String,
    @SerializedName("otp") val otp: String
)
