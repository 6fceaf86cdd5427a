package np.com.geniussystems.flutter_gerp_plugin.network

import io.reactivex.Single

import np.com.geniussystems.flutter_gerp_plugin.model.Session

import okhttp3.RequestBody

/**
 * Call to refresh token

 */
class SessionApiService : PaymentApiBaseService() {


    /**
     * Returns session for the new token using @Body data as request's body
     * @param data
     */
    fun refreshToken(data: RequestBody,baseUrl:String,accessToken:String?): Single<Session> {
        return getPaymentServiceInterface(baseUrl,accessToken?:"").refreshToken(data)
    }
}
