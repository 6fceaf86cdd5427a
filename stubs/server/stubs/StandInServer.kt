// Base of the stand-in servers (the CDR, payment and sign-in services can't be had here): a small
// HTTP server on 127.0.0.1 whose subclasses answer the routes that the libraries call.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

abstract class StandInServer {
    protected val server = MockWebServer()

    /** The server's base URL, ending in "/". */
    val url: String get() = server.url("/").toString()

    protected abstract fun dispatch(request: RecordedRequest): MockResponse

    /** What the server looks up before a request: how its connections are kept. */
    protected open fun peek() = MockResponse()

    open fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@StandInServer.dispatch(request)
            override fun peek() = this@StandInServer.peek()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    open fun shutdown() = server.shutdown()

    protected fun parse(body: String): JsonElement = Gson().fromJson(body, JsonElement::class.java)

    protected fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
