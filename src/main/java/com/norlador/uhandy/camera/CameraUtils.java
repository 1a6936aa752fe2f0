/*
 * Gathers static camera2 helpers that turn device data into choices: which output sizes a capture
 * mode offers and which one to take, whether width and height swap between the sensor and the
 * screen, how wide the field is at a given distance, and how far a JPEG must be turned. Apart from
 * the two fixed rotation tables, which only getJpegOrientation reads, it holds no state.
 */
package com.norlador.uhandy.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;

public class CameraUtils {
    /**
     * Maps a Surface rotation constant to degrees for the rear-camera branch of
     * getJpegOrientation.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * The front-camera counterpart of ORIENTATIONS; each entry is the rear value plus 180, modulo
     * 360.
     */
    public static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    static {
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * For PHOTO, returns the regular JPEG sizes followed by the high-resolution ones, which may be
     * absent and then count as none. For VIDEO, returns the MediaRecorder sizes. It throws
     * CameraAccessException when the map is null or the regular list is empty. The result is not
     * sorted.
     */
    public static Size[] listResolutions(StreamConfigurationMap map,
                                   CameraController.CaptureMode mode)
            throws CameraAccessException {
        if(map == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR,
                    "cannot get StreamConfigurationMap");
        }

        Size[] sizes;
        if(mode == CameraController.CaptureMode.PHOTO) {
            Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
            if (outputSizes == null || outputSizes.length == 0) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR,
                        "cannot get output size for " + mode.name());
            }

            Size[] highResolutionOutputSizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
            if(highResolutionOutputSizes == null)
                highResolutionOutputSizes = new Size[0];
            sizes = new Size[outputSizes.length + highResolutionOutputSizes.length];

            System.arraycopy(outputSizes, 0, sizes, 0, outputSizes.length);
            System.arraycopy(highResolutionOutputSizes, 0, sizes, outputSizes.length,
                    highResolutionOutputSizes.length);
        } else {
            sizes = map.getOutputSizes(MediaRecorder.class);
            if (sizes == null || sizes.length == 0) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR,
                        "cannot get output size for " + mode.name());
            }
        }

        return sizes;
    }


    /**
     * Picks the largest width times height; on a tie the first size wins, and an empty array gives
     * null. For example, 1920x1080 (2,073,600) beats 1600x1200 (1,920,000).
     */
    public static Size chooseMaxResolution(Size[] sizes) {
        Size maxSize = null;
        int maxResolution = 0;

        for(Size size : sizes) {
            int res = size.getWidth() * size.getHeight();
            if(res > maxResolution) {
                maxResolution = res;
                maxSize = size;
            }
        }

        return maxSize;
    }

    /**
     * Sorts the caller's array in place, closest aspect ratio first, and returns the first entry,
     * so the array must not be empty. For a ratio of 4/3, 1600x1200 (difference 0) comes before
     * 1920x1080 (ratio 1.778, difference 0.444).
     */
    public static Size chooseSizeWithAspectRatio(Size[] sizes, final float ratio) {
        Arrays.sort(sizes, (size1, size2) -> {
            float ratio1 = (float)size1.getWidth() / size1.getHeight();
            float ratio2 = (float)size2.getWidth() / size2.getHeight();

            float mod1 = Math.abs(ratio1 - ratio);
            float mod2 = Math.abs(ratio2 - ratio);
            // Ratio differences within 0.001 count as equal, and the larger area then comes first.
            if(Math.abs(mod1 - mod2) < 0.001F) {
                int area1 = size1.getWidth() * size1.getHeight();
                int area2 = size2.getWidth() * size2.getHeight();
                return Integer.compare(area2, area1);
            } else {
                if(mod1 > mod2)
                    return 1;
                else
                    return -1;
            }
        });

        return sizes[0];
    }

    /**
     * True when the sensor is turned a quarter turn against the display, e.g. display ROTATION_0
     * with sensor 90 gives true, and ROTATION_90 with sensor 90 gives false. Throws
     * CameraException for any rotation value other than the four Surface constants.
     */
    public static boolean getSwapDimensions(Context context, int sensorOrientation)
            throws CameraException {
        boolean swappedDimensions = false;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                throw new CameraException("[CameraUtils] getSwapDimensions# Display rotation is invalid: " + displayRotation);
        }
        return swappedDimensions;
    }

    /**
     * The length of the field seen at distance y: by similar triangles, the sensor length times y
     * over the focal length (all in one unit). For example, a 4.8 mm sensor behind a 4 mm lens sees
     * 120 mm at 100 mm.
     */
    public static float getFieldOfView(float focalLength, float y, float sensorLength) {

        return y * sensorLength / focalLength;
    }

    /**
     * displayOrientation is a Surface rotation constant, not degrees; a key missing from the
     * tables reads as 0. Rear: ROTATION_0 with sensor 90 gives (90+90+270)%360 = 90. Front:
     * ROTATION_0 with sensor 270 gives (270+270+90)%360 = 270.
     */
    public static int getJpegOrientation(int displayOrientation, int sensorOrientation, CameraController.Facing facing) {
        int result = 0;
        if(facing == CameraController.Facing.FRONT) {
            result = (INVERSE_ORIENTATIONS.get(displayOrientation) + sensorOrientation + 90) % 360;
        } else {
            result = (ORIENTATIONS.get(displayOrientation) + sensorOrientation + 270) % 360;
        }

        return result;
    }


}
