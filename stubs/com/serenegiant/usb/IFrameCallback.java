// Stand-in for the A8 dashcam SDK's frame callback (com.serenegiant.usb, vendor variant that
// delivers each native frame as a byte array). Written from the app's implementers.
package com.serenegiant.usb;

public interface IFrameCallback {
    void onFrame(byte[] frame);
}
