/*
 * Stand-in for an image acquired from an ImageReader (a Robolectric shadow of
 * ImageReader.SurfaceImage named in robolectric.properties): its one plane holds the frame the
 * camera wrote, as a JPEG image carries the whole compressed picture in plane 0.
 */
package host.camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class StandInSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Object image;

    byte[] data;

    /** Returns SurfacePlane[]: one plane, no row or pixel stride (a compressed format). */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) {
        Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object plane = ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(data)));
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, plane);
        return planes;
    }
}
