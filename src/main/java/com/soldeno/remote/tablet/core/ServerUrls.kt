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
}
