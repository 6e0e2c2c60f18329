/*
 * Declares a singleton object with no members, state or behavior.
 */
package io.livekit.uniffi

object UniffiWithHandle
