package app.map.resolver

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ShareLinkWebViewClient(val webView: WebView, val errorDetail: Ref.ObjectRef<String?>, val currentUrl: Ref.ObjectRef<String?>, val exactCoords: Ref.ObjectRef<Pair<Double, Double>?>, val viewportCoords: Ref.ObjectRef<Pair<Double, Double>?>, val finished: Ref.BooleanRef, val pendingRunnable: Ref.ObjectRef<Runnable?>, val latch: CountDownLatch, val handler: Handler, val startTime: Long) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        if (!url.isNullOrBlank()) {
            this.currentUrl.element = url
            // The elvis keeps the earlier pair when this URL has none.
            this.exactCoords.element = MapsLinkParser.parseDirectionCoords(url) ?: this.exactCoords.element
            this.viewportCoords.element = MapsLinkParser.parseViewportCoords(url) ?: this.viewportCoords.element
            if (this.exactCoords.element != null) {
                MapsLinkParser.closeWebViewAfterResolve(this.finished, this.webView, this.pendingRunnable, this.latch, this.handler)
                return
            }
        }
        // Reached also for a blank URL, and each page finish starts another pollCoordinates chain.
        MapsLinkParser.pollCoordinates(this.startTime, this.handler, this.webView, this.latch, this.finished, this.pendingRunnable, this.currentUrl, this.exactCoords, this.viewportCoords)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures are recorded, and subresource errors are ignored.
        if (request.isForMainFrame) {
            this.errorDetail.element = "onReceivedError code=" + error.errorCode + " desc=" + error.description + " url=" + request.url
            Log.w(MapsLinkParser.TAG, "resolveViaWebView " + this.errorDetail.element)
            val urlStr = request.url?.toString() ?: ""
            if (urlStr.startsWith("intent://")) {
                resolveIntentUrl(urlStr)
            }
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        this.errorDetail.element = "onRenderProcessGone didCrash=" + detail?.didCrash() + " priorityAtExit=" + detail?.rendererPriorityAtExit()
        Log.w(MapsLinkParser.TAG, "resolveViaWebView " + this.errorDetail.element)
        MapsLinkParser.closeWebViewAfterResolve(this.finished, this.webView, this.pendingRunnable, this.latch, this.handler)
        // Returning true tells WebView the crash is handled, so the app process is not killed;
        // closeWebViewAfterResolve has already destroyed the WebView.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val urlStr = request?.url?.toString()
        if (urlStr.isNullOrBlank()) {
            return false
        }
        if (!urlStr.startsWith("intent://")) {
            // Each navigation target is recorded and parsed before it loads.
            this.currentUrl.element = urlStr
            this.exactCoords.element = MapsLinkParser.parseDirectionCoords(urlStr) ?: this.exactCoords.element
            this.viewportCoords.element = MapsLinkParser.parseViewportCoords(urlStr) ?: this.viewportCoords.element
            if (this.exactCoords.element != null) {
                MapsLinkParser.closeWebViewAfterResolve(this.finished, this.webView, this.pendingRunnable, this.latch, this.handler)
                // True cancels this navigation because the answer is already known.
                return true
            }
            // False lets the WebView load the URL itself.
            return false
        }
        this.currentUrl.element = urlStr
        resolveIntentUrl(urlStr)
        return true
    }

    // Loads the intent's browser_fallback_url in the WebView, if it has one
    fun resolveIntentUrl(url: String) {
        try {
            // The intent URI is parsed and its browser_fallback_url string extra read; a parse
            // failure is only logged.
            val fallback = Intent.parseUri(url, 1).getStringExtra("browser_fallback_url")
            val fallbackUrl = fallback?.trim()
            if (!fallbackUrl.isNullOrBlank()) {
                this.webView.loadUrl(fallbackUrl)
            } else {
                Log.w(MapsLinkParser.TAG, "resolveViaWebView intercepted intent:// but no fallback url")
            }
        } catch (error: Exception) {
            Log.w(MapsLinkParser.TAG, "resolveViaWebView failed to parse intent url", error)
        }
    }
}
