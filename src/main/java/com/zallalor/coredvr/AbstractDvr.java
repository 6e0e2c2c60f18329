/*
 * Declares the Java side of a native DVR library: a static block loads the idvr library, a few
 * static natives work without an instance, and the instance natives each take a long nc. That nc
 * has the same type that nativeCreate returns and nativeDestroy takes. The caller implements two
 * interfaces and hands them to native code: DvrCallback goes to nativeCreate with a String id, and
 * IOHandle goes to nativeSetIOHandle. Shared memory, preview and encode data cross the boundary as
 * Android MemoryFile, ParcelFileDescriptor, Surface and byte array values.
 */
package com.zallalor.coredvr;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

public class AbstractDvr {
    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method here is invoked; if it cannot be found, System.loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("idvr");
    }
    /**
     * These three natives are static and take no nc, so they can be called before any nativeCreate
     * call.
     */
    public static native long nativeGetRunningTimeMillis();
    public static native boolean nativeClearHalt(int i, int u);
    public static native boolean nativeReset(int id);
    /**
     * An implementation is given to native code through nativeSetIOHandle; read and write take the
     * buffer and a separate int size, and open reports success as a boolean.
     */
    public interface IOHandle {
        boolean open(String option);
        void close();
        int read(byte[] bytes, int size);
        int write(byte[] bytes, int size);
        int available();
    }

    /**
     * Every method is abstract with no default body, so an implementation must supply all of them,
     * including events it does not use.
     */
    public interface DvrCallback {
        // basic
        void onInitialized();
        void onBroken(String msg);
        void onSized(int width, int height);
        void onException();
        void onDvrSettingsJson(String json);
        void onFirmwareEdition(String edition);
        void onFirmwareVersion(String version);
        void onDvrStatusJson(String json);
        void onDvrRecording(int stat, int left);
        void onGSensorStatus(float x, float y, float z);

        // user connect
        void onConnected();
        void onDisconnected();
        // 码流
        int onEncodeStart(String path, int width, int height, int channel, int sample);
        void onEncodeStream(byte[] bytes, int length, long pts);
        void onEncodeStop();
        void onH264Stream(byte[] bytes, int bytes1, int off, int w, int h);
        void onPcmStream(byte[] bytes, int bytes1, int rate);
        // share memory
        void onShareSrcClosed();
        /**
         * The descriptor arrives together with its size, channel count, codec, width and height;
         * onShareYUVOpened carries the same set of values for the YUV share.
         */
        void onShareSrcOpened(ParcelFileDescriptor fd, int size, int channels, int codec, int width, int height);
        void onShareSrcUpdated();
        void onShareYUVClosed();
        void onShareYUVOpened(ParcelFileDescriptor fd, int size, int channels, int codec, int width, int height);
        void onShareYUVUpdated();
        // download
        void onDownloadFileProgress(int percent, int size);
        void onDownloadThumbnailPrepared(String path);
        void onDownloadFilePrepared(String path);
        void onDownloadThumbnailCompletion(String path);
        void onDownloadFileCompletion(String path);
        void onDownloadFileError(String msg);
        void onDownloadThumbnailError(String msg);
        // 格式化
        void onFormatTFPrepared();
        void onFormatTFCompletion();
        // 拍照/拍摄
        void onCaptureMjpegCompletion(String path);
        void onCaptureVideoCompletion(String path);
        // 升级
        void onUpgradeReady();
        void onUpgradeUpload(int percent, int size);
        void onUpgradeExecute();
        void onUpgradeError(int code, String msg);
        // 播放
        void onPlaybackStarted();
        void onPlaybackStopped();
        void onPlaybackPlaying(int micros, int duration);
        void onPlaybackPaused();
        // 回放列表
        void onReviewHistoryBegin(int order, String start, String end, int total);
        void onReviewHistoryFinish(int order, String start, String end, int total);
        void onReviewHistoryJson(int order, long ev, String json);
        // 历史回放
        void onLoadPlaybackPrepared(int order);
        void onLoadPlaybackCompletionJson(int order, String json);
        void onLoadPlaybackError(int order);
        void onLoadPlaybackExit(int order);
        // generic command reply
        void onCmdAny(int cmd, int ret, byte[] bytes);
    }
    /**
     * Takes the callback and an id and returns a long; nativeDestroy takes that long type alone,
     * and the instance natives below take it as their first argument nc.
     */
    public native long nativeCreate(AbstractDvr.DvrCallback cb, String id);
    public native void nativeDestroy(long nc);
    public native String nativeGetDvrFilename(long nc);
    public native String nativeGetFirmwareVersion(long nc);
    public native String nativeGetFirmwareEdition(long nc);
    public native int nativeGetWidth(long nc);
    public native int nativeGetHeight(long nc);
    public native String nativeGetUUID(long nc);
    public native String nativeGetGUID(long nc);
    public native int nativeIdConnected(long nc);
    public native boolean nativeIsConnected(long nc);
    public native void nativeDisconnect(long nc);
    public native boolean nativeConnect(long nc, String opt);
    public native int nativeGetDvrWeek(long nc);
    public native MemoryFile nativeGetSrcMemoryFile(long nc);
    public native MemoryFile nativeGetYUVMemoryFile(long nc);
    public native void nativeOpenShareSrc(long nc, int width, int height);
    public native void nativeCloseShareSrc(long nc);
    public native void nativeOpenShareYUV(long nc, int width, int height);
    public native void nativeCloseShareYUV(long nc);
    public native void nativeCmdAny(long nc, int cmd, int arg, byte[] bytes);
    public native void nativeSetIOHandle(long nc, IOHandle io);
    public native void nativeReviewHistory(long nc, int order, long[] times, String fs1, String fs2, String path);
    public native boolean nativeCetPreviewEffective(long nc);
    public native void nativeSetPreviewEffective(long nc, boolean effective);
    public native boolean nativeCleanSurface(long nc);
    public native int nativeCountSurface(long nc);
    /**
     * Surfaces are identified by an int id, which nativeRemoveSurface takes again;
     * nativeCountSurface and nativeCleanSurface act on the nc as a whole.
     */
    public native boolean nativeAddSurface(long nc, int id, Surface surface);
    public native boolean nativeRemoveSurface(long nc, int id);
    public native int nativeGetDvrState(long nc);
    public native void nativeI2CAny(long nc, int dev, int addr, int len, int reg, byte[] bytes, int max);
    public native boolean nativeCaptureMjpeg(long nc, String path);
    public native boolean nativeCaptureVideo(long nc, String path, int tv_msec);
    public native void nativeUpgrade(long nc, String path);
    public native void nativeSyncGps(long nc, double lng, double lat, float speed);
    /**
     * The time is passed as six separate ints rather than a single timestamp.
     */
    public native void nativeSyncTime(long nc,
        int year, int month, int day, int hour, int minute, int second);

}
