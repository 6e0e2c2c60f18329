// Stand-in for the platform's hardware AVC video decoder (MediaCodec "video/avc") and the image
// queue behind an ImageReader's surface, on the host: Robolectric's MediaCodec renders nothing and
// its ImageReader images have no planes. Robolectric shadows, registered in
// src/test/resources/robolectric.properties, built on Robolectric's own: the AVC decoder is always
// there (an output buffer holds the unit queued as input); each output buffer released with
// render = true is drawn into the surface the codec was configured with, and the ImageReader behind
// that surface hands its listener an image of its size with YUV_420_888 planes, as a device does.
// The picture is plain (this cannot decode H.264): a flat grey whose luma is the mean of the bytes
// of the unit that produced it.
package standin;

import static android.os.Build.VERSION_CODES.O_MR1;
import static android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class ShadowAvcDecoder extends ShadowMediaCodec {
    /** Input and output buffer size: one unit of a 1280x720 stream fits. */
    private static final int UNIT_MAX = 1 << 19;
    private static final CodecConfig AVC = new CodecConfig(UNIT_MAX, UNIT_MAX, (in, out) -> out.put(in));

    private Surface surface;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        synchronized (ShadowAvcDecoder.class) {
            if (!encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) addDecoder(name, AVC);
            super.__constructor__(name, nameIsType, encoder);
        }
    }

    @Implementation(minSdk = O_MR1)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        this.surface = surface;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        ByteBuffer unit = render && surface != null ? getBuffer(false, index) : null;
        int luma = unit == null ? -1 : mean(unit.duplicate());
        super.releaseOutputBuffer(index, render);
        Reader reader = luma < 0 ? null : Reader.OF.get(surface);
        if (reader != null) reader.draw(luma);
    }

    private static int mean(ByteBuffer unit) {
        if (!unit.hasRemaining()) return 0;
        long sum = 0;
        int n = unit.remaining();
        while (unit.hasRemaining()) sum += unit.get() & 0xff;
        return (int) (sum / n);
    }

    /** An ImageReader: the pictures drawn into its surface wait for the images it hands out. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        static final Map<Surface, Reader> OF = Collections.synchronizedMap(new WeakHashMap<>());

        private final Queue<Integer> pictures = new ConcurrentLinkedQueue<>();
        private Surface surface;
        private volatile boolean closed;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            surface = super.nativeGetSurface();
            OF.put(surface, this);
            return surface;
        }

        /** A frame queued into the surface: one more image, and the listener told. A closed reader's surface takes none. */
        void draw(int luma) {
            if (closed) return;
            pictures.add(luma);
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            super.close();
        }

        /** As on a device, a closed reader has no image for a listener call still on its way (instead of throwing). */
        @Implementation(minSdk = UPSIDE_DOWN_CAKE, methodName = "nativeImageSetup")
        @Override
        protected int nativeImageSetupFromU(Image image) {
            if (closed) return 1; // ACQUIRE_NO_BUFS
            int result = super.nativeImageSetupFromU(image);
            Integer luma = result == 0 ? pictures.poll() : null;
            if (luma != null) ((Picture) Shadow.extract(image)).luma = luma;
            return result;
        }
    }

    /** An image of an ImageReader: YUV_420_888 planes (Y, U, V, each tightly packed) of its picture. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image real;
        volatile int luma = -1;

        @Implementation(minSdk = UPSIDE_DOWN_CAKE)
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            if (luma < 0) return null;
            int w = getWidth(), h = getHeight();
            Class<?> plane = ReflectionHelpers.loadClass(real.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 3);
            for (int i = 0; i < 3; i++) {
                int stride = i == 0 ? w : w / 2, rows = i == 0 ? h : h / 2;
                byte[] bytes = new byte[stride * rows];
                Arrays.fill(bytes, (byte) (i == 0 ? luma : 128));
                Array.set(planes, i, ReflectionHelpers.callConstructor(plane,
                        ClassParameter.from(real.getClass(), real),
                        ClassParameter.from(int.class, stride), ClassParameter.from(int.class, 1),
                        ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(bytes))));
            }
            return planes;
        }
    }
}
