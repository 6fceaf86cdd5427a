package np.com.geniussystems.flutter_gerp_plugin.network

import np.com.geniussystems.flutter_gerp_plugin.model.ProductBody

import okhttp3.ResponseBody

import retrofit2.Call

/**
 * Call to abort payment for the given product
 */
class AbortPaymentApiService: PaymentApiBaseService() {
    fun abortPayment(baseUrl:String, body: ProductBody): Call<ResponseBody> {
        return getPaymentServiceInterface(baseUrl).abortPayment(body)
    }
}
