package np.com.geniussystems.android.cdr.lib.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import np.com.geniussystems.android.cdr.lib.database.entity.RequiredCDR
import np.com.geniussystems.android.cdr.lib.http.model.SettingsResponse
import retrofit2.Response

/**
 * Class CDRApiService sends CDR information and fetches CDR settings through the API service interface
 */
internal class CDRApiService(baseURL: String, token: String, private val serial: String) :
    CDRBaseApiService(baseURL, token) {


    /**
     * Function send is used to send CDR information to the server
     *
     * @param resellerId: Int represents used reseller id
     * @param subscriberId id of the subscriber to whom the stb belongs
     * @param cdrInfo list of type RequiredCDR
     *
     * @return the server response, or null if no base URL is set
     * */
    suspend fun send(
        resellerId: Int,
        subscriberId: Int,
        cdrInfo: List<RequiredCDR>
    ): Response<Unit>? = withContext(Dispatchers.IO) {
        // An empty base URL yields no service interface, so nothing is sent and null is returned
        // instead of throwing.
        val serviceInterface = serviceInterface ?: return@withContext null
        // The serial given at construction fills the path segment for every call.
        serviceInterface.cdrInfo(resellerId, subscriberId, serial, cdrInfo)
    }

    /**
     * Null here also means no base URL was set, not a failed request.
     */
    suspend fun getSettings(): Response<SettingsResponse>? = withContext(Dispatchers.IO) {
        val serviceInterface = serviceInterface ?: return@withContext null
        serviceInterface.cdrSettings()
    }
}
