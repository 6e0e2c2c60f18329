package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the licence server (`<server>/api/license/...`) on this machine. It holds no
 * licences: every request is answered 403 with `{"success":false,"message":...}`. It keeps each
 * request it received (method, path, JSON body) so a run can see what the app sent.
 */
class LicenseServer(port: Int = 0) : AutoCloseable {
    data class Received(val method: String, val path: String, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/api/license") { exchange ->
            val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            received.add(Received(exchange.requestMethod, exchange.requestURI.path, body))
            val reply = JSONObject().put("success", false).put("message", REFUSAL).toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(403, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    /** The address to give the app's `soldeno.server` setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun paths(): List<String> = received.map { it.path }

    override fun close() = server.stop(0)

    companion object {
        const val REFUSAL = "License bị từ chối (máy chủ license thử)."
    }
}
