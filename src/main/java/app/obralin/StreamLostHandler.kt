package app.obralin

import kotlin.jvm.internal.Ref
import vector.path.PathShapes

/**
 * Xử lý sự kiện mất kết nối camera: chỉ báo rớt khi camera nó đang cầm
 * vẫn là camera hiện tại của streamer (so bằng IDENTITY); phiên/luồng cũ
 * thì chỉ log rồi bỏ qua.
 */
class StreamLostHandler
/**
 * @param kind 0 = A6, khác = 360 RTSP.
 */(
    private val streamer: ExtraCameraStreamer,
    private val expected: Ref.ObjectRef<Any>,
    private val kind: Int
) : Function1<String, Unit> {
    override fun invoke(reason: String) {
        when (kind) {
            0 -> {
                // The check reads standbyCamera under the streamer's lock. notifyStatus runs after
                // the lock is released.
                val match = synchronized(streamer) { streamer.standbyCamera === expected.element }
                PathShapes.logWarning(
                    "A6 lost: ", reason,
                    if (match) "" else " (phiên cũ, bỏ qua)",
                    "ExtraCameraStreamer"
                )
                if (match) streamer.notifyStatus(reason)
            }

            else -> {
                // Same pattern for the RTSP stream: compare under the lock, notify outside it.
                val match2 = synchronized(streamer) { streamer.rtspStream === expected.element }
                PathShapes.logWarning(
                    "360 RTSP lost: ", reason,
                    if (match2) "" else " (luồng cũ, bỏ qua)",
                    "ExtraCameraStreamer"
                )
                if (match2) streamer.notifyStatus(reason)
            }
        }
    }
}
