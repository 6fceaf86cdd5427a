package np.com.geniussystems.flutter_gerp_plugin.network

import io.reactivex.Single

/**
 * Call to make payment for the given username and amount
 * @param username
 * @param amount
 */
class PaymentApiService(private val username:String,private val amount:Int) : PaymentApiBaseService() {


    /**
     * Returns payment response
     */
    fun payment(): Single<String> {
        return getPaymentServiceInterface().payment(amount,username)
    }
}
