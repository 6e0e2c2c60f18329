package app.camera

import app.talrero.ShareClient
import app.talrero.StreamEvent
import app.talrero.StreamFrame

class ValueConverter(
    val selector: Int,
) : (Any?) -> Any? {
    /**
     * Unlike SwitchFunction there is no target, so each branch works on p1 alone, and selectors
     * without a branch throw.
     */
    override fun invoke(p1: Any?): Any? = when (selector) {
        // non-numeric strings map to Int.MAX_VALUE
        0 -> { (p1 as String).toIntOrNull() ?: Int.MAX_VALUE }
        // This only checks that p1 is a String and always yields Unit.
        1 -> { p1 as String
        Unit }
        6 -> { p1 as ShareClient
        "lease=${p1.flags} queued=${p1.queuedBytes / 1024}KB sent=${p1.sentCount} dropped=${p1.droppedCount}" }
        // The nullable cast lets a null event yield false instead of throwing.
        7 -> { (p1 as StreamEvent?) is StreamFrame }
        else -> throw IllegalArgumentException("selector $selector")
    }
}
