package app.talrero

// Buffers frames starting at a first frame; drops everything once 150 frames or 8 MiB would be exceeded.
class FrameBuffer {
    var totalBytes = 0
    val frames = ArrayList<ByteArray>()

    fun addFrame(frame: ByteArray, isFirst: Boolean) {
        if (isFirst) {
            frames.clear()
            totalBytes = 0
        } else if (frames.isEmpty()) {
            return
        }
        if (frames.size >= 150 || totalBytes + frame.size > 8388608) {
            frames.clear()
            totalBytes = 0
            return
        }
        frames.add(frame)
        totalBytes += frame.size
    }
}
