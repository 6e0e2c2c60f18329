/*
 * Declares an empty internal object in this package, with no members.
 */
package uniffi.livekit_datatrack

internal object UniffiWithHandle {
}
