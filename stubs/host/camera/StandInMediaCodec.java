/*
 * Stand-in for the codec service's persistent input surface (a Robolectric shadow of MediaCodec
 * named in robolectric.properties): createPersistentInputSurface() returns a PersistentSurface, the
 * kind MediaRecorder.setInputSurface accepts, where the JVM has no native codec to make one.
 * Robolectric's own shadow answers the rest of MediaCodec.
 */
package host.camera;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {

    /** Returns MediaCodec.PersistentSurface. */
    @Implementation
    protected static Object native_createPersistentInputSurface() {
        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface"));
    }
}
