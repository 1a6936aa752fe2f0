/*
 * Stand-in for a camera capture session and the sensor behind it (a Robolectric shadow of
 * CameraCaptureSessionImpl named in robolectric.properties). A repeating request delivers one frame
 * at once and then one every 33 ms of looper time on the Handler the app gives, until it is
 * replaced, stopped, aborted or the session closes; a capture delivers one frame. Each frame
 * answers with a capture result computed from its request (auto exposure and white balance
 * CONVERGED, or LOCKED while the request locks them; the focus distance the lens reaches; the
 * exposure used) and puts a JPEG of the reader's size into each ImageReader among its targets.
 */
package host.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {

    static final long FRAME_DURATION_NS = 33_333_333L;
    private static final long FRAME_INTERVAL_MS = 33;
    /** The scene is exposed right at 1/60 s and ISO 200 (in ns x ISO). */
    private static final long SCENE_EXPOSURE = 16_666_667L * 200;
    /** The subject lies 20 cm from the lens: 5 diopters. */
    private static final float SUBJECT_DISTANCE = 5f;

    @RealObject
    private CameraCaptureSessionImpl session;

    private Handler handler;
    private CameraCharacteristics characteristics;
    private boolean closed;
    private Runnable repeating;
    private Handler repeatingHandler;
    private int sequenceId;
    private long frameNumber;

    void configure(Handler handler, CameraCharacteristics characteristics) {
        this.handler = handler;
        this.characteristics = characteristics;
    }

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        checkNotClosed();
        stopRepeatingLocked();
        int id = ++sequenceId;
        repeating = new Runnable() {
            @Override
            public void run() {
                synchronized (StandInCaptureSession.this) {
                    if (repeating != this) {
                        return;
                    }
                }
                deliver(request, callback, id);
                synchronized (StandInCaptureSession.this) {
                    if (repeating == this) {
                        handler.postDelayed(this, FRAME_INTERVAL_MS);
                    }
                }
            }
        };
        repeatingHandler = handler;
        handler.post(repeating);
        return id;
    }

    @Implementation
    @Override
    protected synchronized int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        checkNotClosed();
        int id = ++sequenceId;
        handler.post(() -> deliver(request, callback, id));
        return id;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        checkNotClosed();
        stopRepeatingLocked();
    }

    /** Captures already under way still complete; the repeating request ends. */
    @Implementation
    protected synchronized void abortCaptures() {
        checkNotClosed();
        stopRepeatingLocked();
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            stopRepeatingLocked();
        }
        // after the captures already posted, as a session closes once its work drains
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(session, "mStateCallback");
        handler.post(() -> callback.onClosed(session));
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    private void stopRepeatingLocked() {
        if (repeating != null) {
            repeatingHandler.removeCallbacks(repeating);
            repeating = null;
        }
    }

    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int sequence) {
        long timestamp = SystemClock.elapsedRealtimeNanos();
        if (callback != null) {
            callback.onCaptureStarted(session, request, timestamp, frameNumber++);
        }
        TotalCaptureResult result = result(request, timestamp, sequence);
        for (Surface target : request.getTargets()) {
            StandInImageReader reader = StandInImageReader.of(target);
            if (reader != null) {
                reader.write(jpeg(request, result, reader.getWidth(), reader.getHeight()));
            }
        }
        if (callback != null) {
            callback.onCaptureCompleted(session, request, result);
        }
    }

    private TotalCaptureResult result(CaptureRequest request, long timestamp, int sequence) {
        boolean aeOn = !Objects.equals(request.get(CaptureRequest.CONTROL_AE_MODE), CaptureRequest.CONTROL_AE_MODE_OFF);
        boolean aeLock = Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK));
        boolean awbOn = !Objects.equals(request.get(CaptureRequest.CONTROL_AWB_MODE), CaptureRequest.CONTROL_AWB_MODE_OFF);
        boolean awbLock = Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AWB_LOCK));
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (compensation == null) {
            compensation = 0;
        }

        long exposureTime;
        int sensitivity;
        long frameDuration;
        if (aeOn) {
            // Auto exposure meters the scene, shifted by the compensation (in EV steps), at the
            // lowest ISO the frame time allows.
            double ev = compensation * characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).doubleValue();
            long exposure = (long) (SCENE_EXPOSURE * Math.pow(2, ev));
            exposureTime = Math.min(exposure / 100, FRAME_DURATION_NS);
            sensitivity = (int) (exposure / exposureTime);
            frameDuration = FRAME_DURATION_NS;
        } else {
            exposureTime = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            sensitivity = request.get(CaptureRequest.SENSOR_SENSITIVITY);
            frameDuration = request.get(CaptureRequest.SENSOR_FRAME_DURATION);
        }

        // Auto focus brings the subject into focus; with AF off the lens goes where it is sent.
        // Either way no closer than the lens can (a fixed-focus lens stays at 0, infinity).
        Float requestedFocus = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
        float focus = Objects.equals(request.get(CaptureRequest.CONTROL_AF_MODE), CaptureRequest.CONTROL_AF_MODE_OFF)
                ? (requestedFocus == null ? 0f : requestedFocus) : SUBJECT_DISTANCE;
        focus = Math.max(0f, Math.min(focus,
                characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)));

        return TotalCaptureResultBuilder.newBuilder()
                .setSequenceId(sequence)
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE))
                .set(CaptureResult.CONTROL_AE_LOCK, aeLock)
                .set(CaptureResult.CONTROL_AE_STATE, !aeOn ? CaptureResult.CONTROL_AE_STATE_INACTIVE
                        : aeLock ? CaptureResult.CONTROL_AE_STATE_LOCKED : CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, compensation)
                .set(CaptureResult.CONTROL_AE_REGIONS, request.get(CaptureRequest.CONTROL_AE_REGIONS))
                .set(CaptureResult.CONTROL_AWB_MODE, request.get(CaptureRequest.CONTROL_AWB_MODE))
                .set(CaptureResult.CONTROL_AWB_LOCK, awbLock)
                .set(CaptureResult.CONTROL_AWB_STATE, !awbOn ? CaptureResult.CONTROL_AWB_STATE_INACTIVE
                        : awbLock ? CaptureResult.CONTROL_AWB_STATE_LOCKED : CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE))
                .set(CaptureResult.CONTROL_AF_REGIONS, request.get(CaptureRequest.CONTROL_AF_REGIONS))
                .set(CaptureResult.LENS_FOCUS_DISTANCE, focus)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureTime)
                .set(CaptureResult.SENSOR_SENSITIVITY, sensitivity)
                .set(CaptureResult.SENSOR_FRAME_DURATION, frameDuration)
                .set(CaptureResult.SCALER_CROP_REGION, request.get(CaptureRequest.SCALER_CROP_REGION))
                .set(CaptureResult.FLASH_MODE, request.get(CaptureRequest.FLASH_MODE))
                .build();
    }

    /**
     * The picture the sensor sees through the crop region: a grey field as bright as the exposure
     * makes it, with the specimen (a dark disc) at its centre, encoded at the request's JPEG
     * quality with its JPEG orientation in an EXIF tag.
     */
    private byte[] jpeg(CaptureRequest request, CaptureResult result, int width, int height) {
        long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) * result.get(CaptureResult.SENSOR_SENSITIVITY);
        int grey = (int) Math.min(255, 128 * exposure / SCENE_EXPOSURE);
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        float zoom = crop == null ? 1f : (float) activeArray.width() / crop.width();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(grey, grey, grey));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(grey / 3, grey / 5, grey / 2));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 8f * zoom, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, request.get(CaptureRequest.JPEG_QUALITY), out);
        bitmap.recycle();
        return withExifOrientation(out.toByteArray(), request.get(CaptureRequest.JPEG_ORIENTATION));
    }

    /** Puts an APP1 (EXIF) segment holding only the orientation tag right after the JPEG's SOI. */
    private static byte[] withExifOrientation(byte[] jpeg, int degrees) {
        byte code = (byte) (degrees == 90 ? 6 : degrees == 180 ? 3 : degrees == 270 ? 8 : 1);
        byte[] app1 = {
                (byte) 0xFF, (byte) 0xE1, 0, 34,                 // APP1 and its length
                'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8,                      // big-endian TIFF, IFD0 at 8
                0, 1,                                             // one entry:
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, code, 0, 0,      // Orientation, SHORT, 1 value
                0, 0, 0, 0};                                      // no next IFD
        byte[] out = new byte[jpeg.length + app1.length];
        System.arraycopy(jpeg, 0, out, 0, 2);
        System.arraycopy(app1, 0, out, 2, app1.length);
        System.arraycopy(jpeg, 2, out, 2 + app1.length, jpeg.length - 2);
        return out;
    }
}
