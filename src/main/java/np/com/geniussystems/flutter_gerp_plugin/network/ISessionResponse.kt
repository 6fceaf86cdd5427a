/*
 * Receives the outcome of a token refresh: the new Session, or its error.
 */
package np.com.geniussystems.flutter_gerp_plugin.network

import np.com.geniussystems.flutter_gerp_plugin.model.Session

interface ISessionResponse {

    fun onSessionSuccess(response: Session)
    fun onSessionError(error: Throwable)
}
