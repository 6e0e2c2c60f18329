/*
 * Kotlin no-argument predicate over a CameraSettingsService that reports whether the session
 * started at refStart is no longer the current one, with the check chosen by mode.
 */
package app.socket;

import app.camera2.CameraSettingsService;

import kotlin.jvm.functions.Function0;

/**
 * The meaning of refStart depends on mode. Modes 0 to 2 compare it with the service session.
 */
public final class SessionSupersededCheck implements Function0 {

    public final int mode;
    public final Object target;
    public final long refStart;

    public SessionSupersededCheck(int mode, long refStart, Object target) {
        this.mode = mode;
        this.target = target;
        this.refStart = refStart;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                CameraSettingsService service = (CameraSettingsService) target;
                // Mode 0 compares directly: true whenever refStart differs from the service's
                // sessionId, returned boxed as a Boolean.
                return refStart != service.sessionId;
            }
            case 1:
                return ((CameraSettingsService) target).isSessionSuperseded(refStart);
            case 2:
                return ((CameraSettingsService) target).isSessionSuperseded(refStart);
        }
        // Any mode above 2 throws.
        throw new IllegalStateException("mode " + mode);
    }
}
