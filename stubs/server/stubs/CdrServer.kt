// Stand-in for the CDR server (not to be had here): answers GET /settings/cdrlog with the settings
// it was given, keeps each CDR list and play event it receives, and refuses any other token.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CdrServer(private val token: String, private val settings: Map<String, String> = emptyMap()) :
    StandInServer() {

    class Upload(val reseller: String, val subscriber: String, val serial: String, val token: String?, val cdrs: JsonArray)
    class PlayEventRecord(val videoId: String, val token: String?, val event: JsonObject)

    val uploads = CopyOnWriteArrayList<Upload>()
    val playEvents = CopyOnWriteArrayList<PlayEventRecord>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (bearer != token) return json(401, """{"message":"invalid token"}""")
        val path = request.requestUrl!!.pathSegments
        return when {
            request.method == "GET" && path == listOf("settings", "cdrlog") -> {
                val body = JsonObject()
                settings.forEach { (key, value) -> body.addProperty(key, value) }
                json(200, body.toString())
            }
            request.method == "POST" && path.size == 7 && path[0] == "resellers" && path[6] == "cdrs" -> {
                val cdrs = parse(request.body.readUtf8()).asJsonArray
                uploads.add(Upload(path[1], path[3], path[5], bearer, cdrs))
                json(201, "")
            }
            request.method == "POST" && path.size == 3 && path[0] == "videos" && path[2] == "play-event" -> {
                val event = parse(request.body.readUtf8()).asJsonObject
                playEvents.add(PlayEventRecord(path[1], bearer, event))
                json(200, "")
            }
            else -> json(404, """{"message":"no such route"}""")
        }
    }
}
