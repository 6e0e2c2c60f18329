package app.tasks;

import android.content.Context;

import com.soldeno.remote.tablet.services.telemetry.TelemetryReporter;

/**
 * A Runnable that forwards a context and two strings to one reporter's start-up call.
 */
public final class ReporterContextTask implements Runnable {
    public final Context context;
    public final int kind;
    public final String key;
    public final String value;

    public ReporterContextTask(Context context, int i, String str, String str2) {
        this.kind = i;
        this.context = context;
        this.key = str;
        this.value = str2;
    }

    @Override
    public final void run() {
        // Kind 0 starts the telemetry socket.
        switch (this.kind) {
            case 0:
                Context context = this.context;
                String str = this.key;
                String str2 = this.value;
                TelemetryReporter.INSTANCE.start(context, str, str2);
                return;
        }
    }
}
