// Stand-in for the A8 USB dashcam SDK class com.huiying.cameramjpeg.UvcCamera (vendor SDK with a
// native library, not available here). Written from the app's callers only, with the SDK's short
// member names, which most callers use. The camera's SD card is the folder named by the system
// property "uvc.sd" (videos in norm/, photos in photo/); without it no camera is attached. It
// answers the SD-card file protocol (count, names, info, open, size, read, close) and the 66/...
// vendor commands the app sends: the settings (flip, mirror, audio, speed text, format, reset,
// time), the mode switch, photo, and play/pause/resume/stop/seek of a card file. What they set is
// kept in public fields. Its sensor is the file live.h264 in the card folder: while previewing in
// preview mode it delivers that file's H.264 units (Annex-B, split at start codes) in a loop; a
// played card file is delivered the same way, once. Units go to nativeFrameCallback about 30 a
// second. Native events reach the app only when something feeds nativeEventCallback.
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

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
    /** One counter under the two names the app reads: bumped by open, release and port close. */
    public final AtomicInteger generation = new AtomicInteger();
    public final AtomicInteger usbGeneration = generation;
    public final Lock stateLock = new ReentrantLock();
    private final ReentrantLock commandLock = new ReentrantLock();

    /** Native side of the frame path: feeding it delivers a frame to {@link #z} and {@link #frameTap}. */
    public volatile IFrameCallback nativeFrameCallback;
    /** Native side of the event path, bound to the current generation by {@link #i(Context)}. */
    public volatile IEventCallback nativeEventCallback;

    /** Settings as the app set them: the app sends 0 for "on" (the inverse of its flag). */
    public volatile boolean flip;
    public volatile boolean mirror;
    public volatile boolean audio = true;
    /** The last speed text ("  0 km/h"), trimmed. */
    public volatile String speedText = "";
    /** The clock set by 66/28, "yyyy-MM-dd HH:mm:ss"; null until set. */
    public volatile String clock;
    /** Playback mode (66/1 arg 1), left by 66/1 arg 0. */
    public volatile boolean playbackMode;
    /** The card file being played, its units, the next one's index, and whether it is paused. */
    public volatile File playing;
    public volatile boolean paused;
    private volatile java.util.List<byte[]> playUnits;
    public volatile int playIndex;
    private java.util.List<byte[]> liveUnits;
    private int liveIndex;
    private Thread sensor;

    private Context context;
    /** The file opened by command 0x42/0x50, read by 0xC2/0x52. */
    private RandomAccessFile openFile;

    public static synchronized UvcCamera f() {
        if (sInstance == null) {
            sInstance = new UvcCamera();
        }
        return sInstance;
    }

    /** Opens the dashcam: initialised when its SD-card folder exists; its frames go to the app's frame path. */
    public synchronized void i(Context ctx) {
        context = ctx.getApplicationContext();
        nativeEventCallback = new EventForwarder(this, generation.incrementAndGet());
        File sd = sdCard();
        c = sd != null && sd.isDirectory();
        d = false;
        nativeFrameCallback = new FrameTapForwarder(); // an open device delivers its frames
        if (!c) {
            Log.w(TAG, "No A8 camera attached");
        } else if (sensor == null) {
            sensor = new Thread(this::deliver, "UvcSensor");
            sensor.setDaemon(true);
            sensor.start();
        }
    }

    /** Delivers the played file's units, or while previewing the sensor's, about 30 a second. */
    private void deliver() {
        while (sInstance == this) {
            byte[] unit = null;
            synchronized (this) {
                java.util.List<byte[]> units = playUnits;
                if (c && units != null && !paused) {
                    if (playIndex < units.size()) unit = units.get(playIndex++);
                    else stopPlaying();
                } else if (c && d && !playbackMode && units == null) {
                    if (liveUnits == null) {
                        File live = new File(sdCard(), "live.h264");
                        liveUnits = live.isFile() ? units(live) : java.util.Collections.<byte[]>emptyList();
                    }
                    if (!liveUnits.isEmpty()) unit = liveUnits.get(liveIndex++ % liveUnits.size());
                }
            }
            IFrameCallback cb = nativeFrameCallback;
            if (unit != null && cb != null) cb.onFrame(unit);
            try {
                Thread.sleep(33); // real time: SystemClock.sleep would only move a test's clock
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The H.264 units of an Annex-B file, each with its start code. */
    private static java.util.List<byte[]> units(File file) {
        java.util.List<byte[]> out = new java.util.ArrayList<>();
        try {
            byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
            int start = -1;
            for (int i = 0; i + 3 < b.length; i++) {
                if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) {
                    if (start >= 0) out.add(Arrays.copyOfRange(b, start, i));
                    start = i;
                    i += 3;
                }
            }
            if (start >= 0) out.add(Arrays.copyOfRange(b, start, b.length));
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + file, e);
        }
        return out;
    }

    private void stopPlaying() {
        playUnits = null;
        playing = null;
        paused = false;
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
        c();
        releasing = false;
    }

    /** Closes the USB port. */
    public synchronized void c() {
        closeFile();
        stopPlaying();
        d = false;
        c = false;
        running = false;
        usbGeneration.incrementAndGet();
    }

    /** (Re)applies the frame path. */
    public void m() {
        nativeFrameCallback = new FrameTapForwarder();
    }

    /** The command channel is ready: the camera is open (it takes commands in either mode). */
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
     * camera does not answer. Text replies are padded with spaces to length.
     */
    public int o(int selector, int control, int arg1, int arg2, int length, byte[] buf) {
        if (!c) {
            return -1;
        }
        v = SystemClock.elapsedRealtime();
        w = selector + "/" + control;
        try {
            return command(selector, control, arg1, arg2, Math.min(length, buf.length), buf);
        } catch (IOException e) {
            Log.w(TAG, "Command " + w + " failed", e);
            return -1;
        } finally {
            v = 0L;
        }
    }

    private int command(int selector, int control, int arg1, int arg2, int length, byte[] buf) throws IOException {
        if (selector == 0xC2 && control == 0x05) {
            String[] names = names(arg1);
            return names == null ? -1 : reply(buf, length, "var count=\"" + names.length + "\";");
        }
        if (selector == 0xC2 && control == 0x06) {
            String[] names = names(arg1);
            if (names == null) return -1;
            // arg2 holds the first index in its high 16 bits and the last (inclusive) in its low 16.
            StringBuilder list = new StringBuilder();
            for (int i = arg2 >>> 16; i <= (arg2 & 0xFFFF) && i < names.length; i++) {
                list.append(names[i]).append(';');
            }
            return reply(buf, length, list.toString());
        }
        if (selector == 0xC2 && control == 0x07) {
            File file = file(buf, length);
            return file.isFile() ? reply(buf, length, "var size=\"" + file.length() + "\";") : -1;
        }
        if (selector == 0x42 && control == 0x50) {
            closeFile();
            File file = file(buf, length);
            if (!file.isFile()) return -1;
            openFile = new RandomAccessFile(file, "r");
            return reply(buf, length, "Success");
        }
        if (selector == 0xC2 && control == 0x51) {
            if (openFile == null || length < 4) return -1;
            long size = openFile.length();
            for (int k = 0; k < 4; k++) buf[k] = (byte) (size >> (8 * k));
            return 4;
        }
        if (selector == 0xC2 && control == 0x52) {
            // The next arg1 bytes of the open file; -1 at its end.
            return openFile == null ? -1 : openFile.read(buf, 0, Math.min(arg1, length));
        }
        if (selector == 0x42 && control == 0x53) {
            closeFile();
            return length;
        }
        if (selector == 66) {
            return vendor(control, arg1, length, buf);
        }
        return -1;
    }

    /** The 66/... commands: "Success" when done, -1 when refused. */
    private synchronized int vendor(int control, int arg1, int length, byte[] buf) {
        switch (control) {
            case 69: flip = arg1 == 0; break;
            case 70: mirror = arg1 == 0; break;
            case 23: audio = arg1 == 0; break;
            case 56: speedText = text(buf, length); break;
            case 28: {
                int[] f = new int[6];
                for (int k = 0; k < 6; k++) f[k] = (buf[2 * k] & 0xFF) | (buf[2 * k + 1] & 0xFF) << 8;
                clock = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d", f[0], f[1], f[2], f[3], f[4], f[5]);
                break;
            }
            case 24:
                for (String dir : new String[] {"norm", "photo"}) {
                    File[] files = new File(sdCard(), dir).listFiles();
                    if (files != null) for (File f : files) if (!f.delete()) return -1;
                }
                break;
            case 211:
                flip = false;
                mirror = false;
                audio = true;
                speedText = "";
                break;
            case 1:
                playbackMode = arg1 == 1;
                if (!playbackMode) stopPlaying();
                break;
            case 20: {
                File photo = new File(sdCard(), "photo/" + String.format(java.util.Locale.ROOT, "IMG%05d.jpg", names(3).length + 1));
                android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(1280, 720, android.graphics.Bitmap.Config.ARGB_8888);
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    return -1;
                }
                break;
            }
            case 8: {
                File file = file(buf, length);
                if (!playbackMode || !file.isFile()) return -1;
                playUnits = units(file);
                playIndex = 0;
                paused = false;
                playing = file;
                break;
            }
            case 9: case 12:
                if (playing == null) return -1;
                paused = control == 9;
                break;
            case 10: stopPlaying(); break;
            case 50:
                if (playing == null) return -1;
                playIndex = Math.min(arg1 * 30, playUnits.size());
                break;
            default:
                return -1;
        }
        return reply(buf, length, "Success");
    }

    private static String text(byte[] buf, int length) {
        int end = 0;
        while (end < length && buf[end] != 0) end++;
        return new String(buf, 0, end, StandardCharsets.UTF_8).trim();
    }

    private static File sdCard() {
        String dir = System.getProperty("uvc.sd");
        return dir == null ? null : new File(dir);
    }

    /** The names in the folder of a file type (0 video, 3 photo), sorted; null for other types. */
    private static String[] names(int type) {
        if (type != 0 && type != 3) return null;
        String[] names = new File(sdCard(), type == 3 ? "photo" : "norm").list();
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** The file whose camera path ("sd//norm/x.mp4") the app wrote into buf. */
    private static File file(byte[] buf, int length) {
        int end = 0;
        while (end < length && buf[end] != 0) end++;
        String path = new String(buf, 0, end, StandardCharsets.UTF_8).trim();
        return new File(sdCard(), path.replaceFirst("^/*(sd/+)?", ""));
    }

    private static int reply(byte[] buf, int length, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, 0, buf, 0, n);
        Arrays.fill(buf, n, length, (byte) ' ');
        return n;
    }

    private synchronized void closeFile() {
        if (openFile != null) {
            try {
                openFile.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
            openFile = null;
        }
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
