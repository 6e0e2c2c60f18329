/*
 * Wraps the license server's endpoints (verify, activate, forgot, forgot/activate) in synchronous
 * calls that return typed response objects. The GET verify call and the POST calls made through
 * postJson each open an HttpURLConnection, decode the body with readResponse and disconnect in a
 * finally block. Network or I/O failures are not thrown to the caller. They come back as status 0
 * with a JSONObject holding a fixed message. Each public method turns a non-2xx status into an
 * unsuccessful response whose message can fall back to "HTTP <status>".
 */
package com.soldeno.remote.tablet.core

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object LicenseApiClient {

    /**
     * Every endpoint URL is built from this base, so changing ServerUrls.streamUrl moves all calls
     * together.
     */
    fun getLicenseUrl(): String = "${ServerUrls.streamUrl}/api/license"

    /** Verify đơn giản (GET /verify). response_code: 0 = lỗi kết nối/app */
    fun verifyLicense(context: Context?, token: String): VerifyResponse {
        // Identity headers are sent only when a context is given, and entries with empty values
        // are dropped. For example, a missing tabletId pref omits X-Tablet-Id rather than sending
        // a blank header.
        val headers = if (context != null) {
            val tabletPrefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
            val hardwareId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            mapOf(
                "X-Hardware-Id" to hardwareId,
                "X-Device-Id" to (tabletPrefs.getString("deviceId", null) ?: ""),
                "X-Tablet-Id" to (tabletPrefs.getString("tabletId", null) ?: ""),
            ).filter { it.value.isNotEmpty() }
        } else emptyMap()

        val url = "${getLicenseUrl()}/verify"
        var connection: HttpURLConnection? = null
        // On any exception the status becomes 0, which falls outside 200..299 below and so yields
        // an unsuccessful response.
        val (status, data) = try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("Authorization", "Bearer $token")
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            // Reading responseCode performs the request, so it must come before readResponse,
            // which picks the input or error stream by that same code.
            val status = connection.responseCode
            val data = readResponse(connection)
            status to data
        } catch (e: Exception) {
            Log.e("LicenseApiClient", "get error: $url", e)
            0 to JSONObject().put("message", "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.")
        } finally {
            connection?.disconnect()
        }

        val isOk = status in 200..299
        val innerData: JSONObject? = if (isOk) data.optJSONObject("data") else null
        // success holds only for a 2xx status whose body has no success field or has it set to
        // true. Blank licenseId or userId become null, and "HTTP <status>" is used only when the
        // status is non-2xx and the body has no message.
        return VerifyResponse(
            success = isOk && data.optBoolean("success", true),
            licenseId = innerData?.optString("licenseId", "")?.ifEmpty { null },
            userId = innerData?.optString("userId", "")?.ifEmpty { null },
            message = messageOrNull(data) ?: if (!isOk) "HTTP $status" else null,
            statusCode = status
        ).also {
            // Status 0 also lands here, so a connection failure is logged twice: once with its
            // stack trace in the catch, and once here.
            if (!isOk) Log.e("LicenseApiClient", "getVerify error: $status - ${it.message}")
        }
    }

    /** The "message" field of the response, or null when it is missing or empty. */
    fun messageOrNull(data: JSONObject): String? {
        return data.optString("message", "").ifEmpty { null }
    }

    /**
     * Never throws. It returns an empty JSONObject when the chosen stream is null, and an object
     * with only a message when reading or parsing fails, for example on a non-JSON error page.
     */
    fun readResponse(connection: HttpURLConnection): JSONObject {
        return try {
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            if (stream == null) return JSONObject()
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject().put("message", e.message ?: "Parse error")
        }
    }

    /**
     * Sends the map as a flat JSON object of strings and returns (status, parsed body). Status 0
     * means the request did not complete.
     */
    fun postJson(url: String, body: Map<String, String>): Pair<Int, JSONObject> {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-API-Key", "YOUR_API_KEY")
                setRequestProperty("Authorization", "Bearer YOUR_API_KEY")
            }
            val bytes = JSONObject(body).toString().toByteArray(Charsets.UTF_8)
            // The body must be written and its stream closed before responseCode is read. use
            // closes the stream even if the write throws.
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            status to readResponse(connection)
        } catch (e: Exception) {
            Log.e("LicenseApiClient", "post error: $url", e)
            0 to JSONObject().put("message", "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.")
        } finally {
            connection?.disconnect()
        }
    }

    // ---- Activate ----

    fun activate(licenseCode: String, email: String): ActivateResponse {
        val url = "${getLicenseUrl()}/activate"
        // Locale.ROOT keeps case mapping locale-independent, so " ab12 " becomes "AB12" and an
        // email is lowercased the same way on every device.
        val (status, data) = postJson(
            url,
            mapOf(
                "licenseCode" to licenseCode.trim().uppercase(Locale.ROOT),
                "email" to email.trim().lowercase(Locale.ROOT),
            )
        )
        val ok = status in 200..299
        return if (ok) {
            // statusCode stays null on success, and success defaults to false when the body lacks
            // the field.
            ActivateResponse(
                success = data.optBoolean("success", false),
                message = messageOrNull(data),
                statusCode = null,
            )
        } else {
            // The "HTTP 500"-style fallback applies only when message is absent. Unlike
            // messageOrNull, a present but empty message stays empty.
            val msg = data.optString("message", "HTTP $status")
            Log.e("LicenseApiClient", "postActivate error: $status - $msg")
            ActivateResponse(false, msg, status)
        }
    }

    /**
     * Follows the same flow as activate, sending only the normalized email.
     */
    fun forgotPassword(email: String): ForgotResponse {
        val url = "${getLicenseUrl()}/forgot"
        val (status, data) = postJson(url, mapOf("email" to email.trim().lowercase(Locale.ROOT)))
        val ok = status in 200..299
        return if (ok) {
            ForgotResponse(
                success = data.optBoolean("success", false),
                message = messageOrNull(data),
                statusCode = null,
            )
        } else {
            val msg = data.optString("message", "HTTP $status")
            Log.e("LicenseApiClient", "postForgot error: $status - $msg")
            ForgotResponse(false, msg, status)
        }
    }

    /* POST /api/license/forgot/activate — nhận mã kích hoạt + email, trả token */
    fun forgotActivate(email: String, activateToken: String, licenseCode: String): ActivateVerifyResponse {
        // activateToken is sent exactly as given, without trimming or case change.
        val url = "${getLicenseUrl()}/forgot/activate"
        val (status, data) = postJson(
            url,
            mapOf(
                "email" to email.trim().lowercase(Locale.ROOT),
                "activateToken" to activateToken,
                "licenseCode" to licenseCode.trim().uppercase(Locale.ROOT),
            )
        )
        val ok = status in 200..299
        return if (ok) {
            val innerData = data.optJSONObject("data")
            // Success depends on the token alone, so a 2xx reply without a non-blank data.token
            // counts as a failure while statusCode keeps the 2xx value.
            val token = innerData?.optString("token")?.takeIf { it.isNotBlank() }
            ActivateVerifyResponse(
                success = token != null,
                token = token,
                message = messageOrNull(data),
                statusCode = status,
            )
        } else {
            val msg = data.optString("message", "HTTP $status")
            Log.e("LicenseApiClient", "postForgotActivate error: $status - $msg")
            // The token is null on every non-2xx path, including status 0 from a connection
            // failure.
            ActivateVerifyResponse(false, null, msg, status)
        }
    }
}
