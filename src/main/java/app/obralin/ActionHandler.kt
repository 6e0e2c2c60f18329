package app.obralin

import androidx.compose.ui.text.x

/**
 * Hàm một đối số dùng chung: kind 0 log việc mất cam lúc giữ ấm,
 * còn lại chuyển đối số cho x của androidx.compose.ui.text.
 */
class ActionHandler
/**
 * @param kind 0 = log mất cam, khác = gọi x của androidx.compose.ui.text.
 */(private val kind: Int) : Function1<Any?, Any?> {
    // Kind 0 ignores its argument and always returns Unit. Other kinds return whatever x returns.
    override fun invoke(e: Any?): Any? {
        return when (kind) {
            0 -> {
                ExtraCameraStreamer.CameraProbe.warn("mất cam lúc giữ ấm")
                Unit
            }

            else -> x(e)
        }
    }
}
