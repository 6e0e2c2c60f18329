/*
 * Carries a map search request: optional coordinates, a label, a URI, the map app to use, and an
 * exact-coordinates flag.
 */
package app.command

data class MapSearchPayload(
    val lat: Double?,
    val lng: Double?,
    val label: String?,
    val uri: String?,
    val mapApp: String?,
    val exactCoords: Boolean
)
