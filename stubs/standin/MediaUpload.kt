package standin

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the backend's video upload, `POST /api/media/video/upload` on a [Backend]: it keeps
 * each request's raw body as sent (the multipart is not parsed, so a body whose boundary lines are
 * missing is kept as it came) and answers 200.
 */
class MediaUpload(backend: Backend) {
    val uploads = CopyOnWriteArrayList<Backend.Request>()

    init {
        backend.routes[PATH] = { request ->
            uploads.add(request)
            Backend.Reply(200, """{"success":true}""".toByteArray())
        }
    }

    companion object {
        const val PATH = "/api/media/video/upload"
    }
}
