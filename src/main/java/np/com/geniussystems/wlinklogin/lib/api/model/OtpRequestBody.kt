/*
 * JSON body of an OTP request, serialised as cell_number.
 */
package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

data class OtpRequestBody(@SerializedName("cell_number") val cellNumber: String)
