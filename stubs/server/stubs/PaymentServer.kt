// Stand-in for the payment (billing) service (not to be had here): answers the top-up form at
// genius/payment/ for the token it knows, issues a new session at v2/subscribers/refresh-token
// for a refresh token it issued, and keeps the products posted to payment/abort.
package stubs

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class PaymentServer(private val token: String) : StandInServer() {
    private val refreshTokens = mutableSetOf<String>()

    /** The (username, amount) of each top-up form received. */
    val payments = CopyOnWriteArrayList<Pair<String, String>>()
    val aborted = CopyOnWriteArrayList<String>()

    @Synchronized
    fun issueRefreshToken(): String = UUID.randomUUID().toString().also { refreshTokens.add(it) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        return when (request.requestUrl!!.encodedPath) {
            "/genius/payment/" -> {
                if (request.getHeader("Authorization") != token) return json(401, """{"message":"invalid token"}""")
                val form = "http://x/?$body".toHttpUrl()
                val username = form.queryParameter("username") ?: ""
                val amount = form.queryParameter("amount") ?: ""
                payments.add(username to amount)
                MockResponse().setHeader("Content-Type", "text/html")
                    .setBody("<html><body>Pay $amount for $username</body></html>")
            }
            "/v2/subscribers/refresh-token" -> {
                val refresh = parse(body).asJsonObject.get("refresh_token")?.asString
                synchronized(this) {
                    if (request.getHeader("Authorization") != token || !refreshTokens.remove(refresh)) {
                        return json(401, """{"message":"session expired"}""")
                    }
                }
                val session = JsonObject()
                session.addProperty("token", UUID.randomUUID().toString())
                session.addProperty("refresh_token", issueRefreshToken())
                json(200, session.toString())
            }
            "/payment/abort" -> {
                aborted.add(parse(body).asJsonObject.get("product").asString)
                json(200, """{"aborted":true}""")
            }
            else -> json(404, """{"message":"no such route"}""")
        }
    }
}
