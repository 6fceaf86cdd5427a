/*
 * Holds one e-payment's tokens, endpoint URLs, subscriber and product details, bar colours and
 * API-version flag as an immutable, Serializable value.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment.model

import java.io.Serializable

/**
 * Only discountCoupon has a default, the empty string, so every other field must be passed.
 */
data class EPaymentStore(
    val token: String,
    val refreshToken: String,
    val baseURL: String,
    val authBaseURL: String,
    val sessionId: Int,
    val resellerId: String,
    val subscriberID: String,
    val serial: String,
    val quantity: String,
    val resourceID: String,
    val subscriptionModel: String,
    val type: String,
    val barColorHex: String,
    val barContentColorHex: String,
    val discountCoupon: String = "",
    val useV2Api: Boolean
) : Serializable {
    /**
     * These constants share one instance per class, so the discountCoupon constant is read as
     * EPaymentStore.discountCoupon, apart from the instance field; shows holds "show".
     */
    companion object {
        val channel = "channel"
        val movie = "movie"
        val shows = "show"
        val packages = "packages"
        val discountCoupon = "discountCoupon"
    }
}
