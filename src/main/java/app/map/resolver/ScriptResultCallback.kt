package app.map.resolver

import android.os.Handler
import android.webkit.ValueCallback
import android.webkit.WebView
import com.soldeno.remote.tablet.services.map.GoogleSearchPlaceResolver
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ScriptResultCallback(val done: Ref.BooleanRef, val startTime: Long, val timeoutMs: Long, val webView: WebView, val timeoutRef: Ref.ObjectRef<Runnable?>, val latch: CountDownLatch, val handler: Handler) : ValueCallback<String> {
	/**
	 * Hands each script result, possibly null, to onPollResult along with the shared poll state
	 * and deadline.
	 */
	override fun onReceiveValue(value: String?) {
		GoogleSearchPlaceResolver.onPollResult(handler, done, timeoutRef, webView, latch, startTime, timeoutMs, value)
	}
}
