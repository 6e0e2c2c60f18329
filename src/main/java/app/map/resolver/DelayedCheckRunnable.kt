package app.map.resolver

import android.os.Handler
import android.webkit.WebView
import com.soldeno.remote.tablet.services.map.GoogleSearchPlaceResolver
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class DelayedCheckRunnable(val done: Ref.BooleanRef, val startTime: Long, val timeoutMs: Long, val webView: WebView, val timeoutRef: Ref.ObjectRef<Runnable?>, val latch: CountDownLatch, val handler: Handler, val mode: Int) : Runnable {

	// mode selects which resolver step this runnable performs
	override fun run() {
		// Only 0 starts a poll. Every other value, negatives included, continues it. The runnable
		// keeps no state of its own.
		when (mode) {
			0 -> GoogleSearchPlaceResolver.startPoll(done, startTime, timeoutMs, webView, timeoutRef, latch, handler)
			else -> GoogleSearchPlaceResolver.continuePoll(done, startTime, timeoutMs, webView, timeoutRef, latch, handler)
		}
	}
}
