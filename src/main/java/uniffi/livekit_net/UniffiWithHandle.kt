/*
 * An empty object with no members or state, whose only use is as a singleton value or type.
 */
package uniffi.livekit_net

internal object UniffiWithHandle
