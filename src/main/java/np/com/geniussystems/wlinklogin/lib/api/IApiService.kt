/*
 * Declares the sign-in service's POST routes as suspending Retrofit calls that return the raw
 * Response, so callers check the HTTP status and body themselves.
 */
package np.com.geniussystems.wlinklogin.lib.api

import np.com.geniussystems.wlinklogin.lib.api.model.AuthTokenResponse
import np.com.geniussystems.wlinklogin.lib.api.model.OtpRequestBody
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody
import np.com.geniussystems.wlinklogin.lib.api.model.TokenResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Routes of the sign-in service. The bearer token is the one WlinkApiService was given.
 */
interface IApiService {

    /**
     * Sends no body, so only the bearer token identifies the account.
     */
    @POST("api/wallet/auth-token")
    suspend fun authToken(): Response<AuthTokenResponse>

    @POST("api/otp/request")
    suspend fun requestOtp(@Body body: OtpRequestBody): Response<TokenResponse>

    /**
     * appId and clientIdentifier fill the path, version becomes a version query parameter, and the
     * body carries cell_number and otp.
     */
    @POST("api/apps/{appId}/clients/{clientIdentifier}/verify-pin")
    suspend fun verifyPin(
        @Path("appId") appId: String,
        @Path("clientIdentifier") clientIdentifier: String,
        @Query("version") version: String,
        @Body body: PinVerifyBody
    ): Response<TokenResponse>

    @POST("api/apps/{appId}/clients/{clientIdentifier}/validate-token")
    suspend fun validateToken(
        @Path("appId") appId: String,
        @Path("clientIdentifier") clientIdentifier: String
    ): Response<TokenResponse>
}
