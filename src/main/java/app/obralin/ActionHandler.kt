package app.obralin

/**
 * Hàm một đối số dùng chung: kind 0 log việc mất cam lúc giữ ấm.
 */
class ActionHandler
/**
 * @param kind 0 = log mất cam.
 */(private val kind: Int) : Function1<Any?, Any?> {
    // Kind 0 ignores its argument and always returns Unit.
    override fun invoke(e: Any?): Any? {
        return when (kind) {
            0 -> {
                ExtraCameraStreamer.log("mất cam lúc giữ ấm")
                Unit
            }

            else -> throw IllegalStateException("kind $kind")
        }
    }
}
