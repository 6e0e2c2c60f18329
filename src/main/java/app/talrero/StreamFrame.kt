/*
 * Outbound queue item carrying one video frame with its timestamp and kind bits.
 */
package app.talrero

class StreamFrame(
    val timestamp: Long,
    val kind: Int,
    val data: ByteArray,
) : StreamEvent()
