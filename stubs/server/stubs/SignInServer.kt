// Stand-in for the sign-in service (not to be had here). The libraries name fixed https hosts;
// started, this server is the HTTPS proxy of this JVM for them and serves them itself with a
// certificate of its own CA, which it sets as the JVM's trust store (both settings are cleared at
// shutdown). It turns the account app's tokens into wallet tokens, sends codes to numbers (kept
// for codeSentTo, as the phone would show them), checks them, checks QR tokens that it issued,
// and issues signed tokens whose payload lists its users and the cell number. While it is down
// (outage), its gateway answers in its place.
package stubs

import com.google.gson.Gson
import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class SignInServer(
    private val appId: String,
    /** The account app's auth tokens and the username of each. */
    private val accounts: Map<String, String>,
    /** The (client_name, machine_name) of each user that a token lists. */
    private val users: List<Pair<String, String>>
) : StandInServer() {
    private val hosts = listOf("sso.example", "worldlink.com.np", "login.example")
    private val codes = ConcurrentHashMap<String, String>()
    private val qrTokens = ConcurrentHashMap.newKeySet<String>()
    private val secret = Random.nextBytes(32)
    private val properties = listOf(
        "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
        "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"
    )

    override fun start() {
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build()
        val certificate = HeldCertificate.Builder().signedBy(ca)
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build()
        server.useHttps(handshake.sslSocketFactory(), true)
        super.start()
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("stand-in-ca", ca.certificate)
        val file = File.createTempFile("stand-in-ca", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        val values = listOf("127.0.0.1", server.port.toString(), file.path, PASSWORD, "PKCS12")
        properties.zip(values).forEach { (key, value) -> System.setProperty(key, value) }
    }

    override fun shutdown() {
        properties.forEach { System.clearProperty(it) }
        super.shutdown()
    }

    /** While set, the service is down and its gateway answers every request with this. */
    @Volatile var outage: MockResponse? = null

    fun codeSentTo(cellNumber: String): String? = codes[cellNumber]

    /** A token for a logged-in device to show as a QR code. */
    fun issueQrToken(): String = UUID.randomUUID().toString().also { qrTokens.add(it) }

    fun userToken(cellNumber: String): String {
        val payload = mapOf(
            "cell_number" to cellNumber,
            "user_list" to users.map { mapOf("client_name" to it.first, "machine_name" to it.second) }
        )
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(Gson().toJson(payload).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    /** A CONNECT is answered by serving the tunnel's TLS. */
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") {
            val host = request.requestLine.split(" ")[1].substringBefore(":")
            return if (host in hosts) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            else MockResponse().setResponseCode(403)
        }
        outage?.let { return it }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val path = request.requestUrl!!.pathSegments
        val body = request.body.readUtf8()
        if (path.size == 6 && path[1] == "apps" && path[2] != appId) {
            return json(403, """{"code":403,"response":"Unknown app"}""")
        }
        return when {
            path == listOf("api", "wallet", "auth-token") -> {
                val username = accounts[bearer] ?: return json(401, """{"message":"invalid token"}""")
                json(200, Gson().toJson(mapOf("wallet_auth_token" to UUID.randomUUID().toString(), "username" to username)))
            }
            path == listOf("api", "otp", "request") -> {
                val number = parse(body).asJsonObject.get("cell_number").asString
                if (number.length < 10 || !number.all { it.isDigit() }) {
                    return json(400, """{"code":400,"response":"Invalid cell number"}""")
                }
                codes[number] = (100000 + Random.nextInt(900000)).toString()
                json(200, """{"error":false,"code":200,"response":null}""")
            }
            path.size == 6 && path[5] == "verify-pin" -> {
                val pin = parse(body).asJsonObject
                val number = pin.get("cell_number").asString
                val code = codes[number]
                    ?: return json(422, """{"code":422,"response":{"cell_number":["No code was sent to $number"]}}""")
                if (code != pin.get("otp").asString) return json(401, """{"code":401,"response":"Invalid code"}""")
                codes.remove(number)
                json(200, """{"error":false,"code":200,"response":{"token":"${userToken(number)}"}}""")
            }
            path.size == 6 && path[5] == "validate-token" -> {
                if (bearer == null || !qrTokens.remove(bearer)) {
                    return json(200, """{"error":true,"code":401,"response":null}""")
                }
                json(200, """{"error":false,"code":200,"response":{"token":"${userToken("")}"}}""")
            }
            else -> json(404, """{"message":"no such route"}""")
        }
    }

    companion object {
        private const val PASSWORD = "stand-in"
    }
}
