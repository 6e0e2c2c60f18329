/*
 * Builds a fresh WebView, loads a share link in it, and attaches a ShareLinkWebViewClient that
 * collects coordinates into the caller's Ref holders. The caller owns the error, URL and
 * coordinate refs and the latch. The finished flag and the retry ref are created here for each
 * load and are shared only with the client. If loadUrl throws, the failure is logged and sent to
 * closeWebViewAfterResolve, the same exit used once coordinates are found.
 */
package app.map.resolver

import android.content.Context
import android.os.Handler
import android.util.Log
import android.webkit.WebView
import app.map.resolver.MapsLinkParser.closeWebViewAfterResolve
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LoggingWebViewLoader(
    private val context: Context,
    private val url: String,
    private val errorRef: Ref.ObjectRef<String?>,
    private val currentUrlRef: Ref.ObjectRef<String?>,
    private val exactCoordsRef: Ref.ObjectRef<Pair<Double, Double>?>,
    private val viewportCoordsRef: Ref.ObjectRef<Pair<Double, Double>?>,
    private val latch: CountDownLatch,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // The application context is used so the WebView does not hold on to whatever context the
        // caller passed, such as an Activity.
        val appContext = context.applicationContext
        val webView = WebView(appContext)
        val settings = webView.settings
        // JavaScript and DOM storage are enabled so the page's scripts can run; database storage
        // is off and media playback waits for a user gesture.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = false
        settings.mediaPlaybackRequiresUserGesture = true
        // A fixed mobile Chrome user agent is sent, so the server sees an ordinary mobile browser.
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/136.0.0.0 Mobile Safari/537.36"
        val finished: Ref.BooleanRef = Ref.BooleanRef()
        finished.element = false
        val retryRef: Ref.ObjectRef<Runnable?> = Ref.ObjectRef<Runnable?>()
        retryRef.element = null
        // Passed to the client as the load's start time.
        val loadRequestedAt: Long = System.currentTimeMillis()
        webView.webViewClient = ShareLinkWebViewClient(
            webView,
            errorRef,
            currentUrlRef,
            exactCoordsRef,
            viewportCoordsRef,
            finished,
            retryRef,
            latch,
            handler,
            loadRequestedAt
        )
        try {
            webView.loadUrl(url)
        } catch (e: Exception) {
            Log.w("GoogleMapsShareResolver", "WebView loadUrl failed", e)
            // A loadUrl call that throws produces no page events, so the close path is taken
            // directly, with the same finished flag, retry ref and latch.
            closeWebViewAfterResolve(finished, webView, retryRef, latch, handler)
        }
    }
}
