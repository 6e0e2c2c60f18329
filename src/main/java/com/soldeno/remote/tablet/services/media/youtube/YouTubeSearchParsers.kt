package com.soldeno.remote.tablet.services.media.youtube

import org.json.JSONArray
import org.json.JSONObject

/** Reads YouTube's search result page. */
object YouTubeSearchParsers {
    private val VIDEO_ID = Regex("\"videoId\":\"([A-Za-z0-9_-]{11})\"")

    /** The first video's id and title from the page's `ytInitialData`, or null. */
    fun firstVideo(html: String): Pair<String, String>? {
        val start = html.indexOf("ytInitialData = ").takeIf { it >= 0 } ?: return null
        val end = html.indexOf(";</script>", start).takeIf { it >= 0 } ?: return null
        val data = try {
            JSONObject(html.substring(start + "ytInitialData = ".length, end))
        } catch (e: Exception) {
            return null
        }
        val renderer = findVideoRenderer(data) ?: return null
        val videoId = renderer.optString("videoId").takeIf { it.length == 11 } ?: return null
        val runs = renderer.optJSONObject("title")?.optJSONArray("runs") ?: JSONArray()
        val title = (0 until runs.length()).joinToString("") { textAt(runs, it) }
        return videoId to title
    }

    /** The first 11-character video id anywhere in [text], or null. */
    fun firstVideoIdInText(text: String): String? = VIDEO_ID.find(text)?.groupValues?.get(1)

    /** The text of the run at [index] of a `runs` array, or "" when there is none. */
    fun textAt(runs: JSONArray, index: Int): String = runs.optJSONObject(index)?.optString("text").orEmpty()

    /** Depth-first: the first `videoRenderer` object, in page order. */
    private fun findVideoRenderer(node: Any?): JSONObject? {
        when (node) {
            is JSONObject -> {
                node.optJSONObject("videoRenderer")?.let { return it }
                val keys = node.keys()
                while (keys.hasNext()) {
                    findVideoRenderer(node.opt(keys.next()))?.let { return it }
                }
            }
            is JSONArray -> for (i in 0 until node.length()) {
                findVideoRenderer(node.opt(i))?.let { return it }
            }
        }
        return null
    }
}
