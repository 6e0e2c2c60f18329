package app.socket;

import com.soldeno.remote.tablet.services.ucam.UcamArbiterPolicy;
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService;

import app.camera2.CameraStreamer;
import app.camera2.PlaybackCamera;
import app.media.DispatchTask;
import app.talrero.TalreRoController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Two callbacks selected by mode. Mode 0 reports whether anyone is still viewing; any other value
 * handles a preemption of the camera.
 */
public final class UcamPreemptCheck implements Function0 {

    public final int mode;
    public final SocketManager owner;

    public UcamPreemptCheck(SocketManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                // True while the phone or a TalreRo client is still viewing.
                boolean isActive = this.owner.isPhoneViewingAny();
                // A null TalreRoController counts as having no active clients.
                boolean viewing = true;
                if (!isActive) {
                    TalreRoController talreRo = TalreRoController.instance;
                    if (talreRo == null || !talreRo.hasActiveSession()) {
                        viewing = false;
                    }
                }
                return viewing;
            }
            default: {
                SocketManager owner = this.owner;
                // The live-session check is evaluated once, against this wall-clock timestamp.
                long nowMs = System.currentTimeMillis();
                WebRTCCameraService rtc = WebRTCCameraService.Companion.getInstance(owner.appContext);
                boolean phoneViewing = UcamArbiterPolicy.INSTANCE.isPhoneViewingLive(
                        new UcamArbiterPolicy.LiveSession(owner.cameraOpenActive, owner.cameraStartedAt,
                                rtc.isPublishingOrStarting(), rtc.remoteViewerCount(),
                                CameraStreamer.Companion.getInstance(owner.appContext).streaming),
                        nowMs);
                if (phoneViewing) {
                    // A viewer is live right now: report the preemption.
                    owner.onUsbError("ucam_preempted_for_phone", null);
                } else if (owner.libraryOpenActive) {
                    // No live viewer: reopen the library playback, resuming the current file if any.
                    owner.libraryReopenNeeded = true;
                    PlaybackCamera p = PlaybackCamera.Companion.getInstance(owner.appContext);
                    // This is null when no playback is active, so playback is reopened without a file to
                    // resume.
                    String filename = p.playbackActive ? p.getCurrentFilename() : null;
                    owner.executor.execute(new DispatchTask(filename, p, owner, 3));
                }
                // This runs on every path, including when there was neither a live viewer nor
                // active library playback.
                TalreRoController.getInstance(owner.appContext).notifySessions();
                return Unit.INSTANCE;
            }
        }
    }
}
