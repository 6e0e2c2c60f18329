// Stand-in for io.livekit.android.room.Room (io.livekit:livekit-android), whose real SDK needs
// native WebRTC. It talks to the LiveKit server stand-in (stubs/standin/LiveKitServer.kt) over
// plain HTTP at the room's url: connect() has the token validated and the room becomes CONNECTED
// when the server accepts it; a refused token or an unreachable server throws, as the SDK does.
// The remote participants are the viewers the server has for the room.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class Room internal constructor(internal val context: Context?) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    val localParticipant = LocalParticipant(this)

    private var server: String? = null
    private var token: String? = null

    /** Keyed by participant identity: the server's viewers of this room while connected. */
    val remoteParticipants: Map<String, RemoteParticipant>
        get() {
            if (state != State.CONNECTED) return emptyMap()
            val viewers = call("GET", "/participants", null).getJSONArray("viewers")
            return (0 until viewers.length()).map { viewers.getString(it) }.associateWith { RemoteParticipant(it) }
        }

    suspend fun connect(url: String, token: String) {
        server = url.replaceFirst("ws", "http")
        this.token = token
        state = State.CONNECTING
        try {
            call("GET", "/rtc/validate", null)
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw e
        }
        state = State.CONNECTED
    }

    fun disconnect() {
        state = State.DISCONNECTED
    }

    /** One request to the server with this room's token; anything but 200 throws. */
    internal fun call(method: String, path: String, body: JSONObject?, query: String = ""): JSONObject {
        val at = "${server ?: error("not connected")}$path?access_token=${URLEncoder.encode(token, "UTF-8")}$query"
        val c = URL(at).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 5_000
            c.readTimeout = 5_000
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            check(c.responseCode == 200) { "LiveKit server answered ${c.responseCode} for $path" }
            return JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            c.disconnect()
        }
    }
}
