package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for YouTube's search page and video thumbnails, served under a [Backend]'s address (give
 * its `url` to the `soldeno.youtube` setting). It holds the videos a run [add]s:
 * `/results?search_query=<q>` lists, in a `ytInitialData` block, those whose title holds every word
 * of the query; `/vi/<id>/hqdefault.jpg` is a JPEG of a known video, 404 otherwise.
 */
class YouTube(backend: Backend) {
    /** Video id -> title. */
    val videos = ConcurrentHashMap<String, String>()

    init {
        backend.routes["/results"] = { r -> Backend.Reply(200, results(r.path).toByteArray(), "text/html; charset=UTF-8") }
        backend.routes["/vi/"] = { r ->
            val id = r.path.removePrefix("/vi/").substringBefore('/')
            if (videos.containsKey(id)) Backend.Reply(200, thumbnail(id), "image/jpeg") else Backend.Reply(404, ByteArray(0))
        }
    }

    fun add(id: String, title: String) = apply { videos[id] = title }

    private fun results(path: String): String {
        val query = URLDecoder.decode(path.substringAfter("search_query=", "").substringBefore('&'), "UTF-8")
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        val items = JSONArray()
        videos.filter { (_, title) -> words.isNotEmpty() && title.lowercase().split(' ').containsAll(words) }.forEach { (id, title) ->
            val runs = JSONArray().put(JSONObject().put("text", title))
            items.put(JSONObject().put("videoRenderer", JSONObject().put("videoId", id).put("title", JSONObject().put("runs", runs))))
        }
        val data = JSONObject().put("contents", JSONObject().put("sectionListRenderer",
            JSONObject().put("contents", JSONArray().put(JSONObject().put("itemSectionRenderer", JSONObject().put("contents", items))))))
        return "<html><body><script>var ytInitialData = $data;</script></body></html>"
    }

    /** A 480x360 JPEG in a colour of the video's own. */
    private fun thumbnail(id: String): ByteArray {
        val image = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(id.hashCode() and 0xFFFFFF); fillRect(0, 0, 480, 360); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
