/*
 * Forwards raw frames from the camera to the CameraStreamer's decoderHandler as DispatchTask
 * objects tagged 20, only while streaming is true.
 */
package app.camera2;

import android.os.Handler;

import com.serenegiant.usb.IFrameCallback;

import app.camera.DispatchTask;

public final class PreviewFrameListener implements IFrameCallback {

    public final CameraStreamer owner;

    public PreviewFrameListener(CameraStreamer owner) {
        this.owner = owner;
    }

    @Override
    public void onFrame(byte[] frame) {
        if (this.owner.streaming && frame != null) {
            // Frames of exactly 345600 bytes are dropped, as are all frames when decoderHandler is
            // null.
            if (frame.length != 345600) {
                Handler handler = this.owner.decoderHandler;
                if (handler != null) {
                    DispatchTask task = new DispatchTask(this.owner, frame, 20);
                    handler.post(task);
                }
            }
        }
    }
}
