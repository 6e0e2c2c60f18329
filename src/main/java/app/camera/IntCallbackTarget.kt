package app.camera

/** Receives the int posted by IntCallbackRunnable. */
fun interface IntCallbackTarget {
    fun accept(value: Int)
}
