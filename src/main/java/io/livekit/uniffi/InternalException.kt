/*
 * Unchecked exception carrying only a message, with no cause or other fields.
 */
package io.livekit.uniffi

public class InternalException(message: String) : kotlin.Exception(message)
