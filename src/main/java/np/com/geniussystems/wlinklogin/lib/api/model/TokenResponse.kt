package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * The sign-in service's answer to an OTP request, a PIN check or a token check.
 */
data class TokenResponse(
    @SerializedName("error") val error: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("response") val response: TokenData?
)

data class TokenData(@SerializedName("token") val token: String?)
