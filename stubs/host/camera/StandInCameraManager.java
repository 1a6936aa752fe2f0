/*
 * Stand-in for the camera device's list in CameraManager (a Robolectric shadow named in
 * robolectric.properties): the phone's rear and front camera with the characteristics a camera
 * service reports for them. Robolectric's own shadow keeps the list, opens devices and is reset
 * after each test; this one fills the list on the first query of a run.
 */
package host.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(CameraManager.class)
public class StandInCameraManager extends ShadowCameraManager {

    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        addCamerasOnce();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        addCamerasOnce();
        return super.getCameraCharacteristics(cameraId);
    }

    private void addCamerasOnce() {
        Map<String, CameraCharacteristics> cameras = ReflectionHelpers.getStaticField(
                ShadowCameraManager.class, "cameraIdToCharacteristics");
        if (cameras.isEmpty()) {
            // Rear: 2 MP sensor of 2.8 um pixels (4.48 x 3.36 mm) behind a 3.5 mm lens, about
            // 27 mm full-frame equivalent; focuses down to 10 cm (10 diopters); has a torch and 4x
            // digital zoom.
            addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, new Size(1600, 1200),
                    new SizeF(4.48f, 3.36f), 3.5f, 10f, true, 4f,
                    new Size[]{new Size(1600, 1200), new Size(1280, 960), new Size(640, 480)},
                    new Size[]{new Size(1600, 1200), new Size(1280, 720), new Size(640, 480)}));
            // Front: fixed-focus 1.2 MP sensor of 2.5 um pixels behind a 2.2 mm lens, no flash, no
            // digital zoom.
            addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, new Size(1280, 960),
                    new SizeF(3.2f, 2.4f), 2.2f, 0f, false, 1f,
                    new Size[]{new Size(1280, 960), new Size(640, 480)},
                    new Size[]{new Size(1280, 960), new Size(1280, 720), new Size(640, 480)}));
        }
    }

    private static CameraCharacteristics camera(int facing, int orientation, Size pixels,
            SizeF physicalSize, float focalLength, float minimumFocusDistance, boolean flash,
            float maxZoom, Size[] jpegSizes, Size[] streamSizes) {
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : jpegSizes) {
            // JPEG streams, in the camera service's own format number
            streams.addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, size);
        }
        for (Size size : streamSizes) {
            // preview (SurfaceTexture) and recorder (MediaRecorder) streams
            streams.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, pixels);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, pixels.getWidth(), pixels.getHeight()));
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, physicalSize);
        c.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minimumFocusDistance);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, minimumFocusDistance > 0
                ? new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR}
                : new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, minimumFocusDistance > 0 ? 1 : 0);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return characteristics;
    }
}
