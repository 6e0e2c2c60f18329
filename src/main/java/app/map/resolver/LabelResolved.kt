package app.map.resolver

/**
 * Resolved data extracted from a Google Maps share link.
 */
data class LabelResolved(
    val input: String,
    val expandedUrl: String?,
    val label: String?,
    val method: String
)
