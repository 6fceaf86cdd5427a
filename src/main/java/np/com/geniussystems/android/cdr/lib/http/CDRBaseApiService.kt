package np.com.geniussystems.android.cdr.lib.http

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * class CDRBaseApiService basic API configuration
 * - Create a http client and initialize OK Http client
 * - Create an API service
 *
 * @property baseURL to which server the system should make the API requests
 * @property token represent for providing secured access
 * */
internal abstract class CDRBaseApiService(private val baseURL: String, private val token: String) {

    companion object {
        private const val TAG = "PaymentApiBaseService"
        private const val REQUEST_TIMEOUT = 60L
    }

    /**
     * Each read builds a new Retrofit and OkHttp client, so read it once into a local as the
     * callers do.
     */
    protected val serviceInterface: ICDRApiService?
        get() {
            // Retrofit's baseUrl rejects an empty URL, so that case returns null instead.
            return if (baseURL.isNotEmpty()) {
                val retrofit = getClient(baseURL)
                retrofit.create(ICDRApiService::class.java)
            } else null
        }

    private fun getClient(baseURL: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseURL)
            .client(initOkHttp())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Private function initOkHttp creates OK HTTP client with Timeout and Interceptor along with OK HTTP Client.
     *
     * @return OK Http Client
     * */
    private fun initOkHttp(): OkHttpClient {
        // Connect, read and write each get their own 60-second limit.
        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
        httpClient.addInterceptor(Interceptor { chain ->
            val original = chain.request()
            val request = original.newBuilder().apply {
                addHeader("Accept", "application/json")
                addHeader("Content-Type", "application/json")
                // Every request carries the token as a bearer credential.
                addHeader("Authorization", "Bearer $token")
            }
                .build()
            chain.proceed(request)
        })
        return httpClient.build()
    }
}
