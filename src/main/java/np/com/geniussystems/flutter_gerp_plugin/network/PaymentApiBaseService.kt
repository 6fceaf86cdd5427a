/*
 * Builds a Retrofit client for IPaymentApiService; subclasses call getPaymentServiceInterface with
 * a base URL and an optional token. getClient adds an RxJava2 call adapter and a Gson converter to
 * the client that initOkHttp supplies, which has 60-second timeouts, body logging and an
 * Authorization header. Nothing is cached, so every call builds a new OkHttp client and a new
 * Retrofit.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Base class for api call

 */
abstract class PaymentApiBaseService {

    companion object {
        /**
         * Seconds, used for the connect, read and write timeouts alike.
         */
        private const val REQUEST_TIMEOUT = 60L
    }

    protected fun getPaymentServiceInterface(baseUrl: String = "", accessToken: String = ""): IPaymentApiService {
        return getClient(baseUrl = baseUrl, accessToken = accessToken).create(IPaymentApiService::class.java)
    }

    /**
     * Init retrofit with base url, convertor factory and call adpater factory with custom claient.
     */
    private fun getClient(bypassGsonConverter: Boolean = false, baseUrl: String, accessToken: String): Retrofit {

        return (Retrofit.Builder().baseUrl(baseUrl).client(initOkHttp(accessToken)).addCallAdapterFactory(RxJava2CallAdapterFactory.create())

            .let {

                // With the default false, responses are parsed by Gson; true would add the scalars
                // converter in its place.
                if (!bypassGsonConverter) {

                    return@let it.addConverterFactory(GsonConverterFactory.create())
                }
                return@let it.addConverterFactory(ScalarsConverterFactory.create())
            }.build())

    }

    /**
     * Build Okhttp client with connection timeout
     */
    private fun initOkHttp(accessToken: String): OkHttpClient {
        return (OkHttpClient().newBuilder().connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS).readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS).writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS).let {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("Authorization")
            // Logging is added first, so it sees each request before the next interceptor adds the
            // Authorization header.
            it.addInterceptor(logging)
            it.addInterceptor(Interceptor.invoke {
                val request =it.request()
                it.proceed(
                if (accessToken.isNotEmpty()) {
                    request.newBuilder().addHeader("Authorization", accessToken).build()
                } else {
                    request.newBuilder().build()
                }
                )
            })
            it.build()
        })
    }
}
