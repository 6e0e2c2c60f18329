/*
 * Receives a string result, treats it as a URL, and tries to pull coordinates out of it. Exact
 * direction coordinates end the resolve through closeWebViewAfterResolve; otherwise a
 * CoordinateRetryTask is scheduled to poll again. All state lives in Ref holders shared with the
 * retry task and the code that creates this callback, so every callback updates the same current
 * URL, coordinate pairs and pending runnable.
 */
package app.map.resolver

import android.os.Handler
import android.webkit.ValueCallback
import android.webkit.WebView
import app.map.resolver.MapsLinkParser.closeWebViewAfterResolve
import app.map.resolver.MapsLinkParser.parseDirectionCoords
import app.map.resolver.MapsLinkParser.parseViewportCoords
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CoordinateCallback(
    private val startTime: Long,
    private val handler: Handler,
    private val webView: WebView,
    private val latch: CountDownLatch,
    private val finishedRef: Ref.BooleanRef,
    private val currentUrlRef: Ref.ObjectRef<String?>,
    private val exactCoordsRef: Ref.ObjectRef<Pair<Double, Double>?>,
    private val viewportCoordsRef: Ref.ObjectRef<Pair<Double, Double>?>,
    private val retryRef: Ref.ObjectRef<Runnable?>
) : ValueCallback<String?> {
    override fun onReceiveValue(rawValue: String?) {
        // A result that arrives after the resolve has finished is dropped, so it cannot overwrite
        // the shared refs or schedule another retry.
        if (finishedRef.element) {
            return
        }

        val candidate: String? = rawValue?.trim()?.trim(*charArrayOf())
        if (candidate != null && !candidate.isBlank()) {
            currentUrlRef.element = candidate
            // The elvis keeps a pair found earlier when this URL yields none, so a later URL
            // without coordinates does not clear an earlier hit.
            exactCoordsRef.element = parseDirectionCoords(candidate) ?: exactCoordsRef.element
            viewportCoordsRef.element = parseViewportCoords(candidate) ?: viewportCoordsRef.element
            // Only exact coordinates stop polling; a viewport-only pair is kept, but polling goes
            // on.
            if (exactCoordsRef.element != null) {
                closeWebViewAfterResolve(finishedRef, webView, retryRef, latch, handler)
                return
            }
        }

        // Null or blank values, and URLs without exact coordinates, end up here: a retry with
        // attempt 1 runs pollCoordinates again after 500 ms. It is stored in retryRef so every
        // holder of that ref sees the same pending runnable.
        val retryTask: CoordinateRetryTask = CoordinateRetryTask(startTime, webView, retryRef, handler, finishedRef, latch, currentUrlRef, exactCoordsRef, viewportCoordsRef, 1)
        retryRef.element = retryTask
        handler.postDelayed(retryTask, 500L)
    }
}
