package app.tasks;

import com.soldeno.remote.tablet.services.telemetry.TelemetryReporter;
import com.soldeno.remote.tablet.services.tracking.TrackingReporter;

/**
 * Runs one of two auth handlers with the same argument array: kind 0 goes to telemetry, and every
 * other value goes to tracking.
 */
public final class ReporterTask implements Runnable {
    public final int kind;
    public final Object[] args;

    public ReporterTask(Object[] objArr, int i) {
        this.kind = i;
        this.args = objArr;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TelemetryReporter.handleAuthResponse(this.args);
                return;
            default:
                TrackingReporter.onAuthEvent(this.args);
                return;
        }
    }
}
