/*
 * Runnable that passes the same context, key and value either to the telemetry reporter's start
 * for kind 0 or to tracking session initialisation for any other kind.
 */
package app.tasks;

import android.content.Context;

import com.soldeno.remote.tablet.services.telemetry.TelemetryReporter;
import com.soldeno.remote.tablet.services.tracking.TrackingReporter;

public final class ReporterContextTask implements Runnable {
    public final Context context;
    public final int kind;
    public final String key;
    public final String value;

    public ReporterContextTask(Context context, int kind, String key, String value) {
        this.kind = kind;
        this.context = context;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TelemetryReporter.INSTANCE.start(this.context, this.key, this.value);
                return;
            // Every non-zero kind, negatives included, lands here and initialises a tracking
            // session.
            default:
                TrackingReporter.initSession(this.context, this.key, this.value);
                return;
        }
    }
}
