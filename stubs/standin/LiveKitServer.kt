package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the LiveKit server on this machine, with the token route of the backend that
 * issues its access tokens ([serveTokens] registers `POST /api/webrtc/token` on a [Backend]).
 *
 * - `/api/webrtc/token {deviceId, role}` (kept in [tokenRequests]): a fresh token for room
 *   `room-<deviceId>`, answered `{success:true, data:{token, url, room}}`; no deviceId gives 400.
 * - `GET /rtc/validate?access_token=`: 200 `{room, identity}` for a token issued here, 401 else.
 * - with a valid token: `POST /publish` (track name and options) gives the track's sid,
 *   `POST /unpublish?sid=`, `POST /frame?sid=[&luma=]` counts a frame on a published track (and
 *   keeps its mean luma),
 *   `GET /participants` lists the room's viewers ([addViewer]).
 */
class LiveKitServer : AutoCloseable {
    class Track(val sid: String, val name: String, val maxBitrate: Int, val maxFps: Int, val simulcast: Boolean) {
        val frames = AtomicInteger()
        /** The last counted frame's mean luma; -1 before one. */
        @Volatile var luma = -1
        @Volatile var published = true
    }

    class Room {
        val tracks = CopyOnWriteArrayList<Track>()
        val viewers = CopyOnWriteArrayList<String>()
        val connects = AtomicInteger()
        fun published() = tracks.filter { it.published }
    }

    val tokenRequests = CopyOnWriteArrayList<JSONObject>()
    val rooms = ConcurrentHashMap<String, Room>()
    private val tokens = ConcurrentHashMap<String, Pair<String, String>>() // token -> (room, identity)
    private val sids = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> runCatching { answer(ex) }.onFailure { reply(ex, 500, JSONObject()) } }
        start()
    }

    /** The address handed out with the tokens. */
    val url: String get() = "ws://127.0.0.1:${server.address.port}"

    fun room(name: String): Room = rooms.getOrPut(name) { Room() }

    /** A phone that watches [room]. */
    fun addViewer(room: String, identity: String) = room(room).viewers.add(identity)

    /** Registers the token route on [backend]. */
    fun serveTokens(backend: Backend) {
        backend.routes["/api/webrtc/token"] = { r ->
            val body = runCatching { JSONObject(r.body.toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())
            tokenRequests.add(body)
            val deviceId = body.optString("deviceId")
            if (r.method != "POST" || deviceId.isEmpty()) {
                Backend.Reply(400, JSONObject().put("success", false).toString().toByteArray())
            } else {
                val token = UUID.randomUUID().toString()
                val roomName = "room-$deviceId"
                tokens[token] = roomName to "$deviceId-${body.optString("role")}"
                val data = JSONObject().put("token", token).put("url", url).put("room", roomName)
                Backend.Reply(200, JSONObject().put("success", true).put("data", data).toString().toByteArray())
            }
        }
    }

    private fun answer(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val (roomName, identity) = tokens[query["access_token"]] ?: return reply(ex, 401, JSONObject().put("error", "invalid token"))
        val room = room(roomName)
        when (ex.requestURI.path) {
            "/rtc/validate" -> {
                room.connects.incrementAndGet()
                reply(ex, 200, JSONObject().put("room", roomName).put("identity", identity))
            }
            "/publish" -> {
                val o = JSONObject(body)
                val track = Track("TR_${sids.incrementAndGet()}", o.getString("name"), o.optInt("maxBitrate"),
                    o.optInt("maxFps"), o.optBoolean("simulcast"))
                room.tracks.add(track)
                reply(ex, 200, JSONObject().put("sid", track.sid))
            }
            "/unpublish", "/frame" -> {
                val track = room.tracks.firstOrNull { it.sid == query["sid"] && it.published }
                    ?: return reply(ex, 404, JSONObject())
                if (ex.requestURI.path == "/frame") {
                    query["luma"]?.let { track.luma = it.toInt() }
                    track.frames.incrementAndGet()
                } else track.published = false
                reply(ex, 200, JSONObject())
            }
            "/participants" -> reply(ex, 200, JSONObject().put("viewers", JSONArray(room.viewers)))
            else -> reply(ex, 404, JSONObject())
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
