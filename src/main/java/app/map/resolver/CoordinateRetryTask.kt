package app.map.resolver

import android.os.Handler
import android.webkit.WebView
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CoordinateRetryTask(
    private val startTime: Long,
    private val webView: WebView,
    private val labelRef: Ref.ObjectRef<Any?>,
    private val handler: Handler,
    private val finishedRef: Ref.BooleanRef,
    private val latch: CountDownLatch,
    private val textRef: Ref.ObjectRef<Any?>,
    private val primaryRef: Ref.ObjectRef<Any?>,
    private val secondaryRef: Ref.ObjectRef<Any?>,
    private val attempt: Int
) : Runnable {
    override fun run() {
        when (attempt) {
            0 -> {
                pollCoordinates(startTime, handler, webView, latch, finishedRef, labelRef, textRef, primaryRef, secondaryRef)
            }
            else -> {
                pollCoordinates(startTime, handler, webView, latch, finishedRef, labelRef, textRef, primaryRef, secondaryRef)
            }
        }
    }
}
