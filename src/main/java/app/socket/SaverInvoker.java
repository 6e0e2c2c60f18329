package app.socket;

import androidx.compose.runtime.saveable.SaverScope;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.graphics.Shadow;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.LinkAnnotation;
import androidx.compose.ui.text.ParagraphStyle;
import androidx.compose.ui.text.PlatformParagraphStyle;
import androidx.compose.ui.text.SaversKt;
import androidx.compose.ui.text.Savers_androidKt;
import androidx.compose.ui.text.SpanStyle;
import androidx.compose.ui.text.TextLinkStyles;
import androidx.compose.ui.text.TextRange;
import androidx.compose.ui.text.UrlAnnotation;
import androidx.compose.ui.text.VerbatimTtsAnnotation;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.input.TextFieldValue;
import androidx.compose.ui.text.intl.Locale;
import androidx.compose.ui.text.intl.LocaleList;
import androidx.compose.ui.text.style.BaselineShift;
import androidx.compose.ui.text.style.LineBreak;
import androidx.compose.ui.text.style.LineHeightStyle;
import androidx.compose.ui.text.style.TextDecoration;
import androidx.compose.ui.text.style.TextGeometricTransform;
import androidx.compose.ui.text.style.TextIndent;
import androidx.compose.ui.text.style.TextMotion;
import androidx.compose.ui.unit.TextUnit;

import app.listener.ListenerServiceTask;

import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.debug.internal.ConcurrentWeakMap;

/**
 * One Function2 whose mode selects the body. The argument types must match the mode, or the casts
 * throw ClassCastException.
 */
public final class SaverInvoker implements Function2 {

    public final int mode;

    public SaverInvoker(int i) {
        this.mode = i;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0: {
                // A null first argument throws NullPointerException on unboxing.
                boolean show = (Boolean) p1;
                String text = (String) p2;
                MediaNotificationListenerService service = MediaNotificationListenerService.instance;
                // the text is only passed on when shown; otherwise it is cleared
                if (show) {
                    // When no service instance exists, the call does nothing. Both branches post
                    // to the service's handler with mode 2.
                    if (service != null) {
                        service.handler.post(new ListenerServiceTask(service, text, 2));
                    }
                } else if (service != null) {
                    // Here the text is replaced by null.
                    service.handler.post(new ListenerServiceTask(service, null, 2));
                }
                return Unit.INSTANCE;
            }
            // Modes 1 to 26 forward to the Compose text savers, with the SaverScope first and the
            // value second.
            case 1:
                return SaversKt.l((SaverScope) p1, (AnnotatedString) p2);
            case 2:
                return SaversKt.p((SaverScope) p1, (TextDecoration) p2);
            case 3:
                return SaversKt.Q((SaverScope) p1, (TextGeometricTransform) p2);
            case 4:
                return SaversKt.J((SaverScope) p1, (TextIndent) p2);
            case 5:
                return SaversKt.g((SaverScope) p1, (FontWeight) p2);
            case 6:
                return SaversKt.A((SaverScope) p1, (LinkAnnotation.Url) p2);
            case 7:
                return SaversKt.B((SaverScope) p1, (BaselineShift) p2);
            case 8:
                return SaversKt.c((SaverScope) p1, (List) p2);
            case 9:
                return SaversKt.E((SaverScope) p1, (TextRange) p2);
            case 10:
                return SaversKt.k((SaverScope) p1, (Shadow) p2);
            case 11:
                return SaversKt.b((SaverScope) p1, (TextUnit) p2);
            case 12:
                return SaversKt.j((SaverScope) p1, (Offset) p2);
            case 13:
                return SaversKt.O((SaverScope) p1, (LocaleList) p2);
            case 14:
                return SaversKt.a((SaverScope) p1, (Locale) p2);
            case 15:
                return SaversKt.w((SaverScope) p1, (LineHeightStyle) p2);
            case 16:
                return SaversKt.u((SaverScope) p1, (AnnotatedString.Range) p2);
            case 17:
                return SaversKt.P((SaverScope) p1, (LinkAnnotation.Clickable) p2);
            case 18:
                return SaversKt.D((SaverScope) p1, (VerbatimTtsAnnotation) p2);
            case 19:
                return SaversKt.e((SaverScope) p1, (UrlAnnotation) p2);
            case 20:
                return SaversKt.n((SaverScope) p1, (ParagraphStyle) p2);
            case 21:
                return SaversKt.G((SaverScope) p1, (SpanStyle) p2);
            case 22:
                return SaversKt.L((SaverScope) p1, (TextLinkStyles) p2);
            case 23:
                return Savers_androidKt.d((SaverScope) p1, (PlatformParagraphStyle) p2);
            case 24:
                return Savers_androidKt.b((SaverScope) p1, (LineBreak) p2);
            case 25:
                return Savers_androidKt.f((SaverScope) p1, (TextMotion) p2);
            case 26:
                return TextFieldValue.a((SaverScope) p1, (TextFieldValue) p2);
            case 27:
                // In this mode the Boolean comes first, then the element.
                return CoroutineContextKt.c((Boolean) p1, (CoroutineContext.Element) p2);
            case 28:
                // Here the context comes first, then the element.
                return CoroutineContextKt.b((CoroutineContext) p1, (CoroutineContext.Element) p2);
            default:
                // Any mode above 28, or any negative mode, lands here with the arguments passed
                // uncast.
                return ConcurrentWeakMap.a(p1, p2);
        }
    }
}
