/*
 * Stand-in for the phone's camcorder profiles (a Robolectric shadow of CamcorderProfile named in
 * robolectric.properties): CamcorderProfile.get(quality) describes recording with the first
 * back-facing camera, as on a phone: QUALITY_LOW at its smallest and the other qualities at its
 * largest recorder size, H.264 video at 30 fps with AAC sound in an MP4 file.
 */
package host.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

@Implements(CamcorderProfile.class)
public class StandInCamcorderProfile extends ShadowCamcorderProfile {

    @Implementation
    protected static CamcorderProfile get(int quality) throws CameraAccessException {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(MediaRecorder.class);
                Size size = sizes[0];
                for (Size s : sizes) {
                    long area = (long) s.getWidth() * s.getHeight();
                    long chosen = (long) size.getWidth() * size.getHeight();
                    if (quality == CamcorderProfile.QUALITY_LOW ? area < chosen : area > chosen) {
                        size = s;
                    }
                }
                // about 8 bits a pixel each second at 30 fps: 15 Mbit/s at 1600x1200
                return createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, size.getWidth() * size.getHeight() * 8, 30,
                        size.getWidth(), size.getHeight(), MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1);
            }
        }
        return null;
    }
}
