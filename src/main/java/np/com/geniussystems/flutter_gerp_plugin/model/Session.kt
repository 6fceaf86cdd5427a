package np.com.geniussystems.flutter_gerp_plugin.model

import com.google.gson.annotations.SerializedName

/**
 * The refresh-token response: the new access token and refresh token.
 */
data class Session(
    @SerializedName("token") val token: String?,
    @SerializedName("refresh_token") val refreshToken: String?
)
