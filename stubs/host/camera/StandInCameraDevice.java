/*
 * Stand-in for an open camera device (a Robolectric shadow of CameraDeviceImpl named in
 * robolectric.properties): request templates filled as a camera HAL fills them, capture sessions
 * configured on the Handler the app gives, and device callbacks (onClosed) on the Handler given to
 * openCamera. Robolectric's own shadow (extended here) tracks the device's closed state.
 */
package host.camera;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {

    @RealObject
    private CameraDeviceImpl device;

    private StandInCaptureSession currentSession;

    @Implementation(minSdk = Build.VERSION_CODES.VANILLA_ICE_CREAM, maxSdk = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    @Override
    protected void __constructor__(String cameraId, CameraDevice.StateCallback callback, Executor executor,
            CameraCharacteristics characteristics, CameraManager manager, int appTargetSdkVersion,
            Context context, CameraDevice.CameraDeviceSetup cameraDeviceSetup) {
        // Robolectric's shadow skips the device's own constructor on this SDK, which leaves the
        // device without its id, characteristics and closing state; the constructor runs here.
        // Its executor, which wraps the Handler given to openCamera, then carries the device
        // callbacks (onClosed), as a camera service posts them.
        reflector(CameraDeviceImplReflector.class, device).__constructor__(cameraId, callback, executor,
                characteristics, manager, appTargetSdkVersion, context, cameraDeviceSetup);
    }

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        CameraCharacteristics characteristics = characteristics();
        boolean manual = templateType == CameraDevice.TEMPLATE_MANUAL;
        boolean autoFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) > 0;
        // The template numbers equal the capture intents (preview 1 ... manual 6).
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
        builder.set(CaptureRequest.CONTROL_MODE,
                manual ? CaptureRequest.CONTROL_MODE_OFF : CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                manual ? CaptureRequest.CONTROL_AE_MODE_OFF : CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        builder.set(CaptureRequest.CONTROL_AWB_MODE,
                manual ? CaptureRequest.CONTROL_AWB_MODE_OFF : CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, manual || !autoFocus ? CaptureRequest.CONTROL_AF_MODE_OFF
                : templateType == CameraDevice.TEMPLATE_RECORD ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        builder.set(CaptureRequest.SCALER_CROP_REGION,
                characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, StandInCaptureSession.FRAME_DURATION_NS);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, 100);
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, StandInCaptureSession.FRAME_DURATION_NS);
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
        builder.set(CaptureRequest.JPEG_ORIENTATION, 0);
        return builder;
    }

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) {
        checkIfCameraClosedOrInError();
        CameraCaptureSession session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        // A new session replaces the one before it, which closes.
        if (currentSession != null) {
            currentSession.close();
        }
        currentSession = Shadow.extract(session);
        currentSession.configure(handler, characteristics());
        handler.post(() -> callback.onConfigured(session));
    }

    @Implementation
    @Override
    protected void close() {
        // Closing the device closes its session first, then reports the device closed.
        if (currentSession != null) {
            currentSession.close();
        }
        super.close();
    }

    private CameraCharacteristics characteristics() {
        return ReflectionHelpers.getField(device, "mCharacteristics");
    }

    @ForType(CameraDeviceImpl.class)
    interface CameraDeviceImplReflector {
        @Direct
        void __constructor__(String cameraId, CameraDevice.StateCallback callback, Executor executor,
                CameraCharacteristics characteristics, CameraManager manager, int appTargetSdkVersion,
                Context context, CameraDevice.CameraDeviceSetup cameraDeviceSetup);
    }
}
