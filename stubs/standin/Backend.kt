package standin

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.listener.DataListener
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Stand-in for the app's backend on this machine: one address (give it to the `soldeno.server`
 * setting) serving the socket.io namespaces /pairing /control /camera /media /map /telemetry
 * /tracking and the HTTP routes under `/api/...` (the licence routes refused by [LicenseServer];
 * more are added to [routes]).
 *
 * - /pairing: `tablet_join {tabletId, tabletKey}` is kept; `pairing_code_request` gets a fresh
 *   6-digit code for that tablet as `pairing_code {code}`. The phone claims a code with [pair]: a
 *   code this stand-in issued sends `pairing_success {deviceId, tabletId}` to that tablet.
 * - the other namespaces: `authenticate {deviceId, ...}` gets `auth_response {status:"success"}`
 *   for a paired device id, `{status:"unpaired"}` otherwise; [refuseAuth] makes the next N answers
 *   on a namespace `{status:"pending"}`.
 * - every event the app sends is kept in [received]; [emit] sends an event as the phone,
 *   [disconnect] closes a namespace from the server side.
 */
class Backend(port: Int = freePort()) : AutoCloseable {
    data class Event(val namespace: String, val name: String, val data: Any?)
    data class Request(val method: String, val path: String, val body: ByteArray)
    class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=UTF-8")

    val received = CopyOnWriteArrayList<Event>()
    /** Device ids that paired through [pair]; a run may add the one its prefs hold. */
    val paired: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** HTTP routes by path prefix, the longest match wins. */
    val routes = ConcurrentHashMap<String, (Request) -> Reply>()
    val licence = LicenseServer(serve = false)

    private val codes = ConcurrentHashMap<String, String>() // code -> tabletId
    private val tablets = ConcurrentHashMap<String, SocketIOClient>() // tabletId -> its /pairing client
    private val authRefusals = ConcurrentHashMap<String, AtomicInteger>()
    private val server: SocketIOServer

    init {
        routes["/api/license"] = { r ->
            Reply(LicenseServer.STATUS, licence.refuse(r.method, r.path, r.body.toString(Charsets.UTF_8)))
        }
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            this.port = port
            maxHttpContentLength = 64 shl 20
            maxFramePayloadLength = 64 shl 20
        }
        server = SocketIOServer(config)
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addBefore(AUTHORIZE_HANDLER, "standin-routes", RouteHandler())
            }
        })
        for (ns in NAMESPACES) {
            val namespace = server.addNamespace(ns)
            for (name in EVENTS) {
                namespace.addEventListener(name, Any::class.java, DataListener { client, data, _ ->
                    received.add(Event(ns, name, data))
                    onEvent(ns, name, data, client)
                })
            }
        }
        server.start()
    }

    /** The address to give the app's `soldeno.server` setting. */
    val url: String = "http://127.0.0.1:$port"

    private fun onEvent(ns: String, name: String, data: Any?, client: SocketIOClient) {
        val map = data as? Map<*, *>
        when (name) {
            "tablet_join" -> (map?.get("tabletId") as? String)?.let { tablets[it] = client }
            "pairing_code_request" -> {
                val tabletId = tablets.entries.firstOrNull { it.value.sessionId == client.sessionId }?.key ?: return
                val code = (1..6).joinToString("") { Random.nextInt(10).toString() }
                codes.values.removeIf { it == tabletId } // a new code replaces the one shown before
                codes[code] = tabletId
                client.sendEvent("pairing_code", mapOf("code" to code))
            }
            "authenticate" -> {
                val refusals = authRefusals[ns]
                val status = when {
                    refusals != null && refusals.getAndDecrement() > 0 -> "pending"
                    map?.get("deviceId") in paired -> "success"
                    else -> "unpaired"
                }
                client.sendEvent("auth_response", mapOf("status" to status))
            }
        }
    }

    /** The phone claims [code]: true and `pairing_success` to the tablet when this stand-in issued it. */
    fun pair(code: String, deviceId: String): Boolean {
        val tabletId = codes.remove(code) ?: return false
        val client = tablets[tabletId] ?: return false
        paired.add(deviceId)
        client.sendEvent("pairing_success", mapOf("deviceId" to deviceId, "tabletId" to tabletId))
        return true
    }

    /** The code issued to [tabletId] and not yet claimed, or null. */
    fun codeFor(tabletId: String): String? = codes.entries.firstOrNull { it.value == tabletId }?.key

    /** The next [times] `authenticate` answers on [namespace] are not a success. */
    fun refuseAuth(namespace: String, times: Int) {
        authRefusals[namespace] = AtomicInteger(times)
    }

    /** Sends [event] to every client of [namespace], as the phone. */
    fun emit(namespace: String, event: String, data: Any?) {
        server.getNamespace(namespace).broadcastOperations.sendEvent(event, data)
    }

    /** Closes every client of [namespace] from the server side ("io server disconnect"). */
    fun disconnect(namespace: String) = server.getNamespace(namespace).allClients.forEach { it.disconnect() }

    fun events(namespace: String, name: String): List<Event> = received.filter { it.namespace == namespace && it.name == name }

    override fun close() = server.stop()

    /** Answers the requests under a registered route prefix; everything else goes on to socket.io. */
    private inner class RouteHandler : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            val request = msg as? FullHttpRequest
            val path = request?.uri()
            val route = path?.let { p -> routes.keys.filter { p.startsWith(it) }.maxByOrNull { it.length } }
            if (request == null || route == null) {
                ctx.fireChannelRead(msg)
                return
            }
            val body = ByteArray(request.content().readableBytes()).also { request.content().readBytes(it) }
            request.release()
            val reply = runCatching { routes.getValue(route)(Request(request.method().name(), path, body)) }
                .getOrElse { Reply(500, (it.message ?: "error").toByteArray()) }
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(reply.status),
                Unpooled.wrappedBuffer(reply.body))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.contentType)
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, reply.body.size)
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
        }
    }

    companion object {
        val NAMESPACES = listOf("/pairing", "/control", "/camera", "/media", "/map", "/telemetry", "/tracking")

        /** Every event the app sends to the backend. */
        val EVENTS = listOf(
            "tablet_join", "pairing_code_request", "authenticate", "media_info", "car_location_report",
            "current_location_response", "camera_frame", "playback_frame", "library_image", "library_video",
            "library_complete", "library_video_progress", "vehicle_telemetry", "head_unit_wake", "head_unit_sleep",
            "track_point", "nav_info",
        )

        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}
