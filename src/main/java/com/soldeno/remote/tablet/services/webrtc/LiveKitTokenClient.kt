package com.soldeno.remote.tablet.services.webrtc

import android.util.Log
import com.soldeno.remote.tablet.core.ServerUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches LiveKit access tokens from the server at runtime.
 *
 * Backed by POST <streamUrl>/api/webrtc/token with { deviceId, role } and a JSON
 * { success, data: { token, url, room } } envelope on 200.
 */
object LiveKitTokenClient {

    private const val TAG = "LiveKitTokenClient"
    /**
     * Applied separately to connecting and to each read, so one call can wait longer than 30
     * seconds in total.
     */
    private const val TIMEOUT_MS = 30_000

    data class Grant(val token: String, val url: String, val room: String)

    /**
     * @param deviceId device identity sent to the token endpoint.
     * @param role     role sent to the token endpoint.
     * @return Grant on success, null on any error (network, non-200,
     *         malformed JSON, success=false).
     */
    suspend fun fetch(deviceId: String, role: String): Grant? = withContext(Dispatchers.IO) {
        /**
         * Declared outside the try so the finally block can reach it; it stays null if opening the
         * connection throws.
         */
        var connection: HttpURLConnection? = null
        try {
            val endpoint = ServerUrls.streamUrl + "/api/webrtc/token"
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }

            val body = JSONObject()
                .put("deviceId", deviceId)
                .put("role", role)
                .toString()
            connection.outputStream.use { out ->
                out.write(body.toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // Failures while reading the error body are ignored.
                val err = runCatching {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                }.getOrNull()
                Log.e(TAG, " [WebRTC] Failed to get token: $code - ${err ?: "No error message"}")
                return@withContext null
            }

            val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val parsed = JSONObject(raw)
            // A missing "success" field counts as false.
            if (!parsed.optBoolean("success", false)) {
                Log.e(TAG, " [WebRTC] API returned success=false")
                return@withContext null
            }
            // getJSONObject and getString throw when a key is missing or has the wrong type, so a
            // 200 reply without token, url or room falls through to the catch and yields null.
            val data = parsed.getJSONObject("data")
            return@withContext Grant(
                token = data.getString("token"),
                url = data.getString("url"),
                room = data.getString("room"),
            )
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Error getting LiveKit token", e)
            return@withContext null
        } finally {
            // Runs on every exit path, including the early null returns, so the connection is
            // always released.
            connection?.disconnect()
        }
    }
}
