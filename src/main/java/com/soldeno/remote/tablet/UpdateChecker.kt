package com.soldeno.remote.tablet

import android.content.Context
import com.soldeno.remote.tablet.core.ServerUrls
import com.soldeno.remote.tablet.ui.constants.AppConstants
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Asks the update server whether a build newer than the installed one exists. */
internal class UpdateChecker(private val context: Context) {
    /**
     * The newer build, or null when the installed one is current. Blocking: call it on IO.
     * `GET <server>/api/app/update` answers `{version, apkUrl}`; a version other than
     * [AppConstants.APP_VERSION] is an update. No route or a bad reply throws.
     */
    fun check(): UpdateInfo? =
        run {
            val request = Request.Builder().url(ServerUrls.baseUrl + "/api/app/update").build()
            OkHttpClient().newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) error("HTTP ${response.code}")
                val json = JSONObject(body)
                val version = json.getString("version")
                if (version == AppConstants.APP_VERSION) null else UpdateInfo(version, json.getString("apkUrl"))
            }
        }
}
