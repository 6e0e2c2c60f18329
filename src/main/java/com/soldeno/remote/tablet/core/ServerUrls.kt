package com.soldeno.remote.tablet.core

/**
 * Backend addresses. The `soldeno.server` setting (a system property) names the server; without it
 * the app talks to this machine.
 */
object ServerUrls {
    val baseUrl: String
        get() = System.getProperty("soldeno.server", "http://127.0.0.1:8080")!!.trimEnd('/')

    /** The licence, token and stream endpoints live on the same server. */
    val streamUrl: String
        get() = baseUrl

    /** YouTube's search pages; the `soldeno.youtube` setting points them (and the thumbnails) elsewhere. */
    val youtubeUrl: String
        get() = System.getProperty("soldeno.youtube")?.trimEnd('/') ?: "https://www.youtube.com"

    /** YouTube's video thumbnails: their own host, or the `soldeno.youtube` server. */
    val youtubeThumbUrl: String
        get() = System.getProperty("soldeno.youtube")?.trimEnd('/') ?: "https://i.ytimg.com"
}
