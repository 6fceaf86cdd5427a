/*
 * Posts a video's play event through the shared authenticated Retrofit client.
 */
package np.com.geniussystems.android.cdr.lib.http

import np.com.geniussystems.android.cdr.lib.http.model.PlayEvent
import retrofit2.Response

internal class ZenOCXApiService(baseURL: String, token: String) :
    CDRBaseApiService(baseURL, token) {

    /**
     * Returns null, and sends no request, when the base URL is empty.
     */
    suspend fun sendPlayEvent(id: String, playEvent: PlayEvent): Response<Unit>? =
        serviceInterface?.playEvent(id, playEvent)
}
