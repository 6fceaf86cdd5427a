/*
 * Sends an abort request for one product to the given base URL in the background and only logs the
 * outcome: the HTTP code of any response, or the error of a failure. Nothing is returned, so the
 * caller cannot tell whether the abort went through.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import android.util.Log

import np.com.geniussystems.flutter_gerp_plugin.model.ProductBody

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Abort the payment of a product in background thread and log the outcome
 * @param apiService
 */
class AbortPaymentApiServiceManager(private val apiService: AbortPaymentApiService) {

    fun abortPayment(baseUrl: String, body: ProductBody) {
        apiService.abortPayment(baseUrl, body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Any HTTP code lands here, 4xx and 5xx included.
                Log.d(TAG, "abort ${body.product}: ${response.code()}")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "abort ${body.product} failed", t)
            }
        })
    }

    companion object {
        private const val TAG = "AbortPayment"
    }
}
