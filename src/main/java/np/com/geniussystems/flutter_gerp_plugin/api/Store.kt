package np.com.geniussystems.flutter_gerp_plugin.api

/**
 * The configuration of the checkout in progress, shared by GerpCheckout and the payment page.
 */
object Store {
    var config: Config? = null
}
