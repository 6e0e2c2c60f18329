// Stand-in for the A8 dashcam SDK's native USB event callback (com.serenegiant.usb).
// Written from the app's implementer, camera.frame.EventForwarder.
package com.serenegiant.usb;

public interface IEventCallback {
    void onEvent(int event);
}
