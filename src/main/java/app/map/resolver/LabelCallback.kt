/*
 * Handles a string result, treated as a URL, while resolving a place label from a share link. A
 * non-blank value becomes the current URL and is handed to extractQueryName together with
 * labelRef. If labelRef then holds a non-blank label, the WebView is closed through closeWebView;
 * otherwise a LabelRetryTask is posted to poll again with the same shared Ref holders.
 */
package app.map.resolver

import android.os.Handler
import android.webkit.ValueCallback
import android.webkit.WebView
import app.map.resolver.MapsLinkParser.closeWebView
import app.map.resolver.MapsLinkParser.extractQueryName
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LabelCallback(
    private val startTime: Long,
    private val handler: Handler,
    private val webView: WebView,
    private val latch: CountDownLatch,
    private val finishedRef: Ref.BooleanRef,
    private val currentUrlRef: Ref.ObjectRef<String?>,
    private val labelRef: Ref.ObjectRef<String?>,
    private val retryRef: Ref.ObjectRef<Runnable?>
) : ValueCallback<String?> {
    override fun onReceiveValue(rawValue: String?) {
        // Results that arrive after the resolve has finished are ignored.
        if (finishedRef.element) {
            return
        }

        val candidate: String? = rawValue?.trim()?.trim(*charArrayOf())
        if (candidate != null && !candidate.isBlank()) {
            currentUrlRef.element = candidate
            extractQueryName(labelRef, candidate)
            // The check reads labelRef after the call rather than a return value, because
            // extractQueryName reports through labelRef. A label found on an earlier URL also
            // passes this check.
            if (!(labelRef.element as CharSequence?).isNullOrBlank()) {
                closeWebView(finishedRef, webView, retryRef, latch, handler)
                return
            }
        }

        // This path retries after 250 ms, half the delay of the coordinate path. The task is
        // stored in retryRef, and that same ref is the one handed to closeWebView.
        val retryTask: LabelRetryTask = LabelRetryTask(startTime, webView, retryRef, handler, finishedRef, latch, currentUrlRef, labelRef, 1)
        retryRef.element = retryTask
        handler.postDelayed(retryTask, 250L)
    }
}
