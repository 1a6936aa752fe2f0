/*
 * Stand-in for the display's side of a TextureView (a Robolectric shadow named in
 * robolectric.properties): once the view is attached and laid out with a size, it gets its
 * SurfaceTexture and its listener hears onSurfaceTextureAvailable, as the first hardware-drawn
 * frame gives it on a phone. Robolectric draws no hardware layers, so it would never get one.
 */
package host.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        // after the layout pass that follows the attach
        view.post(this::makeAvailable);
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        makeAvailable();
    }

    private void makeAvailable() {
        if (view.isAvailable() || !view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
        ReflectionHelpers.setField(view, "mSurface", surface);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
