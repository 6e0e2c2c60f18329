/*
 * Turns a Google Search place share into map coordinates in two stages that share one time budget.
 * A hidden WebView on the main thread loads the link and polls its HTML once a second for an ftid,
 * while the calling thread blocks on a latch; a /sorry page ends the search with null. The ftid
 * then goes into a Maps place URL, whose HTML yields a preview link whose body holds the
 * coordinates. Failures give null instead of an exception.
 */
package com.soldeno.remote.tablet.services.map

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Resolve a Google Search place share like `https://share.google/...` to a `ftid`
 * and coordinates from the Maps preview page
 * (WebView → /sorry → cid → preview pb → lat,lng).
 */
object GoogleSearchPlaceResolver {

    private const val TAG = "GoogleSearchPlace"
    private const val UA_DESKTOP =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/136.0 Safari/537.36"
    private const val UA_ANDROID_CHROME =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
            "Chrome/136.0.0.0 Mobile Safari/537.36"

    /**
     * Both halves need 6 to 16 hex digits and the whole value must match, so text around an ftid
     * makes it fail.
     */
    private val ftidPattern = Regex("^0x[0-9a-f]{6,16}:0x[0-9a-f]{6,16}$", RegexOption.IGNORE_CASE)

    /**
     * Matches the link as it appears in HTML, with the separator still escaped as &amp;.
     */
    private val previewLinkPattern =
        Regex("""/maps/preview/place\?[^"'\\\s<>]*&amp;pb=[^"'\\\s<>]+""")
    private val previewCoordsPattern =
        Regex("""\[null,null,(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)]""")

    data class Place(val lat: Double, val lng: Double, val ftid: String)

    /**
     * Null or blank input gives false; only a share.google prefix or a google search URL with a
     * kgmid parameter counts.
     */
    fun isGoogleSearchShare(url: String?): Boolean {
        val u = url?.trim().orEmpty()
        if (Regex("""(?i)^https?://share\.google/""").containsMatchIn(u)) return true
        if (Regex("""(?i)^https?://(www\.)?google\.[a-z.]+/search\?.*\bkgmid=""").containsMatchIn(u)) {
            return true
        }
        return false
    }

    /**
     * @param timeoutMs upper bound for the whole resolve (WebView + HTTP).
     */
    fun resolve(context: Context, url: String, timeoutMs: Long = 20_000L): Place? {
        // Despite its name this is the start time that elapsed time is measured from.
        val deadline = System.currentTimeMillis()
        // The WebView stage gets three fifths of the budget, for example 12000 ms of the default
        // 20000.
        val ftid = findFtid(context, url, timeoutMs = timeoutMs * 3 / 5) ?: return null
        val remaining = (timeoutMs - (System.currentTimeMillis() - deadline)).toInt()
        // Below 3000 ms the HTTP stage is skipped, since each of its requests would get under a
        // second.
        if (remaining < 3_000) return null
        val coords = try {
            ftidToCoords(ftid, timeoutMs = remaining)
        } catch (e: Exception) {
            Log.w(TAG, "ftidToCoords failed ftid=$ftid", e)
            null
        } ?: return null
        return Place(
            lat = coords.first,
            lng = coords.second,
            ftid = ftid
        )
    }

    // ── WebView ftid discovery ──────────────
    private const val FIND_FTID_JS =
        """(function(){var h=document.documentElement.outerHTML;
var m=h.match(/cid%3D(0x[0-9a-f]{6,16}:0x[0-9a-f]{6,16})/i)||h.match(/(0x[0-9a-f]{6,16}:0x[0-9a-f]{6,16})/i);
return m?m[1]:(location.href.indexOf('/sorry/')>=0?'SORRY':null);})()"""

    /**
     * The WebView work is posted to the main looper while this thread waits on the latch, so
     * calling this from the main thread would stall until the latch times out.
     */
    private fun findFtid(context: Context, url: String, timeoutMs: Long): String? {
        val handler = Handler(Looper.getMainLooper())
        val latch = CountDownLatch(1)
        val result = Ref.ObjectRef<String>()

        handler.post {
            val appContext = context.applicationContext
            val webView = WebView(appContext).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.userAgentString = UA_ANDROID_CHROME
                webViewClient = WebViewClient()
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            var finished = false
            fun finish(ftid: String?) {
                // Keeps a late poll callback or the timeout from destroying the WebView or
                // releasing the latch a second time.
                if (finished) return
                finished = true
                result.element = ftid
                try {
                    webView.stopLoading()
                    webView.destroy()
                } catch (_: Exception) {
                }
                latch.countDown()
            }

            fun poll() {
                if (finished) return
                if (System.currentTimeMillis() > deadline) {
                    Log.w(TAG, "findFtid timeout url=${webView.url?.take(160)}")
                    finish(null)
                    return
                }
                webView.evaluateJavascript(FIND_FTID_JS) { raw ->
                    val value = raw?.trim('"')
                    when {
                        value == "SORRY" -> {
                            Log.w(TAG, "findFtid: Google captcha (/sorry)")
                            finish(null)
                        }

                        value != null && ftidPattern.matches(value) -> finish(value)
                        else -> handler.postDelayed({ poll() }, 1000)
                    }
                }
            }

            try {
                webView.loadUrl(url)
                handler.postDelayed({ poll() }, 1500)
            } catch (e: Exception) {
                Log.w(TAG, "findFtid loadUrl failed", e)
                finish(null)
            }
        }
        // Waits two seconds past the WebView deadline so the main-thread timeout normally finishes
        // first; on a latch timeout whatever result holds is returned.
        latch.await(timeoutMs + 2000, TimeUnit.MILLISECONDS)
        return result.element
    }

    // ── ftid → lat,lng via the Maps preview page ─────
    private fun ftidToCoords(ftid: String, timeoutMs: Int): Pair<Double, Double>? {
        val placeUrl = "https://www.google.com/maps/place/data=!4m2!3m1!1s$ftid"
        // The second GET to the same URL runs only when the first page has no preview link; each
        // request gets a third of the budget.
        val pb =
            previewLinkPattern.find(httpGet(placeUrl, timeoutMs / 3))
                ?: previewLinkPattern.find(httpGet(placeUrl, timeoutMs / 3))
        if (pb != null) {
            // The link is scraped from HTML, so &amp; is decoded before requesting it.
            val preview = pb.value.replace("&amp;", "&")
            val coordsHtml = httpGet("https://www.google.com$preview", timeoutMs / 3)
            val m = previewCoordsPattern.find(coordsHtml) ?: return null
            val lat = m.groupValues[1].toDoubleOrNull() ?: return null
            val lng = m.groupValues[2].toDoubleOrNull() ?: return null
            // Out-of-range values and the 0,0 pair are rejected as unusable.
            if (kotlin.math.abs(lat) > 90 || kotlin.math.abs(lng) > 180) return null
            if (lat == 0.0 && lng == 0.0) return null
            return Pair(lat, lng)
        }
        return null
    }

    /**
     * An error status of 400 or above makes inputStream throw, and the exception reaches the catch
     * in resolve.
     */
    private fun httpGet(url: String, timeoutMs: Int): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", UA_DESKTOP)
            setRequestProperty("Accept-Language", "vi-VN,vi;q=0.9,en;q=0.8")
        }
        return try {
            c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

}
