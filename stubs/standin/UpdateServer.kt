package standin

import com.soldeno.remote.tablet.ui.constants.AppConstants
import org.json.JSONObject

/**
 * Stand-in for the update server, on a [Backend]'s address (the route is this project's choice:
 * the app names none). `GET /api/app/update` answers `{version, apkUrl}`: the version a run gave
 * with [offer], or the installed [AppConstants.APP_VERSION] when none; `apkUrl` points at
 * `/api/app/apk/<version>.apk`, which serves the bytes given with the version (404 without).
 *
 * The backend asks the tablet for a check with [requestCheck]: `app_message
 * {type:"pairing_update_control"}` on /pairing.
 */
class UpdateServer(private val backend: Backend) {
    @Volatile private var version: String? = null
    @Volatile private var apk: ByteArray? = null

    /** Paths of the update requests received. */
    val checks = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        backend.routes["/api/app/update"] = { r ->
            checks.add(r.path)
            val v = version ?: AppConstants.APP_VERSION
            val reply = JSONObject().put("version", v).put("apkUrl", "${backend.url}/api/app/apk/$v.apk")
            Backend.Reply(200, reply.toString().toByteArray())
        }
        backend.routes["/api/app/apk/"] = { r ->
            val bytes = apk
            if (bytes != null && r.path == "/api/app/apk/$version.apk") {
                Backend.Reply(200, bytes, "application/vnd.android.package-archive")
            } else {
                Backend.Reply(404, "no such file".toByteArray(), "text/plain")
            }
        }
    }

    /** Offers [version]; [apk] is the file served for it (null: none). */
    fun offer(version: String, apk: ByteArray?) {
        this.apk = apk
        this.version = version
    }

    fun requestCheck() = backend.emit("/pairing", "app_message", mapOf("type" to "pairing_update_control"))
}
