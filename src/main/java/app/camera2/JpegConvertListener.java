/*
 * Turns images from an ImageReader into JPEG bytes and hands them to the PlaybackCamera's
 * sendFrame. Images that come less than 125 ms after the last accepted one are dropped. Both
 * switch branches run the same steps against the owner's lastPlaybackTime, which each callback
 * reads and writes.
 */
package app.camera2;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import app.camera.CameraUtils;

public final class JpegConvertListener implements ImageReader.OnImageAvailableListener {

    public final PlaybackCamera owner;
    public final int mode; // selects the callback variant; both variants handle images alike

    public JpegConvertListener(PlaybackCamera owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        switch (this.mode) {
            case 0:
                PlaybackCamera playback = this.owner;
                // acquireLatestImage gives the newest image and may return null when none is
                // ready, in which case nothing happens.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    try {
                        long now = System.currentTimeMillis();
                        // drop images arriving less than 125 ms after the last one
                        if (now - playback.lastPlaybackTime < 125L) {
                            image.close();
                        } else {
                            // The time is stored before conversion, so a failed conversion still
                            // starts a new 125 ms window. With the last accepted image at 1000 ms,
                            // one at 1100 ms is dropped and one at 1130 ms is taken, allowing at
                            // most 8 images a second.
                            playback.lastPlaybackTime = now;
                            byte[] jpeg;
                            try {
                                jpeg = CameraUtils.imageToJpeg(image, 60);
                            } catch (Exception e) {
                                Log.e("PlaybackCameraService", " [PLAYBACK] Error converting Image to JPEG", e);
                                jpeg = null;
                            }
                            if (jpeg != null) {
                                playback.sendFrame(jpeg);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("PlaybackCameraService", " [PLAYBACK] Error processing decoded image", e);
                    } finally {
                        // The finally block closes each acquired image on every path, including
                        // errors and the drop branch.
                        image.close();
                    }
                }
                return;
            // Any mode other than 0 lands here and behaves the same as mode 0.
            default:
                PlaybackCamera target = this.owner;
                Image latest = imageReader.acquireLatestImage();
                if (latest != null) {
                    try {
                        long now = System.currentTimeMillis();
                        if (now - target.lastPlaybackTime < 125L) {
                            latest.close();
                        } else {
                            target.lastPlaybackTime = now;
                            byte[] jpeg;
                            try {
                                jpeg = CameraUtils.imageToJpeg(latest, 60);
                            } catch (Exception e) {
                                Log.e("PlaybackCameraService", " [PLAYBACK] Error converting Image to JPEG", e);
                                jpeg = null;
                            }
                            if (jpeg != null) {
                                target.sendFrame(jpeg);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("PlaybackCameraService", " [PLAYBACK] Error processing decoded image", e);
                    } finally {
                        latest.close();
                    }
                }
                return;
        }
    }
}
