// Stand-in for the platform's native YUV-to-JPEG encoder (android.graphics.YuvImage.compressToJpeg)
// on the host: Robolectric has no YuvImage shadow, so the native call returns false. A Robolectric
// shadow, registered in src/test/resources/robolectric.properties, that converts the NV21 data
// (BT.601) to pixels and encodes them with Bitmap.compress.
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int width = real.getWidth(), height = real.getHeight();
        int[] strides = real.getStrides();
        int w = rect.width(), h = rect.height();
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            int y = rect.top + row;
            for (int col = 0; col < w; col++) {
                int x = rect.left + col;
                int yy = (data[y * strides[0] + x] & 0xff) - 16;
                int vu = width * height + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (data[vu] & 0xff) - 128, u = (data[vu + 1] & 0xff) - 128;
                int r = clamp((298 * yy + 409 * v + 128) >> 8);
                int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * yy + 516 * u + 128) >> 8);
                pixels[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}
