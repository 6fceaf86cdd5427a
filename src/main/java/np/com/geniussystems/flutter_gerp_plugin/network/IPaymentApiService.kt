/*
 * Declares the payment API as Retrofit endpoints, with paths relative to the base URL given to
 * Retrofit; payment and refreshToken return Single, while abortPayment returns a Call the caller
 * must execute or enqueue.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import io.reactivex.Single

import np.com.geniussystems.flutter_gerp_plugin.model.ProductBody
import np.com.geniussystems.flutter_gerp_plugin.model.Session

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface IPaymentApiService {

    @FormUrlEncoded
    @POST("genius/payment/")
    fun payment(@Field("amount")amount: Int,@Field("username")username: String): Single<String>

    @POST("v2/subscribers/refresh-token")
    fun refreshToken(@Body body: RequestBody): Single<Session>

    @POST("payment/abort")
    fun abortPayment(@Body data: ProductBody): Call<ResponseBody>


}
