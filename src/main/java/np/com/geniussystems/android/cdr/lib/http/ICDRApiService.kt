package np.com.geniussystems.android.cdr.lib.http

import np.com.geniussystems.android.cdr.lib.database.entity.RequiredCDR
import np.com.geniussystems.android.cdr.lib.http.model.PlayEvent
import np.com.geniussystems.android.cdr.lib.http.model.SettingsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Class ICDRApiService Basic routes for the system
 */
internal interface ICDRApiService {

    /**
     * Function cdrInfo is used to send CDR information to the server
     *
     * @param reseller: Int represents used reseller id
     * @param subscriber: Int represents used subscriber id
     * @param serial: String represents used device serial
     * @param cdrInfo List<RequiredCDR> of type RequiredCDR
     * */
    @POST("/resellers/{reseller}/subscribers/{subscriber}/stbs/{serial}/cdrs")
    suspend fun cdrInfo(
        @Path("reseller") reseller: Int,
        @Path("subscriber") subscriber: Int,
        @Path("serial") serial: String,
        @Body cdrInfo: List<RequiredCDR>
    ): Response<Unit>

    /**
     * Function cdrSettings is used to fetch the CDR log settings from the server
     *
     * @return SettingsResponse
     * */
    @GET("/settings/cdrlog")
    suspend fun cdrSettings(): Response<SettingsResponse>

    /*
    ** Defining API Routes to send Play Event
    */
    @POST("/videos/{id}/play-event")
    suspend fun playEvent(
        @Path("id") id: String,
        @Body playEvent: PlayEvent
    ): Response<Unit>
}
