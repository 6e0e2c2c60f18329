package camera.frame;

import app.talrero.FrameDispatcher;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;
import com.serenegiant.usb.IFrameCallback;

/**
 * Forwards each frame to the camera's external frame callback and frame tap;
 * errors from the tap are logged and swallowed.
 */
public final class FrameTapForwarder implements IFrameCallback {

    @Override
    public void onFrame(byte[] frame) {
        // Each static is read once into a local, so a concurrent change between the null check and
        // the call uses the value that was checked.
        IFrameCallback external = UvcCamera.z;
        if (external != null) {
            external.onFrame(frame);
        }

        FrameDispatcher dispatcher = UvcCamera.frameTap;
        if (dispatcher != null) {
            // Only the tap is guarded. An exception from the external callback propagates, and the
            // tap then does not see this frame.
            try {
                dispatcher.onFrame(frame);
            } catch (Throwable err) {
                Log.w("UvcCamera", "Frame tap error", err);
            }
        }
    }
}
