package com.soldeno.remote.tablet.services.media.youtube

import com.soldeno.remote.tablet.core.ServerUrls
import java.net.URLEncoder

/** Finds the YouTube video a search query means: the first video of YouTube's own result page. */
class YouTubeIdResolver(
    private val http: OkHttpYouTubeHttp,
    private val log: (String) -> Any?,
) {
    /** [source] tells which part of the result page gave the id. */
    data class Result(val videoId: String, val source: String)

    /** Blocking; null when the page cannot be fetched or holds no video. */
    fun resolve(query: String): Result? {
        val html = http.get(ServerUrls.youtubeUrl + "/results?search_query=" + URLEncoder.encode(query, "UTF-8"))
        if (html.isNullOrEmpty()) {
            log("YouTube search failed for query: $query")
            return null
        }
        YouTubeSearchParsers.firstVideo(html)?.let { (videoId, title) ->
            log("YouTube search: $query -> $videoId ($title)")
            return Result(videoId, "initial_data")
        }
        // The page's data block could not be read: take the first id anywhere in the page.
        return YouTubeSearchParsers.firstVideoIdInText(html)?.let { Result(it, "regex") }
    }
}
