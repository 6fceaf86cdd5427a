/*
 * Pairs a base URL with a token as one immutable value.
 */
package np.com.geniussystems.android.cdr.lib

data class AuthConfig(
    val baseURL: String,
    val token: String
)
