/*
 * Runnable wrapper that calls pollLocation with its captured state when the Handler runs it, so
 * label polling can be posted with a delay and tracked in the shared pending ref.
 */
package app.map.resolver

import android.os.Handler
import android.webkit.WebView
import app.map.resolver.MapsLinkParser.pollLocation
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LabelRetryTask(
    private val startTime: Long,
    private val webView: WebView,
    private val pendingRef: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val finishedRef: Ref.BooleanRef,
    private val latch: CountDownLatch,
    private val currentUrlRef: Ref.ObjectRef<String?>,
    private val labelRef: Ref.ObjectRef<String?>,
    private val attempt: Int
) : Runnable {
    override fun run() {
        // Both branches make the identical call, so every attempt polls the same way.
        when (attempt) {
            0 -> {
                pollLocation(startTime, handler, webView, latch, finishedRef, pendingRef, currentUrlRef, labelRef)
            }
            else -> {
                pollLocation(startTime, handler, webView, latch, finishedRef, pendingRef, currentUrlRef, labelRef)
            }
        }
    }
}
