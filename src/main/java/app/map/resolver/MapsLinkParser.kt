/*
 * Turns a shared map link into a place label or coordinates by loading it in a WebView on the main
 * looper while the calling thread waits on a CountDownLatch. resolveShareLink and
 * resolveShareLinkDetailed post a loader, wait until the latch opens or their timeout passes, and
 * then read results from Ref holders filled in the meantime. pollLocation and pollCoordinates keep
 * reading window.location.href and feed it to the regex parsers. A close method sets the shared
 * finished flag, destroys the WebView and counts the latch down once. Called on the main looper's
 * thread, a resolve method would block its own posted loader until the timeout.
 */
package app.map.resolver

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONTokener

object MapsLinkParser {
	internal const val TAG = "GoogleMapsShareResolver"
	/**
	 * Both the wait in resolveShareLink and the cutoff inside pollLocation use this limit.
	 */
	private const val WEBVIEW_TIMEOUT_MS = 7000L
	/**
	 * Used for the wait in resolveShareLinkDetailed and for the cutoff inside pollCoordinates.
	 */
	private const val WEBVIEW_FULL_RESOLVE_TIMEOUT_MS = 15000L
	private const val WEBVIEW_POLL_INTERVAL_MS = 250L

	/**
	 * Matched anywhere in the text and case-insensitively; it gates both resolve methods and which
	 * URLs pollLocation accepts.
	 */
	val mapsLinkPattern = Regex(
		"(?i)\\b(google\\.com\\/maps|maps\\.google\\.com|maps\\.app\\.goo\\.gl|goo\\.gl\\/maps)\\b"
	)
	/**
	 * Tried in order: the first needs the !8m2 prefix, and the second takes any !3d…!4d pair, so
	 * "!3d48.85!4d2.29" gives (48.85, 2.29).
	 */
	val placeCoordPatterns =
		listOf(
			Regex("(?i)!8m2!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)"),
			Regex("(?i)!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)")
		)
	val viewportCoordPatterns =
		listOf(
			Regex("(?i)@(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)"),
			Regex("(?i)[?&](?:q|query|ll)=(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)"),
			Regex("(?i)/(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)(?:/|,|\\?|!|$)")
		)

	init {
		Regex("(?i)[?&]q=([^&\"'\\s<>]+)")
	}

	/**
	 * Each pattern captures the raw, still-encoded value after q=, in plain, preview-place and
	 * percent-encoded forms.
	 */
	val placeNamePatterns =
		listOf(
			Regex("(?i)[?&]q=([^&\"'\\s<>]+)"),
			Regex("(?i)/maps/preview/place[^\"']*?q=([^&\"'\\s<>]+)"),
			Regex("(?i)\\bq=([^&\"'\\s<>]+)"),
			Regex("(?i)q%3[dD]=([^&\"'\\s<>]+)")
		)

	/**
	 * Returns the first pattern whose chosen match parses as two doubles, or null. On /maps/dir/
	 * URLs the last match of a pattern is taken instead of the first.
	 */
	fun parseDirectionCoords(url: String): Pair<Double, Double>? {
		val hasDirPath = url.contains("/maps/dir/");
		for (pattern in placeCoordPatterns) {
			val matches = pattern.findAll(url).toList()
			val target = when {
				hasDirPath -> matches.lastOrNull() // Directions links: use the last match
				else -> matches.firstOrNull()
			}
			val lat = target?.groupValues?.getOrNull(1)?.toDoubleOrNull()
			val lng = target?.groupValues?.getOrNull(2)?.toDoubleOrNull()
			if (lat != null && lng != null) return lat to lng
		}
		return null
	}

	fun extractPlaceName(url: String): String? {
		return try {
			// The path is split on "/" and blanks are dropped, so "/maps/place/Eiffel+Tower/@…"
			// gives ["maps","place","Eiffel+Tower","@…"], and the segment after "place" is the
			// name.
			val segments = URL(url).path.split("/").filter { it.isNotBlank() }
			val placeIndex = segments.indexOf("place")
			if (placeIndex < 0 || placeIndex + 1 >= segments.size) {
				return null
			}
			// After decoding, any literal "+", such as one decoded from %2B, also becomes a space.
			val rawPlace = URLDecoder.decode(segments[placeIndex + 1], "UTF-8").replace("+", " ").trim()
			// A decoded segment such as "48.85, 2.29", with an ASCII or fullwidth comma, is a
			// coordinate pair and not a name, so null is returned.
			if (rawPlace.isEmpty() || Regex("^-?\\d+(?:\\.\\d+)?\\s*[,\uff0c]\\s*-?\\d+(?:\\.\\d+)?$").containsMatchIn(rawPlace.trim())) {
				null
			} else {
				rawPlace
			}
		} catch (e: Exception) {
			// A malformed URL or a bad percent escape gives null instead of an exception.
			null
		}
	}

	fun parseViewportCoords(url: String): Pair<Double, Double>? {
		// Directions URLs never yield viewport coordinates.
		if (url.contains("/maps/dir/")) return null
		for (pattern in viewportCoordPatterns) {
			val match = pattern.find(url) ?: continue
			val lat = match.groupValues.getOrNull(1)?.toDoubleOrNull()
			val lng = match.groupValues.getOrNull(2)?.toDoubleOrNull()
			if (lat != null && lng != null) {
				return lat to lng
			}
		}
		return null
	}

	/**
	 * Writes resultRef only when a name is found, so a later URL with no name keeps the label from
	 * an earlier one.
	 */
	fun extractQueryName(resultRef: Ref.ObjectRef<String?>, url: String?) {
		if (url.isNullOrBlank()) return;
		var name = extractPlaceName(url)
		if (name == null) {
			// Fall back to the first q= parameter that is not a plain coordinate pair
			try {
				val query = URL(url).query
				if (query != null) {
					for (item in query.split("&")) {
						if (item.startsWith("q=")) {
							// substring(2) drops "q=", so "q=Cafe+Roma" gives "Cafe Roma".
							val place = URLDecoder.decode(item.substring(2), "UTF-8").replace("+", " ").trim()
							if (place.isNotEmpty() && !Regex("^-?\\d+(?:\\.\\d+)?\\s*[,\uff0c]\\s*-?\\d+(?:\\.\\d+)?$").containsMatchIn(place.trim())) {
								name = place
								break
							}
						}
					}
				}
			} catch (e: Exception) {
			}
		}
		resultRef.element = name ?: resultRef.element
	}

	@Throws(InterruptedException::class)
	fun resolveShareLink(context: Context, inputUrl: String): LabelResolved {
		val trimmedLink = inputUrl.trim()
		// Non-map input returns at once without creating a WebView and reports the untrimmed
		// input.
		if (!mapsLinkPattern.containsMatchIn(trimmedLink)) {
			return LabelResolved(inputUrl, null, null, "not_maps_link")
		}

		val mainHandler = Handler(Looper.getMainLooper())
		val latch = CountDownLatch(1)
		// The loader writes these refs on the main thread, and this thread reads them after the
		// wait.
		val resolvedLabelRef = Ref.ObjectRef<String?>()
		val currentUrlRef = Ref.ObjectRef<String?>()
		val errorRef = Ref.ObjectRef<String?>()

		mainHandler.post(
			WebViewLoader(
				context,
				trimmedLink,
				errorRef,
				currentUrlRef,
				resolvedLabelRef,
				latch,
				mainHandler
			)
		)

		// The result of the wait is ignored, so after a timeout whatever the refs hold so far is
		// returned, even if it is partial.
		latch.await(WEBVIEW_TIMEOUT_MS, TimeUnit.MILLISECONDS)

		// Falls back to the error text when no URL was recorded.
		val expandedUrl = currentUrlRef.element ?: errorRef.element
		val label = resolvedLabelRef.element
		val method = if (label.isNullOrBlank()) "webview_no_label" else "webview_label"
		return LabelResolved(inputUrl, expandedUrl, label, method)
	}

	/**
	 * The finished flag makes repeated calls return at once, so the latch is counted down only
	 * once. A pending retry is removed, and teardown exceptions are swallowed so countDown still
	 * runs.
	 */
	fun closeWebView(finished: Ref.BooleanRef, webView: WebView, pendingRunnable: Ref.ObjectRef<Runnable?>, latch: CountDownLatch, mainHandler: Handler) {
		if (finished.element) return

		finished.element = true
		try {
			webView.apply {
				stopLoading()
				webViewClient = WebViewClient()
				pendingRunnable.element?.let(mainHandler::removeCallbacks)
				destroy()
			}
		} catch (e: Exception) {
		}
		latch.countDown()
	}

	/**
	 * An evaluateJavascript result is JSON: a quoted string is unquoted and unescaped, anything else
	 * ("null", numbers, objects) gives null.
	 */
	fun decodeJsString(raw: String?): String? {
		if (raw == null) return null
		return try {
			JSONTokener(raw).nextValue() as? String
		} catch (e: JSONException) {
			null
		}
	}

	/**
	 * Unless it is on a place page, each href result starts the next poll straight from the
	 * callback with no delay. Place pages with no name yet retry after WEBVIEW_POLL_INTERVAL_MS.
	 */
	fun pollLocation(startedAt: Long, mainHandler: Handler, webView: WebView, latch: CountDownLatch, finished: Ref.BooleanRef, pendingRunnable: Ref.ObjectRef<Runnable?>, currentUrl: Ref.ObjectRef<String?>, resolvedLabel: Ref.ObjectRef<String?>) {
		// This cutoff closes the WebView and opens the latch, even if the caller has already
		// stopped waiting.
		if (System.currentTimeMillis() - startedAt > WEBVIEW_TIMEOUT_MS) {
			closeWebView(finished, webView, pendingRunnable, latch, mainHandler)
			return
		}
		try {
			webView.evaluateJavascript("window.location.href") { raw ->
				val url = decodeJsString(raw)
				if (!url.isNullOrBlank() && MapsLinkParser.mapsLinkPattern.containsMatchIn(url)) {
					// A /maps/sorry URL is not stored as the current URL, but it is still checked
					// for a name.
					if (!url.contains("/maps/sorry")) {
						currentUrl.element = url
					}
					MapsLinkParser.extractQueryName(resolvedLabel, url)
					if (url.contains("/maps/place/", ignoreCase = true)) {
						webView.evaluateJavascript("document.title") { titleRaw ->
							val title = decodeJsString(titleRaw)
							if (!title.isNullOrBlank() && !title.startsWith("www.google", ignoreCase = true)) {
								resolvedLabel.element = title.removeSuffix(" - Google Maps").trim()
								closeWebView(finished, webView, pendingRunnable, latch, mainHandler)
							} else {
								val extracted = extractPlaceName(url)
								if (!extracted.isNullOrBlank()) {
									resolvedLabel.element = extracted
									closeWebView(finished, webView, pendingRunnable, latch, mainHandler)
								} else {
									// Neither the title nor the path gave a name, so it retries
									// later; storing the runnable lets close remove it.
									val retry = Runnable { pollLocation(startedAt, mainHandler, webView, latch, finished, pendingRunnable, currentUrl, resolvedLabel) }
									pendingRunnable.element = retry
									mainHandler.postDelayed(retry, WEBVIEW_POLL_INTERVAL_MS)
								}
							}
						}
						// Returning here keeps the place branch from also starting the immediate
						// poll below.
						return@evaluateJavascript
					}
				}
				pollLocation(startedAt, mainHandler, webView, latch, finished, pendingRunnable, currentUrl, resolvedLabel)
			}
		} catch (e: Exception) {
			// If evaluateJavascript throws, polling retries after 250 ms through the same
			// removable runnable.
			val retry = Runnable { pollLocation(startedAt, mainHandler, webView, latch, finished, pendingRunnable, currentUrl, resolvedLabel) }
			pendingRunnable.element = retry
			mainHandler.postDelayed(retry, 250L)
		}
	}

	/**
	 * Does the same teardown as closeWebView; the coordinate path and ShareLinkWebViewClient use
	 * this one.
	 */
	fun closeWebViewAfterResolve(finished: Ref.BooleanRef, webView: WebView, pendingRunnable: Ref.ObjectRef<Runnable?>, latch: CountDownLatch, handler: Handler) {
		if (finished.element) return
		finished.element = true
		try {
			webView.stopLoading()
			webView.webViewClient = WebViewClient()
			pendingRunnable.element?.let(handler::removeCallbacks)
			webView.destroy()
		} catch (e: Exception) {
		}
		latch.countDown()
	}

	/**
	 * Stops as soon as exact coordinates are found; viewport coordinates alone keep it polling
	 * until the 15 s cutoff.
	 */
	fun pollCoordinates(startedAt: Long, mainHandler: Handler, webView: WebView, latch: CountDownLatch, finished: Ref.BooleanRef, pendingRunnable: Ref.ObjectRef<Runnable?>, currentUrl: Ref.ObjectRef<String?>,
								exactCoords: Ref.ObjectRef<Pair<Double, Double>?>,
								viewportCoords: Ref.ObjectRef<Pair<Double, Double>?>) {
		if (System.currentTimeMillis() - startedAt > WEBVIEW_FULL_RESOLVE_TIMEOUT_MS) {
			closeWebViewAfterResolve(finished, webView, pendingRunnable, latch, mainHandler)
			return
		}
		try {
			webView.evaluateJavascript("window.location.href") { raw ->
				val url = decodeJsString(raw)
				if (!url.isNullOrBlank()) {
					if (!url.contains("/maps/sorry", ignoreCase = true)) {
						currentUrl.element = url
					}
					// Each parser overwrites its ref only when it finds a pair, so earlier values
					// survive later URLs that have none.
					parseDirectionCoords(url)?.let { exactCoords.element = it }
					parseViewportCoords(url)?.let { viewportCoords.element = it }
					if (exactCoords.element != null) {
						closeWebViewAfterResolve(finished, webView, pendingRunnable, latch, mainHandler)
						return@evaluateJavascript
					}
				}
				pollCoordinates(startedAt, mainHandler, webView, latch, finished, pendingRunnable, currentUrl, exactCoords, viewportCoords)
			}
		} catch (e: Exception) {
			val retry = Runnable {
				pollCoordinates(startedAt, mainHandler, webView, latch, finished, pendingRunnable, currentUrl, exactCoords, viewportCoords)
			}
			pendingRunnable.element = retry
			mainHandler.postDelayed(retry, 500L)
		}
	}

	@Throws(InterruptedException::class)
	fun resolveShareLinkDetailed(context: Context, inputUrl: String): Resolved {
		val trimmedLink = inputUrl.trim()
		if (!mapsLinkPattern.containsMatchIn(trimmedLink)) {
			return Resolved(inputUrl, null, null, null, null, "not_maps_link")
		}

		val mainHandler = Handler(Looper.getMainLooper())
		val latch = CountDownLatch(1)
		val currentUrlRef = Ref.ObjectRef<String?>()
		val exactCoordsRef = Ref.ObjectRef<Pair<Double, Double>?>()
		val viewportCoordsRef = Ref.ObjectRef<Pair<Double, Double>?>()
		val errorRef = Ref.ObjectRef<String?>()

		mainHandler.post(
			LoggingWebViewLoader(
				context,
				trimmedLink,
				errorRef,
				currentUrlRef,
				exactCoordsRef,
				viewportCoordsRef,
				latch,
				mainHandler
			)
		)

		// As in resolveShareLink, a timeout just returns whatever was gathered so far.
		latch.await(WEBVIEW_FULL_RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)

		val finalUrl = currentUrlRef.element ?: errorRef.element
		// The label comes only from the URL seen, never from the error text.
		val label = currentUrlRef.element?.let { extractPlaceName(it) }

		// Exact place coordinates win over viewport ones, and the method string reports which kind
		// was used.
		val coords = exactCoordsRef.element ?: viewportCoordsRef.element

		return Resolved(
			input = inputUrl,
			expandedUrl = finalUrl,
			label = label,
			lat = coords?.first,
			lng = coords?.second,
			method = when {
				exactCoordsRef.element != null -> "webview_exact"
				viewportCoordsRef.element != null -> "webview_viewport"
				else -> "webview_no_coords"
			}
		)
	}

}
