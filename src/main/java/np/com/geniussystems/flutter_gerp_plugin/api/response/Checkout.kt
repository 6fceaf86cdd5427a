package np.com.geniussystems.flutter_gerp_plugin.api.response

/**
 * What the confirm page's URL tells of a finished payment.
 */
data class Checkout(
    val product: String,
    val paymentId: String,
    val paymentMethod: String,
    val transactionId: String,
    val customerCode: String
)
