package app.map.resolver

import android.content.Intent
import android.os.Handler
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.map.resolver.MapsLinkParser.closeWebView
import app.map.resolver.MapsLinkParser.extractQueryName
import app.map.resolver.MapsLinkParser.pollLocation
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ResolverWebViewClient(
    private val startTime: Long,
    private val handler: Handler,
    private val webView: WebView,
    private val latch: CountDownLatch,
    private val finishedRef: Ref.BooleanRef,
    private val errorRef: Ref.ObjectRef<String?>,
    private val urlRef: Ref.ObjectRef<String?>,
    private val labelRef: Ref.ObjectRef<String?>,
    private val pendingRef: Ref.ObjectRef<Runnable?>
) : WebViewClient() {

    private fun loadFallbackUrl(url: String) {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            val fallback = intent.getStringExtra("browser_fallback_url")?.trim()?.takeIf { it.isNotBlank() }
            if (fallback != null) {
                webView.loadUrl(fallback)
            }
        } catch (e: Exception) {
            return
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // A finished page with a usable URL may already carry the label. Polling starts only when
        // it does not, and a null or blank URL goes straight to polling.
        if (!url.isNullOrBlank()) {
            urlRef.element = url
            extractQueryName(labelRef, url)
            if (!(labelRef.element as CharSequence?).isNullOrBlank()) {
                closeWebView(finishedRef, webView, pendingRef, latch, handler)
                return
            }
        }
        pollLocation(startTime, handler, webView, latch, finishedRef, pendingRef, urlRef, labelRef)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Errors from images, scripts and other subresources are ignored; only a failed main
        // document is recorded.
        if (!request.isForMainFrame) {
            return
        }
        // The error is recorded but the resolve is not closed here, so polling or a later
        // navigation can still produce a label.
        errorRef.element = "onReceivedError code=${error.errorCode} desc=${error.description} url=${request.url}"
        val failedUrl = request.url?.toString().orEmpty()
        if (failedUrl.startsWith("intent://")) {
            loadFallbackUrl(failedUrl)
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // Returning true tells the WebView the app handled the renderer loss, so the app process
        // is not killed. The dead WebView is closed, ending the resolve with the error recorded.
        errorRef.element =
            "onRenderProcessGone didCrash=${detail?.didCrash()} priorityAtExit=${detail?.rendererPriorityAtExit()}"
        closeWebView(finishedRef, webView, pendingRef, latch, handler)
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        // Returning false lets the WebView load the URL itself; returning true cancels the
        // navigation.
        if (url.isNullOrBlank()) {
            return false
        }
        if (url.startsWith("intent://")) {
            urlRef.element = url
            loadFallbackUrl(url)
            return true
        }
        urlRef.element = url
        extractQueryName(labelRef, url)
        // Once a label is found the navigation is cancelled, because the WebView is being closed.
        if (!(labelRef.element as CharSequence?).isNullOrBlank()) {
            closeWebView(finishedRef, webView, pendingRef, latch, handler)
            return true
        }
        return false
    }
}
