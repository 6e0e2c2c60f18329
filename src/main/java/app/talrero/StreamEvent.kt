package app.talrero

/** Typed message queued for a session. */
class StreamCommand(
    val kind: Int,
    val payload: ByteArray,
) : StreamEvent()
