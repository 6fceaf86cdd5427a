package np.com.geniussystems.flutter_gerp_plugin.network

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import np.com.geniussystems.flutter_gerp_plugin.model.Session

import okhttp3.RequestBody

/**
 * Get Session from payment api and get access token
 * @param sessionApiService
 */
class SessionApiServiceManager(private val sessionApiService: SessionApiService) {

    private val disposable = CompositeDisposable()

    /**
     * Get access token by post api request in backgroud thread and get data in main/ui thread
     * @param sessionResponse, call response to get call back after new token is received after background thread.
     */
    fun refreshToken(sessionResponse: ISessionResponse, data: RequestBody,baseUrl:String,accessToken: String?) {
        disposable.add(sessionApiService.refreshToken(data,baseUrl,accessToken).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Session>() {
                override fun onSuccess(response: Session) {
                    sessionResponse.onSessionSuccess(response)
                }

                override fun onError(error: Throwable) {
                    sessionResponse.onSessionError(error)
                }

            })
        )
    }

    /**
     * Drop the calls still running, so their callbacks and owners are let go
     */
    fun clear() {
        disposable.clear()
    }
}
