package np.com.geniussystems.flutter_gerp_plugin.api

import java.io.Serializable

/**
 * What the checkout page needs: it posts username and amount to baseUrl + "genius/payment/" and
 * sends token as the Authorization of that request.
 */
data class Config(
    val username: String,
    val amount: Int,
    val baseUrl: String,
    val token: String
) : Serializable
