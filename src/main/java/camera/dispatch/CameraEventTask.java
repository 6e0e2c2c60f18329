/*
 * Handles a native USB event for a camera, given an event code and a USB generation number; the
 * kind value is stored, but run treats every kind alike. When the camera is not releasing and auto
 * recovery is off, it marks the camera stopped and reports the reason "native_usb_event_<code>" to
 * the registered USB error callback. When auto recovery is on, it waits one second, then rechecks
 * the state under the camera's lock before calling n() and initialize(). An event that carries a
 * stale generation is skipped.
 */
package camera.dispatch;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;

import camera.frame.EventForwarder;
import events.UsbErrorCallback;
import events.UsbErrorListener;

public final class CameraEventTask implements Runnable {
    /**
     * Native event code, used only in log messages and in the reported reason string.
     */
    public final int code;

    public final int kind;

    /**
     * The camera's usbGeneration at the time the event was queued, compared later to detect a
     * reopen.
     */
    public final int generation;

    public final Object target;

    public CameraEventTask(Object target, int code, int generation, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // There is only a default branch, so kind never changes the outcome.
        switch (this.kind) {
            default: {
                // Native USB event: after a short delay, release and re-init the camera unless it is being released
                EventForwarder forwarder = (EventForwarder) this.target;

                // If the camera is already releasing when the task runs, nothing is logged or
                // reported.
                if (!forwarder.camera.releasing) {
                    if (!forwarder.camera.autoRecovery) {
                        forwarder.camera.running = false;
                        Log.w("UvcCamera", "Skip native auto recovery (event=" + code + ", releasing=" + forwarder.camera.releasing + ")");

                        // The callback is read once into a local variable, so the null check and
                        // the call use the same reference.
                        UsbErrorCallback callback = UvcCamera.usbErrorCallback;
                        if (callback != null) {
                            String reason = "native_usb_event_" + code;
                            ((UsbErrorListener) callback.owner).onUsbError(reason, null);
                        }
                    } else {
                        try {
                            // An interrupted sleep is swallowed, and recovery then goes ahead at
                            // once.
                            Thread.sleep(1000L);
                        } catch (Exception ignored) {
                        }

                        // The flags are read again under the camera's lock because they may have
                        // changed during the sleep.
                        synchronized (forwarder.camera) {
                            if (!forwarder.camera.releasing && forwarder.camera.autoRecovery) {
                                // For example, an event queued at generation 3 is skipped if the
                                // USB was reopened in the meantime and usbGeneration is now 4.
                                if (generation != forwarder.camera.usbGeneration.get()) {
                                    Log.w("UvcCamera", "Skip native auto recovery (event=" + code + "): USB already released/reopened meanwhile");
                                } else {
                                    Log.w("UvcCamera", "Native USB event " + code + ", releasing and re-init...");
                                    forwarder.camera.n();
                                    // autoRecovery is read again after n(), so initialize runs
                                    // only if the flag is still set at that point.
                                    if (forwarder.camera.autoRecovery) {
                                        try {
                                            forwarder.camera.initialize();
                                        } catch (Exception e) {
                                            Log.e("UvcCamera", "Native auto re-init failed after event " + code, e);
                                        }
                                    }
                                }
                            } else {
                                Log.w("UvcCamera", "Skip native auto recovery (event=" + code + ", releasing=" + forwarder.camera.releasing + ")");
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
