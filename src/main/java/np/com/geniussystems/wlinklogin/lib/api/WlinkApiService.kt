/*
 * Gives the sign-in routes bound to one base URL and token.
 */
package np.com.geniussystems.wlinklogin.lib.api

class WlinkApiService(baseURL: String, token: String) : ApiBaseService(baseURL, token) {
    val api: IApiService
        get() = getServiceInterface()
}
