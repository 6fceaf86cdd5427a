/*
 * Wraps a single product string in a Serializable data class.
 */
package np.com.geniussystems.flutter_gerp_plugin.model

import java.io.Serializable

data class ProductBody(val product: String) : Serializable
