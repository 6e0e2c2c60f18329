/*
 * Wraps one scheduled call to pollCoordinates as a Runnable, so it can be posted on the Handler
 * with a delay and kept in the shared pending ref. It forwards its captured start time, WebView,
 * latch and shared Ref holders unchanged.
 */
package app.map.resolver

import android.os.Handler
import android.webkit.WebView
import app.map.resolver.MapsLinkParser.pollCoordinates
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CoordinateRetryTask(
    private val startTime: Long,
    private val webView: WebView,
    private val pendingRef: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val finishedRef: Ref.BooleanRef,
    private val latch: CountDownLatch,
    private val currentUrlRef: Ref.ObjectRef<String?>,
    private val exactCoordsRef: Ref.ObjectRef<Pair<Double, Double>?>,
    private val viewportCoordsRef: Ref.ObjectRef<Pair<Double, Double>?>,
    private val attempt: Int
) : Runnable {
    override fun run() {
        // Both branches make the identical call, so the attempt value does not change behaviour;
        // CoordinateCallback passes 1.
        when (attempt) {
            0 -> {
                pollCoordinates(startTime, handler, webView, latch, finishedRef, pendingRef, currentUrlRef, exactCoordsRef, viewportCoordsRef)
            }
            else -> {
                pollCoordinates(startTime, handler, webView, latch, finishedRef, pendingRef, currentUrlRef, exactCoordsRef, viewportCoordsRef)
            }
        }
    }
}
