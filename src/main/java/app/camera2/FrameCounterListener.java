package app.camera2;

import android.os.Handler;

import com.serenegiant.usb.IFrameCallback;

import app.camera.DispatchTask;

public final class FrameCounterListener implements IFrameCallback {

    public final PlaybackCamera owner;

    public FrameCounterListener(PlaybackCamera owner) {
        this.owner = owner;
    }

    @Override
    public void onFrame(byte[] frame) {
        // Counts only while playback is active. Every non-null frame adds to callbackCount, and frames of
        // 345600 bytes go to yuvSkipped instead of being dispatched.
        if (this.owner.playbackActive && frame != null) {
            this.owner.callbackCount++;
            if (frame.length == 345600) {
                this.owner.yuvSkipped++;
            } else {
                // lastStartTime and firstFrameTime get the same timestamp, and both are refreshed
                // on every dispatched frame.
                this.owner.lastStartTime = System.currentTimeMillis();
                this.owner.firstFrameTime = this.owner.lastStartTime;
                Handler handler = this.owner.decoderHandler;
                if (handler != null) {
                    DispatchTask task = new DispatchTask(this.owner, frame, 21);
                    handler.post(task);
                }
            }
        }
    }
}
