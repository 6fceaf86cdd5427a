/*
 * Builds the IApiService that subclasses use to make calls: Retrofit with Gson conversion at
 * baseURL, running on an OkHttp client with fixed timeouts and one interceptor. The interceptor
 * adds JSON Accept and form-encoded Content-Type headers to each request, and adds a Bearer
 * Authorization header only when the token is non-empty. Exceptions in the chain are caught and
 * turned into a synthetic HTTP/1.1 response, so callers get a status code instead of an exception.
 */
package np.com.geniussystems.wlinklogin.lib.api

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLHandshakeException

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class ApiBaseService(private val baseURL: String, private val token: String) {

    /**
     * Nothing is cached, so each call builds a new OkHttpClient and Retrofit instance.
     */
    protected fun getServiceInterface(): IApiService =
        getClient(baseURL).create(IApiService::class.java)

    private fun getClient(baseURL: String): Retrofit =
        Retrofit.Builder().baseUrl(baseURL).client(initOkHttp())
            .addConverterFactory(GsonConverterFactory.create()).build()

    private fun initOkHttp(): OkHttpClient {
        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor {
                val originalRequest: Request = it.request()
                // The try also covers it.proceed, so network failures raised further down the
                // chain end up in the catch below.
                return@addInterceptor try {
                    val request: Request = originalRequest.newBuilder()
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .apply {
                            if (token.isNotEmpty()) {
                                addHeader(
                                    "Authorization",
                                    "Bearer $token"
                                )
                            }
                        }
                        .build()
                    it.proceed(request)
                } catch (e: Exception) {
                    // Failures are turned into a synthetic response instead of being thrown
                    val code: Int
                    val body: String
                    // SocketTimeoutException and SSLHandshakeException both map to 408 with
                    // "Socket timeout error", and any other exception maps to 500. For example, a
                    // read that stalls past 20 seconds gives 408.
                    when (e) {
                        is SocketTimeoutException, is SSLHandshakeException -> {
                            code = 408
                            body = "Socket timeout error"
                        }
                        else -> {
                            code = 500
                            body = "Unknown error occurred"
                        }
                    }
                    // The synthetic response is tied to the original request without the added
                    // headers. Its body is the exception's toString wrapped in literal braces,
                    // with no media type.
                    Response.Builder()
                        .request(originalRequest)
                        .protocol(Protocol.HTTP_1_1)
                        .code(code)
                        .message(body)
                        .body(
                            "{$e}".toResponseBody(null)
                        )
                        .build()

                }
            }
        return httpClient.build()
    }

    companion object {
        /**
         * The value is in seconds and is applied separately to the connect, read and write
         * timeouts.
         */
        private const val REQUEST_TIMEOUT = 20L
    }
}
