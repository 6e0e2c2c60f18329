package app.talrero

/** Item of a session's outbound queue. */
sealed class StreamEvent

/** Typed message queued for a session. */
class StreamCommand(
    val kind: Int,
    val payload: ByteArray,
) : StreamEvent()
