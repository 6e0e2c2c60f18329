package standin

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the backend's video upload route `POST /api/media/video/upload`, registered on a
 * [Backend] by [serve]. Each request is kept whole, its raw body untouched (the app's multipart
 * lines are not parsed), and answered 200 `{success:true, received:<bytes>}`.
 */
class MediaUploads {
    val received = CopyOnWriteArrayList<Backend.Request>()

    fun serve(backend: Backend) {
        backend.routes["/api/media/video/upload"] = { r ->
            received.add(r)
            Backend.Reply(200, JSONObject().put("success", true).put("received", r.body.size).toString().toByteArray())
        }
    }
}
