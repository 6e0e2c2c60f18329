/*
 * Creates a WebView set up like a mobile browser, attaches a ResolverWebViewClient, and loads the
 * share link to resolve a place label. The caller's error, URL and label refs and the latch are
 * shared with the client. The finished flag and the pending-runnable ref are created fresh for
 * each load. If loadUrl throws, the message goes into errorRef and the WebView is closed at once
 * through closeWebView.
 */
package app.map.resolver

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import app.map.resolver.MapsLinkParser.closeWebView
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class WebViewLoader(
    private val context: Context,
    private val url: String,
    private val errorRef: Ref.ObjectRef<String?>,
    private val urlRef: Ref.ObjectRef<String?>,
    private val labelRef: Ref.ObjectRef<String?>,
    private val latch: CountDownLatch,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Uses the application context so the WebView does not keep the caller's context alive.
        val appContext = context.applicationContext
        val webView = WebView(appContext)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = false
        settings.mediaPlaybackRequiresUserGesture = true
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/136.0.0.0 Mobile Safari/537.36"
        val finished: Ref.BooleanRef = Ref.BooleanRef()
        finished.element = false
        val pendingRef: Ref.ObjectRef<Runnable?> = Ref.ObjectRef<Runnable?>()
        pendingRef.element = null
        // Becomes the client's startTime, which the client passes on to pollLocation.
        val loadRequestedAt: Long = System.currentTimeMillis()
        webView.webViewClient = ResolverWebViewClient(
            loadRequestedAt,
            handler,
            webView,
            latch,
            finished,
            errorRef,
            urlRef,
            labelRef,
            pendingRef
        )
        try {
            webView.loadUrl(url)
        } catch (e: Exception) {
            // e.message can be null, which gives the text "loadUrl_failed null".
            errorRef.element = "loadUrl_failed ${e.message}"
            closeWebView(finished, webView, pendingRef, latch, handler)
        }
    }
}
