/*
 * Forwards each sign-in call to the routes of one WlinkApiService, wrapping a cell number into its
 * JSON body. Only authToken unwraps the response body; the other calls return the raw Response,
 * for the caller to check.
 */
package np.com.geniussystems.wlinklogin.lib.api

import np.com.geniussystems.wlinklogin.lib.api.model.AuthTokenResponse
import np.com.geniussystems.wlinklogin.lib.api.model.OtpRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody

class WlinkApiServiceManager(private val service: WlinkApiService) {

    /** A refused token gives a result whose walletAuthToken and username are null. */
    suspend fun authToken(): AuthTokenResponse =
        service.api.authToken().body() ?: AuthTokenResponse(null, null)

    suspend fun requestOtp(cellNumber: String) = service.api.requestOtp(OtpRequestBody(cellNumber))

    suspend fun verifyPin(appId: String, clientIdentifier: String, version: String, body: PinVerifyBody) =
        service.api.verifyPin(appId, clientIdentifier, version, body)

    suspend fun validateToken(appId: String, clientIdentifier: String) =
        service.api.validateToken(appId, clientIdentifier)
}
