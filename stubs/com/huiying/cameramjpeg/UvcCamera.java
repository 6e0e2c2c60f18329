// Stand-in for the A8 USB dashcam SDK class com.huiying.cameramjpeg.UvcCamera (vendor SDK with a
// native library, not available here). Written from the app's callers only, with the SDK's short
// member names, which most callers use. It finds no camera: initialisation leaves it uninitialised,
// commands fail with -1, and frames or native events reach the app only when something feeds
// nativeFrameCallback / nativeEventCallback.
package com.huiying.cameramjpeg;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.talrero.FrameDispatcher;
import camera.frame.EventForwarder;
import camera.frame.FrameTapForwarder;
import com.serenegiant.usb.IEventCallback;
import com.serenegiant.usb.IFrameCallback;
import events.UsbErrorCallback;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UvcCamera {
    private static final String TAG = "UvcCamera";
    private static UvcCamera sInstance;

    /** The app's frame callback; native frames go to it through {@link FrameTapForwarder}. */
    public static volatile IFrameCallback z;
    /** Second receiver of every frame. */
    public static volatile FrameDispatcher frameTap;
    /** Where USB errors are reported. */
    public static volatile UsbErrorCallback usbErrorCallback;

    /** Initialised (USB device open). */
    public volatile boolean c;
    /** Previewing. */
    public volatile boolean d;
    /** USB link lost or stale. */
    public volatile boolean u;
    public volatile boolean u_3;
    /** Maximum preview start attempts. */
    public volatile int b = 100;
    public volatile boolean p;
    /** A native command is running; callers skip commands while it is set. */
    public volatile boolean o;
    /** elapsedRealtime at which the running native command started; 0 when none runs. */
    public volatile long v;
    /** Description of the running native command. */
    public volatile String w;

    public volatile boolean releasing;
    public volatile boolean autoRecovery = true;
    public volatile boolean running;
    public volatile boolean nativeEventReceived;
    public volatile boolean mainRunning;
    public final AtomicInteger usbGeneration = new AtomicInteger();
    public final AtomicInteger generation = new AtomicInteger();
    public final Lock stateLock = new ReentrantLock();
    private final ReentrantLock commandLock = new ReentrantLock();

    /** Native side of the frame path: feeding it delivers a frame to {@link #z} and {@link #frameTap}. */
    public volatile IFrameCallback nativeFrameCallback;
    /** Native side of the event path, bound to the current generation by {@link #i(Context)}. */
    public volatile IEventCallback nativeEventCallback;

    private Context context;

    public static synchronized UvcCamera f() {
        if (sInstance == null) {
            sInstance = new UvcCamera();
        }
        return sInstance;
    }

    /** Opens the dashcam. No camera is attached here, so it stays uninitialised. */
    public synchronized void i(Context ctx) {
        context = ctx.getApplicationContext();
        nativeEventCallback = new EventForwarder(this, generation.incrementAndGet());
        c = false;
        d = false;
        Log.w(TAG, "No A8 camera attached");
    }

    /** Opens again with the context of the last {@link #i(Context)}. */
    public void initialize() {
        if (context != null) {
            i(context);
        }
    }

    /** Starts the preview; only an initialised camera previews. */
    public synchronized void q() {
        if (c) {
            d = true;
            running = true;
        }
    }

    /** Stops the preview. */
    public synchronized void r() {
        d = false;
    }

    /** Releases the camera. */
    public synchronized void n() {
        releasing = true;
        d = false;
        c = false;
        running = false;
        usbGeneration.incrementAndGet();
        releasing = false;
    }

    /** Closes the USB port. */
    public synchronized void c() {
        d = false;
        c = false;
        running = false;
        usbGeneration.incrementAndGet();
    }

    /** (Re)applies the frame path. */
    public void m() {
        nativeFrameCallback = new FrameTapForwarder();
    }

    /** The command channel is ready. */
    public boolean k() {
        return c;
    }

    /** Takes the command transaction; false if another one holds it. */
    public boolean b() {
        return commandLock.tryLock();
    }

    /** Ends the command transaction taken by {@link #b()}. */
    public void e() {
        if (commandLock.isHeldByCurrentThread()) {
            commandLock.unlock();
        }
    }

    /**
     * Sends a vendor command; returns the number of reply bytes written into buf, or -1 when the
     * camera does not answer (always, here, since no camera is attached).
     */
    public int o(int selector, int control, int arg1, int arg2, int length, byte[] buf) {
        if (!c) {
            return -1;
        }
        v = SystemClock.elapsedRealtime();
        w = selector + "/" + control;
        v = 0L;
        return -1;
    }

    /**
     * Marks the link lost. Returns true with {@link #stateLock} held (the caller unlocks) when this
     * call changed the state, false when the lock was busy.
     */
    public boolean markDisconnected(String reason) {
        if (!stateLock.tryLock()) {
            return false;
        }
        Log.w(TAG, "Disconnected: " + reason);
        u = true;
        d = false;
        running = false;
        return true;
    }

    public void onDeviceDetached() {
        u = true;
        c = false;
        d = false;
        running = false;
    }

    public void nativeSetMainRuning(boolean value) {
        mainRunning = value;
    }
}
