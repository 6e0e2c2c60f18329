package com.soldeno.remote.tablet.services.media.youtube

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Plain HTTP GET for the YouTube lookups, with one timeout for connect and read. */
class OkHttpYouTubeHttp(timeoutMs: Long) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()

    /** The body of a GET on [url], or null when the request fails or the answer is not 2xx. */
    fun get(url: String): String? =
        try {
            client.newCall(
                Request.Builder().url(url).header("Accept-Language", "vi,en;q=0.8").build(),
            ).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            null
        }
}
