/*
 * Parses a JSON command string, reads its cmd field and hands the optional value to one of four
 * paths: media control, map search, camera settings or the photo and video library. Map search
 * does most of the work. It normalizes the value into MapSearchPayload from a JSON object, a Map
 * or Map-style toString text, and fills in coordinates from a geo: URI or the share-link
 * resolvers. It then launches navigation through a chain of intents that falls back step by step
 * from an app-specific route to a plain browser. Camera setting changes are queued on the
 * CameraSettingsService executor, while library commands call LibraryService directly. Exceptions
 * from parsing or routing are caught in handleCommand and only logged, so callers get neither a
 * result nor an error back.
 */
package app.command

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.camera.DeviceHelper
import app.camera2.CameraSettingsTask
import app.camera2.CameraStreamer
import app.camera2.CameraSettingsService
import app.map.resolver.MapsLinkParser
import app.map.resolver.Resolved
import app.media.MaintenanceTask
import app.tasks.CameraSettingTask
import app.tasks.LogTask
import com.soldeno.remote.tablet.services.library.LibraryService
import com.soldeno.remote.tablet.services.map.GoogleSearchPlaceResolver
import com.soldeno.remote.tablet.services.media.MediaControlService
import java.util.Locale
import org.json.JSONObject

/**
 * Map search calls the link resolvers and waits on a shell process itself, with no thread switch
 * of its own, so a slow resolve holds up whichever thread called handleCommand.
 */
class CommandHandler(
    private val context: Context
) {

    /**
     * Looked up once per handler instance, and every media command reuses it instead of fetching
     * it per call.
     */
    private val mediaControl: MediaControlService =
        MediaControlService.getInstance(context)

    companion object {
        @Volatile var instance: CommandHandler? = null

        private val deviceHelper = DeviceHelper()

        // Delegates to the companion's single DeviceHelper instead of calling the constructor
        // here.
        fun getInstance(context: Context): CommandHandler = deviceHelper.getCommandHandler(context)

        // Exact, case-sensitive match against the fixed media names, for example "Play" does not
        // match; handleCommand checks this before the map, camera and library lists.
        private fun isMediaCommand(cmd: String): Boolean {
            return when (cmd) {
                "play", "pause", "next", "prev",
                "seek",
                "volume_up",
                "volume_down",
                "volume_set",
                "mute",
                "repeat",
                "sync_state",
                "media_report_enable",
                "media_report_keepalive",
                "media_report_disable" -> true
                else -> false
            }
        }
    }

    /**
     * Normalized map_search argument: a null field means it was absent, blank or of the wrong
     * type, and exactCoords is only what the sender claimed, false when unspecified.
     */
    private data class MapSearchPayload(
        val lat: Double?,
        val lng: Double?,
        val label: String?,
        val uri: String?,
        val mapApp: String?,
        val exactCoords: Boolean,
    )

    /**
     * Entry point for one raw command such as {"cmd":"camera_flip","value":true}. A missing cmd,
     * malformed JSON or an exception thrown inside any handler is caught below and logged, so a
     * bad command never propagates to the caller.
     */
    fun handleCommand(commandJson: String) {
        try {
            val json = JSONObject(commandJson)
            val cmd = json.getString("cmd")
            // value keeps whatever type org.json produced (String, Boolean, Number, JSONObject,
            // JSONArray or JSONObject.NULL); each handler casts it itself and falls back to a
            // default on a mismatch.
            val value = if (json.has("value")) json.get("value") else null
            
            Log.d("CommandHandlerService", " [COMMAND]  Command: $cmd, Value: ${value?.toString()}")

            when {
                isMediaCommand(cmd) -> {
                    mediaControl.handleCommand(cmd, value)
                }
                // get_location is routed here too, but handleMapSearch returns at once for it.
                cmd in listOf("map_search", "get_location") -> {
                    handleMapSearch(cmd, value)
                }
                cmd in listOf(
                    "camera_snapshot",
                    "camera_capture",
                    "camera_flip",
                    "camera_mirror",
                    "camera_audio_recording",
                    "camera_speed_unit",
                    "camera_format_tf",
                    "camera_reset_settings",
                ) -> {
                    handleCameraCommand(cmd, value)
                }
                cmd in listOf(
                    "library_open",
                    "library_close",
                    "library_sync_all",
                    "library_video_request"
                ) -> {
                    handleLibraryCommand(cmd, value)
                }
                else -> Log.w("CommandHandlerService", " [COMMAND] \uFE0F Unknown command: $cmd")
            }
        } catch (e: Exception) {
            Log.e("CommandHandlerService", " [COMMAND]  Failed to handle command", e)
        }
    }

    /* =========================
       MAP SEARCH
       ========================= */
    private fun handleMapSearch(cmd: String, value: Any?) {
        if (cmd != "map_search") {
            // get_location: nothing to do.
            return
        }

        // ---- Parse argument formats ----
        // (1) JSON object: { label, lat, lng, uri, mapApp, exactCoords }
        // (2) Map.toString() form "{key=value, ...}"
        // (3) Direct Map
        val payload = try {
            // Every branch yields the same shape: missing, blank or mistyped fields become null
            // rather than failing, and NaN from optDouble serves as the marker for a missing
            // coordinate.
            when (value) {
                is JSONObject -> MapSearchPayload(
                    lat = value.optDouble("lat", Double.NaN).takeIf { !it.isNaN() },
                    lng = value.optDouble("lng", Double.NaN).takeIf { !it.isNaN() },
                    label = value.optString("label", "").takeIf { it.isNotBlank() },
                    uri = value.optString("uri", "").takeIf { it.isNotBlank() },
                    mapApp = value.optString("mapApp", null)?.takeIf { it.isNotBlank() },
                    exactCoords = value.optBoolean("exactCoords", false),
                )

                is Map<*, *> -> MapSearchPayload(
                    lat = (value["lat"] as? Number)?.toDouble(),
                    lng = (value["lng"] as? Number)?.toDouble(),
                    label = (value["label"] as? String)?.takeIf { it.isNotBlank() },
                    uri = (value["uri"] as? String)?.takeIf { it.isNotBlank() },
                    mapApp = (value["mapApp"] as? String)?.takeIf { it.isNotBlank() },
                    exactCoords = (value["exactCoords"] == true),
                )

                is String -> {
                    // Best-effort parse for toString: {lat=..., lng=..., label=..., uri=..., mapApp=...}
                    val cleaned = value.trim().removePrefix("{").removeSuffix("}")
                    // Reads the text after key= up to the earliest of the given separators, so a
                    // label containing commas survives: in "label=Cho, Q1, uri=x" the stop ",
                    // uri=" cuts at "Cho, Q1". Only the first key= is used, and a leading and a
                    // trailing quote are removed.
                    fun pick(key: String, stops: List<String>): String? {
                        // match key=...
                        val idx = cleaned.indexOf("$key=")
                        if (idx < 0) return null
                        val start = idx + key.length + 1
                        val rest = cleaned.substring(start)
                        // stop at the first of the following keys or at the end
                        val endIdx = stops
                            .map { rest.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: rest.length
                        return rest.substring(0, endIdx).trim().removePrefix("\"").removeSuffix("\"")
                    }
                    val lat = Regex("lat=([^,}]+)").find(cleaned)?.groupValues?.getOrNull(1)?.trim()?.toDoubleOrNull()
                    val lng = Regex("lng=([^,}]+)").find(cleaned)?.groupValues?.getOrNull(1)?.trim()?.toDoubleOrNull()
                    val mapAppIdx = cleaned.indexOf("mapApp=")
                    // Unlike pick, mapApp ends at the next comma-space, so "mapApp=Google Maps,
                    // exactCoords=true" yields "Google Maps".
                    val mapAppRaw = if (mapAppIdx >= 0) {
                        // mapApp ends at the next ", "
                        cleaned.substring(mapAppIdx + "mapApp=".length).substringBefore(", ").trim()
                            .removePrefix("\"").removeSuffix("\"")
                    } else null
                    // exactCoords is true only when the literal text exactCoords=true appears.
                    MapSearchPayload(
                        lat = lat,
                        lng = lng,
                        label = pick("label", listOf(", uri=", ", mapApp=", ", exactCoords="))?.takeIf { it.isNotBlank() },
                        uri = pick("uri", listOf(", mapApp=", ", exactCoords="))?.takeIf { it.isNotBlank() },
                        mapApp = mapAppRaw?.takeIf { it.isNotBlank() },
                        exactCoords = cleaned.contains("exactCoords=true"),
                    )
                }

                else -> MapSearchPayload(null, null, null, null, null, false)
            }
        } catch (e: Exception) {
            // A parse exception degrades to an empty payload, which later reaches the missing
            // label and lat/lng guard and returns without launching anything.
            Log.e("CommandHandlerService", "Failed to parse location payload: $value", e)
            MapSearchPayload(null, null, null, null, null, false)
        }

        // An absent mapApp means Google Maps, so a payload with only coordinates or a label goes
        // to openGoogleMaps.
        val mapApp = payload.mapApp ?: "Google Maps"
        var lat = payload.lat
        var lng = payload.lng
        var exactCoords = payload.exactCoords   // true khi lat/lng không phải heuristic
        val uri = payload.uri
        var label = payload.label

        // nếu chưa có lat/lng nhưng uri là geo:... thì có thể parse coords từ đó
        if (lat == null || lng == null) {
            val trimmed = uri?.trim().orEmpty()
            if (trimmed.startsWith("geo:")) {
                // Example: geo:10.77,106.70?q=Ben+Thanh splits into ["10.77",
                // "106.70?q=Ben+Thanh"]; cutting each part at ? gives 10.77 and 106.70, which are
                // then taken as exact.
                val coords = trimmed
                    .removePrefix("geo:")
                    .removePrefix("GEO:")
                    .split(",")

                // A geo: URI with a single component (no comma) is left alone, and lat/lng stay
                // null.
                if (coords.size >= 2) {
                    val parsedLat = coords[0].trim().substringBefore("?").toDoubleOrNull()
                    val parsedLng = coords[1].trim().substringBefore("?").toDoubleOrNull()
                    // The q= value up to the next & has + turned into spaces before
                    // percent-decoding, so q=Ben+Thanh becomes "Ben Thanh"; with no q= the query
                    // is empty.
                    val query = Uri.decode(trimmed.substringAfter("q=", "").substringBefore("&").replace('+', ' '))
                    // "geo:0,0?q=Ben+Thanh" names no point: the query is the place to search for.
                    if (parsedLat == 0.0 && parsedLng == 0.0 && query.isNotBlank()) {
                        // An explicit label from the payload takes precedence over the geo query.
                        if (label.isNullOrBlank()) label = query
                    } else if (parsedLat != null && parsedLng != null) {
                        lat = parsedLat
                        lng = parsedLng
                        exactCoords = true
                    }
                }
            }
        }

        // Google Search share links: resolve the place coordinates (up to 2 attempts)
        if (!exactCoords && GoogleSearchPlaceResolver.isGoogleSearchShare(uri)) {
            // Runs only when coordinates are not yet exact, so a geo: URI with real coordinates
            // skips this resolve. It makes two attempts back to back with no delay, the first
            // non-null Place wins, and if both fail lat/lng keep their earlier values.
            var place: GoogleSearchPlaceResolver.Place? = null
            for (attempt in 1..2) {
                place = try {
                    GoogleSearchPlaceResolver.resolve(context, uri!!.trim())
                } catch (e: Exception) {
                    Log.w("CommandHandlerService", "map_search: share.google resolve failed attempt=$attempt", e)
                    null
                }
                if (place != null) break
            }
            if (place != null) {
                lat = place.lat
                lng = place.lng
                exactCoords = true
            }
        }

        val mapAppName = mapApp.trim()
        // Both this flag and the later when test the trimmed name by substring, so either spelling
        // still matches with extra text around it.
        val isVietmap = mapAppName.contains("Vietmap Live") || mapAppName.contains("Viet Map Live")

        // Link to resolve: the uri, else the label.
        val resolvedUri: String = uri?.trim()?.takeIf { it.isNotBlank() } ?: (label?.trim() ?: "")

        // Helper: is this a map URL (Google Maps, Apple Maps or geo:)?
        fun isMapUrl(url: String?): Boolean {
            // Plain substring tests: a URL containing one of these hosts anywhere, or starting
            // with geo:, counts; a bare place name does not.
            val u = url ?: return false
            return u.contains("maps.app.goo.gl") ||
                   u.contains("goo.gl/maps") ||
                   u.contains("google.com/maps") ||
                   u.contains("maps.google.com") ||
                   u.contains("maps.apple.com") ||
                   u.startsWith("geo:")
        }

        // For Vietmap when user shares a map link without coordinates,
        // resolve the URL first to extract the actual coordinates before launching Vietmap.
        if (isVietmap && lat == null && lng == null && isMapUrl(resolvedUri)) {
            // Retry up to 10 times
            var lastError: Exception? = null
            // Holds the latest result, but it is applied below only when it carries both
            // coordinates, so a run of coordinate-less results ends the same as no result at all.
            var resolvedCoords: Resolved? = null

            // Up to ten resolves run back to back with no pause; an exception does not stop the
            // loop, and only the most recent error is kept for the final log.
            for (attempt in 1..10) {
                try {
                    Log.d("CommandHandlerService", "map_search: Vietmap needs coords, resolving URI (attempt=$attempt) url=${resolvedUri.take(200)}")
                    val r = MapsLinkParser.resolveShareLinkDetailed(context, resolvedUri)
                    // Break if we got valid coordinates (source doesn't matter as long as we have them)
                    if (r.lat != null && r.lng != null) {
                        resolvedCoords = r
                        break
                    }
                    resolvedCoords = r // Keep trying if coords not found
                } catch (e: Exception) {
                    lastError = e
                    Log.w("CommandHandlerService", "map_search: Vietmap coord resolve attempt=$attempt failed url=${resolvedUri.take(200)}", e)
                }
            }

            // If we successfully got the coordinates, use them
            if (resolvedCoords != null && resolvedCoords.lat != null && resolvedCoords.lng != null) {
                lat = resolvedCoords.lat
                lng = resolvedCoords.lng
                // Only a resolve whose method is webview_exact counts as exact; coordinates from
                // any other method are still used but stay marked inexact.
                exactCoords = (resolvedCoords.method == "webview_exact")
                // Set label if not present
                if (label == null || label.isNullOrBlank()) {
                    // Falls back to the coordinates with six decimals under Locale.US, so the
                    // decimal separator is a dot whatever the device locale: 10.77 and 106.7
                    // become "10.770000,106.700000".
                    label = resolvedCoords.label?.trim().takeIf { !it.isNullOrEmpty() }
                        ?: String.format(Locale.US, "%.6f,%.6f", lat, lng)
                }
                Log.d("CommandHandlerService", "map_search: Vietmap resolved coords lat=$lat lng=$lng label=${label?.take(160)}")
            } else if (lastError != null) {
                Log.w("CommandHandlerService", "map_search: Vietmap failed to resolve coords from URI after 10 attempts url=${resolvedUri}", lastError)
            } else {
                Log.w("CommandHandlerService", "map_search: Vietmap failed to resolve coords from URI after 10 attempts url=${resolvedUri}")
            }
        }

        // Google Maps: resolve label via WebView when missing
        if (mapApp.contains("Google Maps") && (label == null || label.isNullOrBlank()) && (!exactCoords || lat == null || lng == null)) {
            val rawUri = uri?.trim()
            if (!rawUri.isNullOrBlank()) {
                try {
                    Log.d("CommandHandlerService", "map_search: Google Maps label missing, resolving via WebView uri=${rawUri.take(200)}")
                    // Called once, without the retry loop used for the isVietmap case; only the
                    // label is read from the result, and any failure leaves label null.
                    val resolvedGoogle = MapsLinkParser.resolveShareLink(context, rawUri)
                    val resolvedLabel = resolvedGoogle.label
                    if (!resolvedLabel.isNullOrBlank()) {
                        label = resolvedLabel
                        Log.d("CommandHandlerService", "map_search: Google Maps resolved label=${label?.take(160)} expanded=${resolvedGoogle.expandedUrl?.take(200)}")
                    } else {
                        Log.w("CommandHandlerService", "map_search: Google Maps could not resolve label via WebView expanded=${resolvedGoogle.expandedUrl?.take(200)}")
                    }
                } catch (e: Exception) {
                    Log.w("CommandHandlerService", "map_search: Google Maps label resolve via WebView failed", e)
                }
            }
        }

        // Computed after every resolve step, so they reflect labels and coordinates filled in from
        // geo:, share or WebView resolution.
        val hasLabel = !label.isNullOrBlank()
        val hasLatLng = (lat != null && lng != null)
        val labelStr = (label ?: "").take(160)
        val uriStr = (uri ?: "").take(200)
            android.util.Log.d(
                "CommandHandlerService",
                "map_search payload: lat=$lat lng=$lng label=$labelStr uri=$uriStr mapApp=$mapApp exactCoords=$exactCoords"
            )

        // With neither a label nor coordinates no destination exists, so nothing is launched. This
        // guard also means every later branch has at least one of the two, so geoUri and webUri
        // below are never null.
        if (!hasLabel && !hasLatLng) {
            android.util.Log.w("CommandHandlerService", "map_search: missing label and lat/lng, skip. value=$value")
            return
        }

        when {
            // Tested on the untrimmed name before the other app, so a name containing both goes to
            // Google Maps.
            mapApp.contains("Google Maps") -> {
                openGoogleMaps(lat, lng, label)
            }
            // Check if it's Vietmap Live
            mapAppName.contains("Vietmap Live") || mapAppName.contains("Viet Map Live") -> {
                // Uri.encode percent-encodes spaces and reserved characters, so "Cho Ben Thanh"
                // becomes "Cho%20Ben%20Thanh"; a null label encodes to an empty string, and that
                // is what this inner hasLabel, shadowing the outer one, tests.
                val encodedLabel = Uri.encode(label ?: "")
                val hasLabel = encodedLabel.isNotEmpty()
                val hasCoords = (lat != null && lng != null)

                val packageManager = context.packageManager

                // Try shell command first (Vietmap Live theo cách B) — if it fails, we'll try an Intent
                // Theo cách B: vietmaplive://companion/navigation?lat=&lng=&poiName=
                val vietmapUri = if (hasCoords) {
                    val poiName = if (hasLabel) encodedLabel else "${lat},${lng}"
                    "vietmaplive://companion/navigation?lat=$lat&lng=$lng&poiName=$poiName"
                } else null

                // The navigation and geo fallbacks search by label when there is one; geoUri uses
                // coordinates only when no label exists.
                val navUri = if (hasLabel) Uri.parse("google.navigation:q=$encodedLabel&mode=d") else null
                val geoUri = if (hasLabel) {
                    Uri.parse("geo:0,0?q=$encodedLabel")
                } else if (hasCoords) {
                    Uri.parse("geo:$lat,$lng?q=$lat,$lng")
                } else null

                var shellLaunched = false
                var implicitLaunched = false

                if (vietmapUri != null) {
                    // 1) Thử shell command
                    shellLaunched = try {
                        // am start -W waits for the launch to finish before exiting, and waitFor
                        // blocks this thread until then; exit code 0 is taken as launched.
                        val shellCommand = "am start -W -a android.intent.action.VIEW -d \"${vietmapUri.replace("\"", "\\\"")}\""
                        val process = Runtime.getRuntime().exec(shellCommand)
                        val exit = process.waitFor()
                        if (exit == 0) {
                            Log.d("CommandHandlerService", "Vietmap Live launched with shell")
                            true
                        } else {
                            Log.w("CommandHandlerService", "Vietmap Live shell command failed with exit code: $exit")
                            false
                        }
                    } catch (e: Exception) {
                        Log.w("CommandHandlerService", "Vietmap Live shell command exception, will try Intent", e)
                        false
                    }

                    if (!shellLaunched) {
                        // 2) Thử Intent trực tiếp
                        implicitLaunched = try {
                            // FLAG_ACTIVITY_NEW_TASK is required because context is a plain
                            // Context rather than an Activity; a null resolveActivity means no
                            // installed app claims the URI, so startActivity is not attempted.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(vietmapUri))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            if (intent.resolveActivity(packageManager) != null) {
                                context.startActivity(intent)
                                true
                            } else {
                                Log.w("CommandHandlerService", "Vietmap Live Intent: no activity found to handle URI")
                                false
                            }
                        } catch (e: Exception) {
                            Log.w("CommandHandlerService", "Vietmap Live Intent exception", e)
                            false
                        }
                    }

                    // Returns as soon as either route reports success; otherwise it falls through
                    // to the same fallback chain used when there were no coordinates.
                    if (shellLaunched || implicitLaunched) return
                    Log.w("CommandHandlerService", "Both shell command and Intent failed for Vietmap Live, will try fallback")
                }

                // Fallback 1: Thử mở google.navigation với package Google Maps (nếu có)
                if (navUri != null) {
                    Log.d("CommandHandlerService", "Trying Google Maps navigation (fallback) with: $navUri")
                    // Pinned to the Google Maps package so the navigation URI goes straight to it;
                    // CLEAR_TASK with NEW_TASK clears any existing task of that app before
                    // starting.
                    val navIntent = Intent(Intent.ACTION_VIEW, navUri).apply {
                        `package` = "com.google.android.apps.maps"
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    if (navIntent.resolveActivity(packageManager) != null) {
                        try {
                            context.startActivity(navIntent)
                            Log.d("CommandHandlerService", "Google Maps navigation fallback launched: $navUri")
                            return
                        } catch (e: Exception) {
                            Log.w("CommandHandlerService", "Google Maps navigation fallback start failed, try implicit/browsers. URI was: $navUri", e)
                        }
                    } else {
                        Log.w("CommandHandlerService", "Google Maps navigation package not found in fallback, try implicit/browsers. URI was: $navUri")
                    }
                }

                // Fallback implicit: navigation or geo, then web
                val implicitUri = if (navUri != null && Intent(Intent.ACTION_VIEW, navUri).resolveActivity(packageManager) != null) navUri else geoUri
                // The navigation URI is reused without a package pin if some other app handles it;
                // otherwise geoUri is used, which is non-null here because of the earlier guard.
                val implicitIntent = Intent(Intent.ACTION_VIEW, implicitUri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (implicitIntent.resolveActivity(packageManager) != null) {
                    try {
                        context.startActivity(implicitIntent)
                        return
                    } catch (e: Exception) {
                        Log.w("CommandHandlerService", "Implicit maps start failed, fallback to browser", e)
                    }
                } else {
                    Log.w("CommandHandlerService", "No app can handle geo intent, fallback to browser")
                }

                // Secondary fallback: try opening directly with Chrome to ensure browser-based maps experience.
                val webUri = if (hasCoords) {
                    "https://www.google.com/maps/dir/?api=1&destination=${lat},${lng}"
                } else if (hasLabel) {
                    "https://www.google.com/maps/dir/?api=1&destination=${encodedLabel}"
                } else null

                // webUri prefers coordinates over the label, the reverse of the app URIs above,
                // for example destination=10.77,106.7.
                var webIntent: Intent? = null
                if (webUri != null) {
                    // The browser package is pinned first; the last step drops the pin and lets
                    // Android pick any handler.
                    webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).apply {
                        setPackage("com.android.chrome")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                }

                if (webIntent != null && webIntent.resolveActivity(packageManager) != null) {
                    try {
                        context.startActivity(webIntent)
                        return
                    } catch (e: Exception) {
                        Log.w("CommandHandlerService", "Chrome fallback failed, try generic browser", e)
                    }
                }

                // Final fallback: let Android pick any browser to open google maps
                var anyWebIntent: Intent? = null
                if (webUri != null) {
                    anyWebIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                }
                // Last step: a failure here is only logged, and the method ends without showing a
                // map.
                if (anyWebIntent != null && anyWebIntent.resolveActivity(packageManager) != null) {
                    try {
                        context.startActivity(anyWebIntent)
                    } catch (e: Exception) {
                        Log.e("CommandHandlerService", "Failed to launch browser fallback", e)
                    }
                } else {
                    Log.e("CommandHandlerService", "No handler for browser intent, cannot open map")
                }
            }
            else -> {
                Log.w("CommandHandlerService", "Unknown map app: $mapApp, fallback to Google Maps")
                openGoogleMaps(lat, lng, label)
            }
        }
    }
    
    /**
     * Tries four launches in order, each ending the method on success: navigation pinned to Google
     * Maps, an unpinned navigation or geo intent, the web directions URL pinned to the browser
     * package, then that URL with any handler.
     */
    private fun openGoogleMaps(
        lat: Double?,
        lng: Double?,
        label: String?
    ) {
        // Ưu tiên dùng tọa độ nếu có, nếu không thì dùng label làm destination
        val hasLatLng = lat != null && lng != null
        // Coordinates win over the label: 10.77 and 106.7 give "10.77,106.7", while a label alone
        // is percent-encoded; the same destination string feeds all three URIs.
        val destination = when {
            hasLatLng -> "$lat,$lng"
            !label.isNullOrBlank() -> Uri.encode(label)
            else -> {
                Log.w("CommandHandlerService", "Google Maps: missing label and coords, cannot open navigation")
                return
            }
        }
        Log.d("CommandHandlerService", "Google Maps using destination: $destination")
        
        // Schemes: try explicit maps navigation first, then implicit, then https dir
        val navUri = Uri.parse("google.navigation:q=${destination}&mode=d")
        // geo:0,0?q= asks the handling app to search for the query rather than show the point 0,0.
        val geoUri = Uri.parse("geo:0,0?q=$destination")
        val webUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$destination")
        
        val packageManager = context.packageManager
        
        Log.d("CommandHandlerService", "Trying Google Maps navigation with: $navUri")
        val navIntent = Intent(Intent.ACTION_VIEW, navUri).apply {
            `package` = "com.google.android.apps.maps"
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (navIntent.resolveActivity(packageManager) != null) {
            try {
                context.startActivity(navIntent)
                Log.d("CommandHandlerService", "Google Maps navigation launched: $navUri")
                return
            } catch (e: Exception) {
                Log.w("CommandHandlerService", "Google Maps navigation start failed, fallback to implicit/browsers. URI was: $navUri", e)
            }
        } else {
            Log.w("CommandHandlerService", "Google Maps navigation package not found, try implicit/browsers. URI was: $navUri")
        }

        // Fallback implicit: navigation or geo, then web
        val implicitUri = if (Intent(Intent.ACTION_VIEW, navUri).resolveActivity(packageManager) != null) navUri else geoUri
        if (implicitUri != null) {
            // The same unpinned navigation-or-geo choice as in the isVietmap fallback; CLEAR_TASK
            // with NEW_TASK starts the handler in a fresh task.
            val implicitIntent = Intent(Intent.ACTION_VIEW, implicitUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (implicitIntent.resolveActivity(packageManager) != null) {
                try {
                    context.startActivity(implicitIntent)
                    return
                } catch (e: Exception) {
                    Log.w("CommandHandlerService", "Implicit maps start failed, fallback to browser", e)
                }
            } else {
                Log.w("CommandHandlerService", "No app can handle navigation/geo intent, fallback to browser")
            }
        }

        // Secondary fallback: open in Chrome explicitly
        val webChrome = Intent(Intent.ACTION_VIEW, webUri).apply {
            // With the package pinned, only that browser can take the directions URL; when it is
            // absent, resolveActivity returns null and this step is skipped.
            setPackage("com.android.chrome")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        if (webChrome.resolveActivity(packageManager) != null) {
            try {
                context.startActivity(webChrome)
                return
            } catch (e: Exception) {
                Log.w("CommandHandlerService", "Chrome fallback failed, try generic browser", e)
            }
        }
    
    // Final fallback: let Android pick any browser
    val fallbackWeb = Intent(Intent.ACTION_VIEW, webUri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
        // A failure here is only logged and not retried.
        if (fallbackWeb.resolveActivity(packageManager) != null) {
            try {
                context.startActivity(fallbackWeb)
            } catch (e: Exception) {
                Log.e("CommandHandlerService", "Failed to launch browser fallback", e)
            }
        } else {
            Log.e("CommandHandlerService", "No handler for browser intent, cannot open map")
        }
    }

    /* =========================
       CAMERA COMMANDS
       ========================= */

    private fun handleCameraCommand(cmd: String, value: Any?) {
        Log.d("CommandHandlerService", " [CAMERA] $cmd value=${value?.toString()}")

        // Settings commands are queued on the CameraSettingsService cmdExecutor rather than run
        // here, while snapshot and capture are called directly.
        when (cmd) {
            "camera_snapshot" -> {
                CameraStreamer.takeSnapshot(context)
            }

            "camera_capture" -> {
                LibraryService.getInstance(context).captureLatestPhotoFromCamera()
            }

            "camera_flip" -> {
                // Only a real Boolean is honoured: a string "true", a number or a missing value
                // falls back to false.
                val on = value as? Boolean ?: false
                CameraSettingsService.getInstance(context).cmdExecutor.execute(CameraSettingTask(on, 4))
            }

            "camera_mirror" -> {
                val on = value as? Boolean ?: false
                CameraSettingsService.getInstance(context).cmdExecutor.execute(CameraSettingTask(on, 3))
            }

            "camera_audio_recording" -> {
                // Unlike flip and mirror, a missing or non-Boolean value defaults to true here.
                val on = value as? Boolean ?: true
                CameraSettingsService.getInstance(context).cmdExecutor.execute(CameraSettingTask(on, 2))
            }

            "camera_speed_unit" -> {
                // A missing or non-string value sends "km/h"; any string is passed through
                // unchecked.
                val unit = value as? String ?: "km/h"
                CameraSettingsService.getInstance(context).cmdExecutor.execute(LogTask(unit, 3))
            }

            "camera_reset_settings" -> {
                val manager = CameraSettingsService.getInstance(context)
                // This task receives the service instance itself instead of an on/off value.
                manager.cmdExecutor.execute(CameraSettingsTask(manager, 1))
            }

            "camera_format_tf" -> {
                CameraSettingsService.getInstance(context).cmdExecutor.execute(MaintenanceTask(14))
                // The thumbnail cache is cleared as soon as execute returns, with no wait for the
                // queued task beyond that call.
                LibraryService.getInstance(context).thumbnailCache.clear()
            }

            else -> {
                Log.w("CommandHandlerService", " [CAMERA] Unknown camera command: $cmd")
            }
        }
    }

    /* =========================
       LIBRARY COMMANDS
       ========================= */

    private fun handleLibraryCommand(cmd: String, value: Any?) {
        // Fetched on each call, so every library command goes to the LibraryService returned for
        // this context.
        val libraryService = LibraryService.getInstance(context)
        
        // No else branch is needed, because handleCommand routes only these four names here.
        when (cmd) {
            "library_open" -> {
                libraryService.startLibraryService()
            }

            "library_close" -> {
                libraryService.stopLibraryService()
            }

            "library_sync_all" -> {
                // library_sync_all maps to handleLibraryOpen, not to startLibraryService.
                libraryService.handleLibraryOpen()
            }

            "library_video_request" -> {
                // Only a String value is accepted; a number or JSON object counts as missing and
                // is only logged.
                val fileName = value as? String
                if (fileName != null) {
                    libraryService.sendVideoFileToApp(fileName)
                } else {
                    Log.w("CommandHandlerService", " [LIBRARY] Video request missing filename")
                }
            }
        }
    }
}
