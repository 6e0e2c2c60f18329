package app.map.resolver

/**
 * Resolved data extracted from a Google Maps share link.
 */
data class Resolved(
    val input: String,
    val expandedUrl: String?,
    val label: String?,
    val lat: Double?,
    val lng: Double?,
    val method: String
)
