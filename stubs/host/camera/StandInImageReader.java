/*
 * Stand-in for the ImageReader's buffer queue (a Robolectric shadow named in
 * robolectric.properties): the camera writes whole frames (a JPEG each) into the reader's surface,
 * and each image acquired from the reader carries the next frame written. Robolectric's own shadow
 * counts the buffers and calls the listener on its Handler.
 */
package host.camera;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {

    private static final Map<Surface, StandInImageReader> READERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;

    private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();

    /** The reader a surface belongs to, or null for another surface. */
    static StandInImageReader of(Surface surface) {
        return READERS.get(surface);
    }

    int getWidth() {
        return reader.getWidth();
    }

    int getHeight() {
        return reader.getHeight();
    }

    /** A producer queues one frame: the reader's listener hears of it on its Handler. */
    void write(byte[] frame) {
        frames.add(frame);
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, this);
        return surface;
    }

    @Implementation
    @Override
    protected int nativeImageSetup(Image image) {
        int status = super.nativeImageSetup(image);
        if (status == 0) {
            ((StandInSurfaceImage) Shadow.extract(image)).data = frames.poll();
        }
        return status;
    }
}
