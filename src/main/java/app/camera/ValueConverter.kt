package app.camera

import android.content.res.Resources
import android.os.Parcel
import androidx.activity.SystemBarStyle
import androidx.compose.runtime.snapshots.GlobalSnapshot
import androidx.compose.runtime.snapshots.SnapshotIdSet
import androidx.compose.runtime.snapshots.SnapshotKt
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.AnnotatedStringKt
import androidx.compose.ui.text.MultiParagraphKt
import androidx.compose.ui.text.ParagraphInfo
import androidx.compose.ui.text.SaversKt
import app.talrero.ShareClient
import app.talrero.StreamEvent
import app.talrero.StreamOpened
import com.soldeno.remote.tablet.services.telemetry.CarTpms
import com.soldeno.remote.tablet.services.telemetry.TpmsService
import com.soldeno.remote.tablet.services.telemetry.TpmsServiceConnection1

// class 'ValueConverter'
class ValueConverter(
    val selector: Int,
) : (Any?) -> Any? {
    /**
     * Unlike SwitchFunction there is no target, so each branch works on p1 alone, and selectors
     * above 27 fall to the else branch.
     */
    override fun invoke(p1: Any?): Any? = when (selector) {
        // non-numeric strings map to Int.MAX_VALUE
        0 -> { (p1 as String).toIntOrNull() ?: Int.MAX_VALUE }
        // This only checks that p1 is a String and always yields Unit.
        1 -> { p1 as String
        Unit }
        2 -> CarTpms.publishListSnapshot(p1 as List<*>)
        3 -> TpmsService.discardData(p1 as List<*>)
        4 -> TpmsServiceConnection1.writeCallbackBinder(p1 as Parcel)
        5 -> TpmsServiceConnection1.ignoreReply(p1 as Parcel)
        6 -> { p1 as ShareClient
        "lease=${p1.flags} queued=${p1.queuedBytes / 1024}KB sent=${p1.sentCount} dropped=${p1.droppedCount}" }
        // The nullable cast lets a null event yield false instead of throwing.
        7 -> { (p1 as StreamEvent?) is StreamOpened }
        8 -> SystemBarStyle.b((p1 as Resources))
        9 -> SystemBarStyle.c((p1 as Resources))
        10 -> SystemBarStyle.a((p1 as Resources))
        11 -> GlobalSnapshot.a((p1))
        12 -> SnapshotKt.d(p1 as SnapshotIdSet)
        13 -> AnnotatedStringKt.c(p1 as AnnotatedString.Annotation)
        14 -> MultiParagraphKt.a(p1 as ParagraphInfo)
        15 -> SaversKt.y((p1))
        16 -> SaversKt.F((p1))
        17 -> SaversKt.v((p1))
        18 -> SaversKt.o((p1))
        19 -> SaversKt.m((p1))
        20 -> SaversKt.N((p1))
        21 -> SaversKt.d((p1))
        22 -> SaversKt.M((p1))
        23 -> SaversKt.i((p1))
        24 -> SaversKt.I((p1))
        25 -> SaversKt.K((p1))
        26 -> SaversKt.C((p1))
        27 -> SaversKt.h((p1))
        else -> SaversKt.r((p1))
    }
}
