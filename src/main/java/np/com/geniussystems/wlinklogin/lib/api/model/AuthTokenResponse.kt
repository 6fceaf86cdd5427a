package np.com.geniussystems.wlinklogin.lib.api.model

import com.google.gson.annotations.SerializedName

/**
 * The wallet token for an account app's token; both null when the service refuses it.
 */
data class AuthTokenResponse(
    @SerializedName("wallet_auth_token") val walletAuthToken: String?,
    @SerializedName("username") val username: String?
)
