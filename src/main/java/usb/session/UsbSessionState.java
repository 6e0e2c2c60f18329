/*
 * Holds one shared set of USB session fields, created lazily through getInstance.
 */
package usb.session;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbSessionState {
    public static volatile UsbSessionState instance;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public PendingIntent permissionIntent;
    public long deviceId;
    public UsbManager usbManager;
    public Context context;

    public static UsbSessionState getInstance() {
        // Double-checked locking: the volatile instance is checked without a lock, then again
        // inside the class monitor, so only one object is built even if threads race.
        if (instance == null) {
            synchronized (UsbSessionState.class) {
                if (instance == null) {
                    UsbSessionState state = new UsbSessionState();
                    // deviceId starts at -1 rather than 0; the other fields start null until
                    // callers set them.
                    state.deviceId = -1L;
                    instance = state;
                }
            }
        }

        return instance;
    }
}
