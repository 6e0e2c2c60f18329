/*
 * Kotlin two-argument callback that, for mode 0, hands a show flag and a text to the active media
 * notification listener service by posting a task on that service's main handler.
 */
package app.socket;

import app.listener.ListenerServiceTask;

import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MediaControlCallback implements Function2 {

    public final int mode;

    public MediaControlCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Only mode 0 is handled; any other mode falls through to the IllegalStateException below.
        switch (mode) {
            case 0: {
                // A null or non-Boolean first argument throws on this cast; a null service means
                // nothing is posted.
                boolean show = (Boolean) p1;
                String text = (String) p2;
                MediaNotificationListenerService service = MediaNotificationListenerService.getActiveService();
                // the text is only passed on when shown; otherwise it is cleared
                if (show) {
                    if (service != null) {
                        service.mainHandler.post(new ListenerServiceTask(service, text, 2));
                    }
                } else if (service != null) {
                    service.mainHandler.post(new ListenerServiceTask(service, null, 2));
                }
                return Unit.INSTANCE;
            }
        }
        throw new IllegalStateException("mode " + mode);
    }
}
