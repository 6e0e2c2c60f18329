package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the licence server (`<server>/api/license/...`) on this machine. It holds no
 * licences: every request is answered 403 with `{"success":false,"message":...}`. It keeps each
 * request it received (method, path, JSON body) so a run can see what the app sent. With
 * [serve] false it does not listen: [Backend] answers its licence routes through [refuse].
 */
class LicenseServer(port: Int = 0, serve: Boolean = true) : AutoCloseable {
    data class Received(val method: String, val path: String, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    private val server = if (!serve) null else HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/license") { exchange ->
            val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val reply = refuse(exchange.requestMethod, exchange.requestURI.path, body)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(STATUS, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    /** Keeps the request and gives the refusal's body (sent with [STATUS]). */
    fun refuse(method: String, path: String, body: String): ByteArray {
        received.add(Received(method, path, body))
        return JSONObject().put("success", false).put("message", REFUSAL).toString().toByteArray(Charsets.UTF_8)
    }

    /** The address to give the app's `soldeno.server` setting. */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun paths(): List<String> = received.map { it.path }

    override fun close() { server?.stop(0) }

    companion object {
        const val STATUS = 403
        const val REFUSAL = "License bị từ chối (máy chủ license thử)."
    }
}
