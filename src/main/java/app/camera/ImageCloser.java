/*
 * Drains an ImageReader by taking its newest frame and closing it at once, so frames are thrown
 * away rather than processed. Any exception from acquiring or closing is swallowed, and both
 * values of kind run the same code.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;

/** Closes an [ImageReader]'s latest [Image], ignoring any failure. */
public final class ImageCloser implements ImageReader.OnImageAvailableListener {
    /** Variant selector; every variant behaves the same. */
    public final int kind;

    public ImageCloser(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        switch (kind) {
            case 0:
                try {
                    // acquireLatestImage drops older queued frames and returns null when no frame
                    // is ready, hence the null check.
                    Image im = reader.acquireLatestImage();
                    if (im != null) {
                        im.close();
                    }
                } catch (Throwable ignored) {
                }
                return;
            default:
                try {
                    Image im = reader.acquireLatestImage();
                    if (im != null) {
                        im.close();
                    }
                } catch (Throwable ignored) {
                }
                return;
        }
    }
}
