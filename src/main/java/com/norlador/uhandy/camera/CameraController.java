/*
 * Drives one Camera2 device from camera discovery to saved photos and recorded video. A caller
 * opens a device, then starts a preview session whose second output is either a JPEG ImageReader
 * (photo) or a MediaRecorder input surface (video). Still requests are queued and fired from the
 * preview's own capture results once AE and AWB settle, and each JPEG is paired with its task and
 * written on a saver pool. Zoom, focus, exposure and torch are changed by rebuilding the repeating
 * preview request on the camera handler thread. Session and device callbacks run on that handler,
 * and every caller callback except onPreviewSizeConfirmed is posted to the main looper. mLock
 * serializes the transitions: a method that starts one takes the permit and a callback hands it
 * back, so the next call blocks until the previous transition has finished.
 */
package com.norlador.uhandy.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.norlador.uhandy.models.Camera;
import com.norlador.uhandy.models.CameraChoices;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class CameraController {

    /**
     * Message codes for mUiHandler; obj carries the CaptureTask for capture messages, a Float
     * ratio for focus updates and a String for errors.
     */
    private static final int MSG_CAMERA_ERROR = 0;
    private static final int MSG_CAMERA_OPENED = 1;
    private static final int MSG_PREVIEW_STARTED = 2;
    private static final int MSG_FOCUS_UPDATED = 3;
    private static final int MSG_CAPTURE_STARTED = 4;
    private static final int MSG_CAPTURE_COMPLETED = 5;

    private CameraManager mCameraManager;
    /**
     * Read in onOpened for the opened device; nearly every query below reads it, so they need
     * open() to have completed first.
     */
    private CameraCharacteristics mCameraCharacteristics;
    private CameraDevice mCameraDevice;
    /**
     * Set in onConfigured and cleared in the session's onClosed; null means no preview or
     * recording session exists.
     */
    private CameraCaptureSession mCaptureSession;
    private CameraStateCallback mCameraStateCallback;
    private PreviewStateCallback mPreviewStateCallback;

    private Context mContext;
    private SurfaceTexture mPreviewSurfaceTexture;
    /**
     * The session's second output: the ImageReader surface in photo mode, or the recorder's
     * persistent input surface in video mode.
     */
    private Surface mCaptureSurface;
    private Surface mPreviewSurface;
    /**
     * Largest resolution for the capture mode; it sizes both the JPEG reader and the recorded
     * video.
     */
    private Size mCaptureSize;
    private Size mPreviewSize;
    /**
     * Last request submitted as repeating; the preview callback compares results against it.
     */
    private CaptureRequest mPreviewRequest;
    /**
     * The builder that every later setting change edits; recordVideo replaces it with the record
     * builder, and a session restart replaces it with a fresh preview builder.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private ImageReader mImageReader;
    private FocusChangeListener mFocusChangeListener;
    /**
     * Crop region at zoom factor 1, taken when the preview starts; zoom() always scales from it
     * rather than from the current crop.
     */
    private Rect mDefaultCropRegion;
    /**
     * Closest focus distance in diopters as the lens reports it; when null or zero, focus ratios
     * are neither sent nor applied.
     */
    private Float mMinimumFocusDistance;
    /**
     * Saver pool with MAX_IMAGES threads, created for each photo session and shut down in that
     * session's onClosed.
     */
    private ExecutorService mImageThread;
    /**
     * Handler given to startPreview; session, request and ImageReader callbacks and every
     * updatePreview run on its thread. It is null until startPreview and again after close(),
     * which turns updatePreview into a no-op.
     */
    private Handler mCameraHandler;

    /**
     * One permit spans each asynchronous transition, and a state callback releases it rather than
     * the method that took it. open() holds it until onOpened or onClosed. startPreview() holds it
     * until the first preview frame completes or configuration fails. stopPreview() holds it until
     * the session's onClosed, close() until the device's onClosed. A method that fails before it
     * hands the permit on releases it itself, and a callback releases only a permit handed to it
     * (isWaitingCameraClosed, isWaitingSessionClosed, isWaitingPreviewStarted): a device or
     * session that closes on its own, by a disconnect or an error, returns none. Never acquire it
     * on the Handler's own thread: the releasing callback would then be unable to run, and the
     * thread would block forever.
     */
    Semaphore mLock = new Semaphore(1);
    /**
     * Each is set just before the call whose close callback must return the permit and is cleared
     * by that callback, so a close the controller didn't start leaves the permit alone.
     */
    private boolean isWaitingCameraClosed;
    private boolean isWaitingSessionClosed;

    /**
     * Caps the JPEG reader's buffer count, the saver pool's thread count and the number of images
     * being saved at once.
     */
    private static final int MAX_IMAGES = 4;

    /**
     * Recreated by prepareMediaRecorder for each video session and released in that session's
     * onClosed.
     */
    private MediaRecorder mRecorder;
    /**
     * Output file chosen when the recorder is prepared, before any recording starts.
     */
    private String mMediaRecorderOutputPath;
    /**
     * Task of the recording in progress, reported complete by stopRecordingVideo.
     */
    private CaptureTask mRecordTask;

    /**
     * whether the user asked to keep auto exposure locked
     */
    private boolean userRequireExposureLock;

    /**
     * Bound to the main looper, so caller callbacks and toasts run on the UI thread whichever
     * thread posts; a null task or callback is skipped.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_CAPTURE_COMPLETED:
                    Log.d("Robin", "MSG_CAPTURE_COMPLETED");
                    CaptureTask task = (CaptureTask) msg.obj;
                    if (task != null && task.callback != null) {
                        task.callback.onCompleted(task);
                    }
                    break;
                case MSG_CAPTURE_STARTED:
                    CaptureTask startTask = (CaptureTask) msg.obj;
                    if (startTask != null && startTask.callback != null) {
                        startTask.callback.onStarted();
                    }
                    break;
                case MSG_FOCUS_UPDATED:
                    if (mFocusChangeListener != null) {
                        mFocusChangeListener.onFocusChanged((Float) msg.obj);
                    }
                    break;
                case MSG_PREVIEW_STARTED:
                    Log.d("Robin", "MSG_PREVIEW_STARTED" + mPreviewStateCallback);
                    if (mPreviewStateCallback != null) {
                        mPreviewStateCallback.onPreviewStarted();
                    }
                    break;
                case MSG_CAMERA_OPENED:
                    if (mCameraStateCallback != null) {
                        mCameraStateCallback.onCameraOpened();
                    }
                    break;
                case MSG_CAMERA_ERROR:
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    public enum CaptureMode {
        PHOTO, VIDEO
    }

    public enum Facing {
        REAR, FRONT
    }

    /**
     * Called on the main thread after the device has opened and open()'s permit is back.
     */
    interface CameraStateCallback {
        void onCameraOpened();
    }

    /**
     * onPreviewSizeConfirmed runs synchronously on the thread calling startPreview, before any
     * session exists; onPreviewStarted runs on the main thread after the first preview frame.
     */
    interface PreviewStateCallback {
        void onPreviewStarted();

        void onPreviewSizeConfirmed(Size previewSize);
    }

    /**
     * Receives focus as a ratio, 0 at infinity and 1 at the closest focus distance.
     */
    interface FocusChangeListener {
        void onFocusChanged(float focus);
    }

    /**
     * Throws at once when the camera service is unavailable, so every other method can rely on
     * mCameraManager being set.
     */
    public CameraController(Context context) throws CameraAccessException {
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Cannot obtain CameraManager");
        }
    }

    /**
     * Retrieves a list of camera IDs for front-facing and rear-facing cameras
     */
    public CameraChoices getCameraIds() throws CameraAccessException {
        String[] cameraIds = mCameraManager.getCameraIdList();
        if (cameraIds == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Failed to get camera id list");
        }

        CameraChoices choices = new CameraChoices();
        // A camera whose characteristics can't be read is skipped by the catch, and one facing
        // neither front nor back joins neither list.
        for (String cameraId : cameraIds) {
            try {
                CameraCharacteristics characteristics = mCameraManager
                        .getCameraCharacteristics(cameraId);
                Camera camera = new Camera(
                        cameraId,
                        characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE),
                        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS),
                        characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
                    choices.frontChoices.add(camera);
                } else if (lensFacing == CameraMetadata.LENS_FACING_BACK) {
                    choices.rearChoices.add(camera);
                }
            } catch (CameraAccessException e) {
                // do nothing, skip this cameraId
            }
        }
        return choices;
    }


    /**
     * Selects an optimal camera from the provided list.
     * @return the index of the selected camera in the list, -1 if the list is empty, or 0 if no suitable camera found.
     */
    public int chooseOptimalCamera(ArrayList<Camera> cameras) {
        if (cameras.size() < 1) {
            return -1;
        }

        // Scans in list order and returns the first camera that passes every check, so earlier
        // entries win.
        for (int i = 0; i < cameras.size(); i++) {
            Camera camera = cameras.get(i);
            try {
                CameraCharacteristics cameraCharacteristics = mCameraManager
                        .getCameraCharacteristics(camera.id);
                StreamConfigurationMap configurationMap = cameraCharacteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Cameras missing a configuration map, a sensor size, a resolution or any focal
                // length are skipped.
                if (configurationMap == null || camera.sensorSize == null
                        || camera.resolution == null || camera.focalLength == null
                        || camera.focalLength.length == 0) {
                    continue;
                }

                // if the camera does not support the required hardware, skip it
                int capabilities[] = cameraCharacteristics.get(CameraCharacteristics
                        .REQUEST_AVAILABLE_CAPABILITIES);
                // What remains are physical cameras that support the standard capture templates.
                if (!Utils.contains(capabilities, CameraCharacteristics
                        .REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                    || Utils.contains(capabilities, CameraMetadata
                        .REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                    continue;
                }

                Size[] outputSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
                if (outputSizes == null || outputSizes.length == 0) {
                    continue;
                }

                Integer colorFilterArrangement = cameraCharacteristics
                        .get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                // Monochrome and near-infrared sensors are skipped; a camera that reports no
                // arrangement counts as colour.
                if (colorFilterArrangement != null && (colorFilterArrangement == CameraCharacteristics
                        .SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                        || colorFilterArrangement == CameraCharacteristics
                        .SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR)) {
                    continue;
                }

                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // equivalent focal length
                if (facing == CameraMetadata.LENS_FACING_BACK) {
                    // 43.27 is the diagonal of a 36x24 frame, so this gives the full-frame
                    // equivalent of the first focal length. Example: focal length 4.0 on a 6.4x4.8
                    // sensor, diagonal 8.0, gives 4.0 * 43.27 / 8.0 = 21.6, accepted; focal length
                    // 2.0 on the same sensor gives 10.8, skipped.
                    double equiFocalLength = camera.focalLength[0] *
                        (43.27 / (Math.sqrt(Math.pow(camera.sensorSize.getWidth(), 2) +
                        Math.pow(camera.sensorSize.getHeight(), 2))));
                    if (equiFocalLength >= 20 && equiFocalLength < 35) {
                        return i;
                    }
                } else {
                    // A passing camera that doesn't face back is taken without the focal-length
                    // test.
                    return i;
                }
            } catch (CameraAccessException e) {
                // skip this camera
            }
        }
        // When no camera passes, index 0 is returned, so the caller still gets the first camera.
        return 0;
    }

    /**
     * Returns before the device is open; the permit stays held until onOpened, so the next call
     * that takes mLock waits for the open to finish. Device callbacks run on handler, which per
     * mLock must not be the calling thread.
     */
    public void open(String cameraId, CameraStateCallback callback, Handler handler) throws CameraAccessException {
        try {
            mLock.acquire();
        } catch (InterruptedException e) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e);
        }
        mCameraStateCallback = callback;
        // Lets onClosed return the permit if the device closes without ever opening.
        isWaitingCameraClosed = true;
        try {
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    mCameraDevice = camera;
                    try {
                        // A failure here is only logged; the open still completes and
                        // MSG_CAMERA_OPENED is still sent.
                        mCameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                        mMinimumFocusDistance = mCameraCharacteristics
                            .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    } catch (CameraAccessException e) {
                        Log.d("uHandy", "[CameraController]open# failed to get camera characteristics");
                    }
                    // Clearing the flag before the release keeps a later onClosed from releasing a
                    // second permit.
                    isWaitingCameraClosed = false;
                    mLock.release();

                    // Posted after the release, so onCameraOpened can call startPreview straight
                    // away.
                    mUiHandler.obtainMessage(MSG_CAMERA_OPENED).sendToTarget();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Neither handler releases the lock; open()'s permit comes back through onClosed,
                    // which follows close(), if the device never opened.
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    Log.d("Robin", "[CameraController] camera error. " + error);
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onClosed(@NonNull CameraDevice camera) {
                    if (isWaitingCameraClosed) {
                        isWaitingCameraClosed = false;
                        mLock.release();
                    }
                    Log.d("Robin", "[CameraController] camera closed. " + Thread.currentThread().getId());
                    super.onClosed(camera);
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            // No callback follows a failed call, so the permit is returned here.
            mLock.release();
            throw e;
        }
    }

    /**
     * Does nothing when no device is open. Otherwise the permit is taken here and returned by the
     * device's onClosed, so a following open() waits until the device has fully closed.
     */
    public void close() throws CameraAccessException {
        Log.d("Morgan", "close()");
        try {
            if (mCameraDevice != null) {
                mLock.acquire();
                isWaitingCameraClosed = true;
                // Cleared first so updatePreview calls made from now on are dropped rather than
                // posted to a closing device.
                mCameraHandler = null;
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e.getMessage());
        }
    }

    /**
     * The permit is held from here until the first preview frame (see isWaitingPreviewStarted) or
     * onConfigureFailed, or until this call fails. If no device is open, the call returns without
     * doing anything.
     */
    public void startPreview(SurfaceTexture preview, CaptureMode mode, PreviewStateCallback callback, Handler handler) throws CameraAccessException {
        try {
            mLock.acquire();
        } catch (InterruptedException e) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e);
        }
        if (mCameraDevice == null)
        {
            mLock.release();
            return;
        }
        try {
            mPreviewSurfaceTexture = preview;
            mPreviewStateCallback = callback;
            // Becomes mCameraHandler for everything the session does, so per mLock it must not be
            // the thread calling startPreview.
            mCameraHandler = handler;
            StreamConfigurationMap configurationMap = mCameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Example: a 4000x3000 capture size gives captureAspect 4000 / 3000 = 1.333, the ratio
            // the preview size is matched against.
            mCaptureSize = CameraUtils.chooseMaxResolution(CameraUtils.listResolutions(configurationMap, mode));
            float captureAspect = (float) mCaptureSize.getWidth() / mCaptureSize.getHeight();
            Size outputSizes[] = configurationMap.getOutputSizes(SurfaceTexture.class);
            if (outputSizes == null || outputSizes.length == 0) {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "cannot get preview size");
            }

            mPreviewSize = CameraUtils.chooseSizeWithAspectRatio(outputSizes, captureAspect);
            // Unlike the other callbacks this one is called directly on this thread, before any
            // buffer size is set, and not through mUiHandler.
            mPreviewStateCallback.onPreviewSizeConfirmed(mPreviewSize);
            // The texture's buffer size is set before the Surface wrapping it is created and given
            // to the session, so the preview streams at the chosen size.
            mPreviewSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // Releases the Surface left by an earlier preview before the texture is wrapped again.
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
            }
            mPreviewSurface = new Surface(mPreviewSurfaceTexture);
            if (mode == CaptureMode.PHOTO) {
                // The reader holds at most MAX_IMAGES JPEGs; onImageAvailable waits for a save
                // slot before acquiring so it never needs more.
                mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(),
                    mCaptureSize.getHeight(), ImageFormat.JPEG, MAX_IMAGES);
                mImageThread = Executors.newFixedThreadPool(MAX_IMAGES);
                mImageReader.setOnImageAvailableListener(mImageAvailableListener, mCameraHandler);
                mCaptureSurface = mImageReader.getSurface();
            } else {
                // In video mode prepareMediaRecorder sets mCaptureSurface to the recorder's input
                // surface.
                prepareMediaRecorder();
            }

            final CaptureRequest.Builder previewBuilder =
                mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(mPreviewSurface);
            // Falls back to the full active array when the template leaves the crop unset, so zoom
            // always has a baseline.
            mDefaultCropRegion = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION) != null ? previewBuilder.get(CaptureRequest.SCALER_CROP_REGION) : mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, mDefaultCropRegion);
            Log.d("Robin","set AF");
            // Continuous-picture AF is also the mode isAutoFocusAreaSettable requires.
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            Log.d("Morgan", "createCaptureSessionAndStartPreview");
            // From here the session callbacks own the permit that startPreview took.
            createCaptureSessionAndStartPreview(previewBuilder);
        } catch (CameraAccessException | RuntimeException e) {
            // No preview starts to release the permit, so it is returned here.
            mLock.release();
            throw e;
        }
    }

    /**
     * Creates a session whose outputs are the preview and capture surfaces, both of which must
     * already be set; its callbacks run on mCameraHandler. The caller holds mLock, which
     * onConfigured hands to the first preview frame and onConfigureFailed releases.
     */
    private void createCaptureSessionAndStartPreview(CaptureRequest.Builder previewBuilder) throws CameraAccessException {
        mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mCaptureSurface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                Log.d("Robin", "[CameraController] session created. " + Thread.currentThread().getId());
                mCaptureSession = session;
                try {
                    // Set before the repeating request is submitted, so the first completed frame
                    // always sees it.
                    isWaitingPreviewStarted = true;
                    // Only a configured session makes this builder the one updatePreview edits.
                    mPreviewBuilder = previewBuilder;
                    mPreviewRequest = mPreviewBuilder.build();
                    mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCaptureCallback, mCameraHandler);
                } catch (CameraAccessException e) {
                    Log.d("Robin", "start preview failed: " + e);
                    // No frame will come to release the permit or report the start.
                    isWaitingPreviewStarted = false;
                    mLock.release();
                    mUiHandler.obtainMessage(MSG_CAMERA_ERROR, "Failed to start preview: " + e.getMessage()).sendToTarget();
                }
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                Log.d("Morgan", "onConfigureFailed:" + session);
                // The device is closed too; since onOpened already cleared isWaitingCameraClosed,
                // the device's onClosed releases no second permit.
                mLock.release();
                mCameraDevice.close();
                mCameraDevice = null;
                mUiHandler.obtainMessage(MSG_CAMERA_ERROR, "Create Capture Session on Configure Failed").sendToTarget();
            }

            @Override
            public void onClosed(@NonNull CameraCaptureSession session) {
                Log.d("Robin", "[CameraController] session closed. " + Thread.currentThread().getId());
                // Nulled first so updatePreview drops changes once the session is gone.
                mCaptureSession = null;
                if (mImageReader != null) {
                    try {
                        // wait at most once for pending captures
                        boolean isFirstPrint = true;
                        // mCapturingQueue is emptied only by onImageAvailable, which runs on this
                        // same handler thread and can't run during the sleep, so waiting longer
                        // would not help. The saving loop can end because saver pool threads empty
                        // mSavingQueue.
                        while (mCapturingQueue.size() > 0 && isFirstPrint) {
                            isFirstPrint = false;
                            Log.d("Robin", "wait capturing: " + mCapturingQueue.size());
                            Thread.sleep(1000);
                        }
                        while(mSavingQueue.size() > 0)
                        {
                            Log.d("Robin", "wait saving: " + mSavingQueue.size());
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                    }
                    // Closed only after the saving queue is empty, so no image from this reader is
                    // still being saved.
                    mImageReader.close();
                    mImageReader = null;
                    // shutdown lets already submitted saves finish but accepts no new ones.
                    mImageThread.shutdown();
                    mImageThread = null;
                } else if (mRecorder != null) {
                    releaseMediaRecorder();
                }
                // Returns the permit taken by stopPreview() or by stopRecordingVideo(), if either
                // closed the session.
                if (isWaitingSessionClosed) {
                    isWaitingSessionClosed = false;
                    mLock.release();
                }
                super.onClosed(session);
            }
        }, mCameraHandler);
    }

    /**
     * Carries the user's current settings from mPreviewBuilder into a builder made from another
     * template, so zoom, focus, exposure and torch survive a switch between preview and record
     * requests. Needs mPreviewBuilder set by an earlier configured session. Focus distance is
     * copied only under manual focus, and AE regions only while AE is unlocked.
     */
    private void copyPreviousPreviewConfig(CaptureRequest.Builder newBuilder) {
        copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.SCALER_CROP_REGION);
        copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.CONTROL_AF_MODE);
        if (isAutoFocusModeOff()) {
            copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.LENS_FOCUS_DISTANCE);
        }
        copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.CONTROL_AE_LOCK);
        if (!mPreviewBuilder.get(CaptureRequest.CONTROL_AE_LOCK)) {
            copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.CONTROL_AE_REGIONS);
        }
        copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        copyRequestBuilder(mPreviewBuilder, newBuilder, CaptureRequest.FLASH_MODE);
    }

    /**
     * Does nothing without a session. The permit is taken here and returned by the session's
     * onClosed, which also waits for pending saves and frees the reader or recorder, so the next
     * call on mLock blocks until that cleanup ends. If interrupted while waiting for the permit,
     * it returns without stopping anything.
     */
    public void stopPreview() throws CameraAccessException {
        if (mCaptureSession != null) {
            try {
                mLock.acquire();
                isWaitingSessionClosed = true;
                Log.d("Robin", "[CameraController] stopPreview");
                try {
                    // Drops captures still queued in the session before it closes.
                    mCaptureSession.abortCaptures();
                } finally {
                    // The session closes even when aborting fails, so onClosed returns the permit.
                    mCaptureSession.close();
                }
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Set in onConfigured and cleared by the first completed frame after it; while true, that
     * frame owns startPreview's permit.
     */
    boolean isWaitingPreviewStarted = false;

    /**
     * Callback for every repeating preview and record request. On each frame it reports the
     * preview start once, keeps AE locked while the user asks for it, forwards the focus ratio,
     * and fires queued still captures once AE and AWB lock.
     */
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // Counts frames seen while stills wait without a lock; reset only when a capture fires.
        int requireLockTimeout;
        // True while a lock update has been posted but no result yet shows AE locked; stops a new
        // update being posted on every frame.
        boolean hasLockRequested;

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            if (isWaitingPreviewStarted) {
                Log.d("Robin", "[CameraController] preview started. " + Thread.currentThread().getId());
                isWaitingPreviewStarted = false;
                mLock.release();
                Message msg = mUiHandler.obtainMessage(MSG_PREVIEW_STARTED);
                msg.obj = mPreviewSize;
                msg.sendToTarget();
            }
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

            boolean aeLocked = result.get(CaptureResult.CONTROL_AE_LOCK);
            // A locked result means the posted lock took effect, so a later request may post
            // again.
            if (aeLocked) {
                hasLockRequested = false;
            }
            // Comparing with mPreviewRequest limits this to frames of the latest repeating
            // request, so results of a request that updatePreview has already replaced post no
            // further lock.
            if (userRequireExposureLock && request.equals(mPreviewRequest)) {
                // lock AE once it converges while the user requires exposure lock
                if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED && !hasLockRequested) {
                    hasLockRequested = true;
                    updatePreview(CaptureRequest.CONTROL_AE_LOCK, true);
                }
            }

            if (mFocusChangeListener != null) {
                Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                if (focusDistance != null && mMinimumFocusDistance != null && mMinimumFocusDistance > 0) {
                    Message msg = mUiHandler.obtainMessage(MSG_FOCUS_UPDATED);
                    // Both values are in diopters, so the ratio runs from 0 at infinity to 1 at
                    // the closest focus. Example: closest focus 10 diopters, current 2 diopters,
                    // gives 0.2.
                    msg.obj = focusDistance / mMinimumFocusDistance;
                    msg.sendToTarget();
                }
            }

            if (mWaitingQueue.size() > 0) {
                Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
                // Capture proceeds when AE and AWB both report LOCKED, or after more than 10
                // waiting frames without that. The timeout keeps a device that never reaches
                // LOCKED from stalling the queue.
                if (requireLockTimeout > 10
                    || (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED
                        && awbState == CaptureResult.CONTROL_AWB_STATE_LOCKED)) {
                    requireLockTimeout = 0;
                    // Passes this frame's result, so the stills reuse the exposure and focus the
                    // preview has just settled on.
                    captureStillPicture(result);
                } else if (!hasLockRequested) {
                    // lock ae/awb if not; the frame still counts toward the timeout, since a
                    // locked AE result clears hasLockRequested again
                    hasLockRequested = true;
                    requireLockTimeout++;
                    updatePreview(CaptureRequest.CONTROL_AE_LOCK, true);
                    updatePreview(CaptureRequest.CONTROL_AWB_LOCK, true);
                } else {
                    requireLockTimeout++;
                }
            }
        }

        // Turns AF and AE off and copies focus distance, exposure time, frame duration,
        // sensitivity and compensation from the given preview result, so every still in the batch
        // uses the preview's settled exposure. One capture is issued per waiting task, all with
        // the same settings, and each task moves to mCapturingQueue in issue order, the order
        // onImageAvailable pairs images with tasks.
        private void captureStillPicture(CaptureResult result) {
            try {

                CaptureRequest.Builder stillBuilder;
                boolean copyPreviewColor;
                if ("Xiaomi".equals(Build.MANUFACTURER)) {
                    // manual template; white balance and color correction are copied from the preview result below
                    stillBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL);
                    copyPreviewColor = true;
                } else {
                    stillBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    copyPreviewColor = false;
                }

                // Only the capture surface is targeted, so these frames don't reach the preview.
                stillBuilder.addTarget(mCaptureSurface);
                copyRequestBuilder(mPreviewBuilder, stillBuilder, CaptureRequest.SCALER_CROP_REGION);
                stillBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                stillBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                    result.get(CaptureResult.LENS_FOCUS_DISTANCE));

                stillBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                stillBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                    result.get(CaptureResult.SENSOR_EXPOSURE_TIME));
                stillBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION,
                    result.get(CaptureResult.SENSOR_FRAME_DURATION));
                stillBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,
                    result.get(CaptureResult.SENSOR_SENSITIVITY));

                stillBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));

                if (copyPreviewColor) {
                    stillBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_OFF);
                    stillBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                        CameraMetadata.COLOR_CORRECTION_MODE_HIGH_QUALITY);
                    stillBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, result.get(CaptureResult.COLOR_CORRECTION_GAINS));
                    stillBuilder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM));
                    stillBuilder.set(CaptureRequest.TONEMAP_CURVE, result.get(CaptureResult.TONEMAP_CURVE));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stillBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
                }

                // orientation
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                // Display rotation, sensor orientation and facing feed
                // CameraUtils.getJpegOrientation, which gives the orientation stored in the JPEG.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                stillBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    CameraUtils.getJpegOrientation(rotation, getSensorOrientation(),
                        getCameraFacing()));

                // Drains every task queued so far; tasks added later wait for a following preview
                // frame.
                while (mWaitingQueue.size() > 0) {
                    final CaptureTask task = mWaitingQueue.remove(0);
                    // The task records the raw sensor orientation, not the value computed for
                    // JPEG_ORIENTATION above.
                    task.jpegOrientation = getSensorOrientation();
                    mCapturingQueue.add(task);
                    mCaptureSession.capture(stillBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            Log.d("Robin", task + " capture completed");
                            // release the ae/awb lock once the queue is drained, unless the user locked exposure
                            if (!userRequireExposureLock && mWaitingQueue.size() == 0) {
                                updatePreview(CaptureRequest.CONTROL_AE_LOCK, false);
                                updatePreview(CaptureRequest.CONTROL_AWB_LOCK, false);
                            }
                        }
                    }, mCameraHandler);
                    // Sent as each capture is issued, before its image exists.
                    Message msg = mUiHandler.obtainMessage(MSG_CAPTURE_STARTED);
                    msg.obj = task;
                    msg.sendToTarget();
                }
            } catch (CameraAccessException e) {
                Log.e("uHandy", "[CameraController] captureStillPicture# Failed to capture image: " + e.getMessage());
                mUiHandler.obtainMessage(MSG_CAMERA_ERROR, "Failed to capture image: " + e.getMessage()).sendToTarget();
            }
        }
    };

    /**
     * Only queues the task; a later preview result fires the capture, so this needs a running
     * photo preview and returns before anything is shot. The list is synchronized, so the caller's
     * thread may add while the handler thread drains it.
     */
    public void takePicture(CaptureTask task) {
        mWaitingQueue.add(task);
    }

    /**
     * mWaitingQueue holds tasks not yet captured, mCapturingQueue holds captured tasks awaiting
     * their image, and mSavingQueue holds images being written. mWaitingQueue and mSavingQueue are
     * shared between the caller, the camera handler thread and the saver pool, so they are
     * synchronized; mCapturingQueue stays on the camera handler thread.
     */
    private List<CaptureTask> mWaitingQueue = Collections.synchronizedList(new ArrayList<>());
    private ArrayList<CaptureTask> mCapturingQueue = new ArrayList<>();
    private List<CaptureTask> mSavingQueue = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs on mCameraHandler once per JPEG and pairs each image with the oldest task in
     * mCapturingQueue, relying on images arriving in the order their captures were issued.
     */
    private ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            final CaptureTask task = mCapturingQueue.remove(0);
            Log.d("Robin", task + " image available on thread");
            try {
                // Blocks the camera handler thread until a save slot frees, before the image is
                // acquired. The reader holds only MAX_IMAGES images, so acquiring more before
                // earlier ones close would fail.
                while (mSavingQueue.size() >= MAX_IMAGES) {
                    Log.d("Robin", task + " wait for saving");
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                // interrupted, but we do not have a choice... so let's proceed.
            }
            // Acquired only after a save slot is free; the task joins mSavingQueue at once, so the
            // slot count includes it.
            Image image = reader.acquireNextImage();
            mSavingQueue.add(task);
            // The save runs on the pool, and the lambda receives the written path or null.
            mImageThread.submit(new ImageSaver(mContext, image, task, (path) -> {
                // Runs on a saver pool thread once the file is written; the task then reaches the
                // UI carrying its path. A file that could not be written (no path) is an error.
                mSavingQueue.remove(task);
                Log.d("Robin", task + " save complete. Remaining: " + mSavingQueue.size());
                if (path == null) {
                    mUiHandler.obtainMessage(MSG_CAMERA_ERROR, "Failed to save image").sendToTarget();
                    return;
                }
                task.path = path;

                Message msg = mUiHandler.obtainMessage(MSG_CAPTURE_COMPLETED);
                msg.obj = task;
                msg.sendToTarget();

            }));
        }
    };

    /**
     * Switches a video session's repeating request to a record request aimed at both the recorder
     * and preview surfaces, then starts the recorder. Needs a session started in VIDEO mode, so
     * that mCaptureSurface is the recorder input and mRecorder is prepared. The permit is held
     * only for the switch and released in the finally whether or not it succeeds; with no session,
     * the call returns without recording.
     */
    public void recordVideo(CaptureTask task) throws CameraAccessException {
        mRecordTask = task;
        // The path was chosen when the recorder was prepared, so the task knows its file before
        // recording starts.
        mRecordTask.path = mMediaRecorderOutputPath;
        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        builder.addTarget(mCaptureSurface);
        builder.addTarget(mPreviewSurface);
        // Settings carry over from the preview so zoom, focus, exposure and torch don't jump when
        // recording begins.
        copyPreviousPreviewConfig(builder);
        try {
            mLock.acquire();
        } catch (InterruptedException e) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e);
        }
        if(mCaptureSession == null)
        {
            mLock.release();
            return;
        }
        try {
            // The preview request stops before the record request replaces it, and the record
            // builder becomes mPreviewBuilder so later setting changes apply while recording.
            mCaptureSession.stopRepeating();
            mPreviewBuilder = builder;
            mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), mPreviewCaptureCallback, mCameraHandler);
            mRecorder.start();
            Message msg = mUiHandler.obtainMessage(MSG_CAPTURE_STARTED);
            msg.obj = task;
            msg.sendToTarget();
        } finally {
            mLock.release();
        }
    }

    /**
     * Stops recording and opens a fresh video session, because the old session's onClosed releases
     * the recorder. Steps: stop frames, stop the recorder, close the session and wait for its
     * onClosed by taking a second permit, report the task, then prepare a new recorder and start a
     * new session. That last permit passes to the new session and comes back with its first frame.
     * It blocks on an onClosed that runs on mCameraHandler, so it must not be called on that
     * thread.
     */
    public void stopRecordingVideo() throws CameraAccessException {
        try {
            mLock.acquire();
        } catch (InterruptedException e) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e);
        }

        Log.d("Robin", "[CameraController] stopRecordingVideo");
        try {
            // If stopping fails, the permit is returned and the session stays open.
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            mLock.release();
            throw e;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) { // stopping failed, discard the output file
            File file = new File(mMediaRecorderOutputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Hands this permit to the session's onClosed, which also releases the recorder and its
        // surface when no ImageReader is set.
        isWaitingSessionClosed = true;
        mCaptureSession.close();
        try {
            // Blocks until onClosed has returned the permit, then holds it for the restart.
            mLock.acquire();
        } catch (InterruptedException e) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e);
        }
        // Completion is reported only after the session has closed and the recorder is released.
        Message msg = mUiHandler.obtainMessage(MSG_CAPTURE_COMPLETED);
        msg.obj = mRecordTask;
        msg.sendToTarget();

        Log.d("Robin", "[CameraController] stopRecordingVideo# restart preview");
        // The device may have closed meanwhile; then no preview restarts and the permit is
        // returned here.
        if (mCameraDevice == null) {
            Log.d("Robin", "lock release");
            mLock.release();
            return;
        }
        try {
            // A new recorder gives the new session a new input surface and output path for the
            // next recording.
            prepareMediaRecorder();

            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            copyPreviousPreviewConfig(builder);
            createCaptureSessionAndStartPreview(builder);
        } catch (CameraAccessException | RuntimeException e) {
            // No preview starts to release the permit, so it is returned here.
            mLock.release();
            throw e;
        }
    }

    /**
     * Builds the recorder for the next video: mic audio, surface video, the high-quality camcorder
     * profile, a new output file, the sensor orientation hint, and a persistent input surface that
     * becomes mCaptureSurface. setProfile needs both sources set first, setVideoSize after it
     * overrides the profile's size with mCaptureSize, and prepare comes last. If prepare fails,
     * the recorder is released and CameraAccessException is thrown.
     */
    private void prepareMediaRecorder() throws CameraAccessException {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        mRecorder.setProfile(profile);

        mMediaRecorderOutputPath = Utils.getOutputMediaFile(2).toString();
        mRecorder.setOutputFile(mMediaRecorderOutputPath);
        mRecorder.setOrientationHint(getSensorOrientation());

        // Serves as both the recorder's input and the session's second output, so camera frames go
        // straight to the encoder.
        mCaptureSurface = MediaCodec.createPersistentInputSurface();
        mRecorder.setInputSurface(mCaptureSurface);
        mRecorder.setVideoSize(mCaptureSize.getWidth(), mCaptureSize.getHeight());
        Log.d("Morgan", "prepareMediaRecorder setVideoSize w:" + mCaptureSize.getWidth() + " h:"+ mCaptureSize.getHeight());
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            releaseMediaRecorder();
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, e.getMessage());
        }
    }

    /**
     * Does nothing when no recorder exists. The recorder is reset before release, then the surface
     * in mCaptureSurface is released, so it must still hold the recorder input.
     */
    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;

            mCaptureSurface.release();
        }
    }

    /**
     * Returns null for a camera facing neither front nor back, such as an external one.
     */
    private Facing getCameraFacing() {
        Integer lensFacing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return Facing.FRONT;
        } else if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return Facing.REAR;
        }
        return null;
    }

    /**
     * Falls back to 90 when the camera reports no orientation.
     */
    public int getSensorOrientation() {
        Integer orientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (orientation == null) {
            orientation = 90;
        }
        return orientation;
    }

    public boolean isZoomSupported() {
        return getMaxDigitalZoom() > 1;
    }

    /**
     * 1.0 when unreported, so isZoomSupported is true only for a reported maximum above 1.
     */
    public float getMaxDigitalZoom() {
        Float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return maxZoom == null ? 1.0f : maxZoom;
    }

    /**
     * Centres a crop scaled down from mDefaultCropRegion, so it needs startPreview to have run.
     * Example: default 4000x3000 and factor 2 give 2000x1500 at left 1000 and top 750, that is
     * Rect(1000, 750, 3000, 2250). Applied later on the handler through updatePreview.
     */
    public void zoom(float zoomFactor) {
        int newWidth = (int) (mDefaultCropRegion.width() / zoomFactor);
        int newHeight = (int) (mDefaultCropRegion.height() / zoomFactor);
        int newLeft = (mDefaultCropRegion.width() - newWidth) / 2;
        int newTop = (mDefaultCropRegion.height() - newHeight) / 2;
        Rect zoomRect = new Rect(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
        updatePreview(CaptureRequest.SCALER_CROP_REGION, zoomRect);
    }

    // active area of the sensor, which may be smaller than {@link CameraCharacteristics#SENSOR_INFO_PIXEL_ARRAY_SIZE}
    public Rect getActiveArraySize() {
        return mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * Reads mPreviewRequest, so it needs a configured session; true only with at least one AF
     * region and continuous-picture AF on the current request.
     */
    public boolean isAutoFocusAreaSettable() {
        Integer maxAfRegion = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer afMode = mPreviewRequest.get(CaptureRequest.CONTROL_AF_MODE);
        return maxAfRegion != null && maxAfRegion > 0 && afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    }

    /**
     * The Rect goes straight into the region, so it must already be in the active-array
     * coordinates that getActiveArraySize returns.
     */
    public void setAutoFocusArea(Rect area) {
        MeteringRectangle rectangle = new MeteringRectangle(area.left, area.top, area.width(), area.height(), MeteringRectangle.METERING_WEIGHT_MAX);
        updatePreview(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { rectangle });
    }

    /**
     * True only when focus can vary (closest focus above zero) and the camera reports the manual
     * sensor capability.
     */
    public boolean isManualFocusSupported() {
        int[] capabilities = mCameraCharacteristics
            .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        return (mMinimumFocusDistance != null && mMinimumFocusDistance > 0
            && Utils.contains(capabilities, CameraCharacteristics
                                        .REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR));
    }

    /**
     * Reads the builder, so a change posted by updatePreview shows only once it has run on the
     * handler.
     */
    public boolean isAutoFocusModeOff() {
        Integer afMode = mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        return afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    /**
     * Turning AF back on restores continuous-picture AF, not whatever mode came before.
     */
    public void setAutoFocusModeOff(boolean off) {
        if (off) {
            updatePreview(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        } else {
            updatePreview(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
    }

    /**
     * Converts a ratio back to diopters, the inverse of the focus report. Example: 0.5 with
     * closest focus 10 diopters gives 5 diopters; 0 gives infinity. The lens follows it only while
     * AF is off.
     */
    public void setFocusDistance(float distance) {
        if (mMinimumFocusDistance != null && mMinimumFocusDistance != 0) {
            updatePreview(CaptureRequest.LENS_FOCUS_DISTANCE, distance * mMinimumFocusDistance);
        }
    }

    public void setAutoFocusChangeListener(FocusChangeListener listener) {
        mFocusChangeListener = listener;
    }

    public boolean isAutoExposureAreaSettable() {
        Integer maxAeRegion = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return maxAeRegion != null && maxAeRegion > 0;
    }

    /**
     * Clears the user's lock flag so the preview callback stops re-locking AE; the AE lock key
     * itself is not changed here.
     */
    public void setAutoExposureArea(Rect area) {
        userRequireExposureLock = false;
        MeteringRectangle rectangle = new MeteringRectangle(area.left, area.top, area.width(), area.height(), MeteringRectangle.METERING_WEIGHT_MAX);
        updatePreview(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { rectangle });
    }

    /**
     * @param fraction between [-1,1]
     */
    public void setAutoExposureCompensation(float fraction) {
        Rational aeCompensationStep = mCameraCharacteristics
            .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        Range<Integer> range = mCameraCharacteristics
            .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Log.d("Robin", "AECompensation step:" + aeCompensationStep.getNumerator() + "/" + aeCompensationStep.getDenominator() + ", range:" + range);
        if (range.getUpper() > 0 && aeCompensationStep.getNumerator() > 0) {
            updatePreview(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                (int) (fraction * range.getUpper()));
        }
    }

    /**
     * While on, the preview callback also re-posts the lock whenever AE converges on the current
     * request; turning it off lets the per-capture callbacks unlock AE and AWB after the next
     * still batch.
     */
    public void setAutoExposureLock(boolean lock) {
        Log.d("Robin", "setAutoExposureLock:" + lock);
        userRequireExposureLock = lock;
        updatePreview(CaptureRequest.CONTROL_AE_LOCK, lock);
    }

    public boolean isFlashLightSupported() {
        Boolean flashAvailable = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        return flashAvailable != null && flashAvailable;
    }

    /**
     * Reads the builder, so it is true only when torch mode is set there.
     */
    public boolean isFlashLightOn() {
        Integer flashMode = mPreviewBuilder.get(CaptureRequest.FLASH_MODE);
        return flashMode != null && CaptureRequest.FLASH_MODE_TORCH == flashMode;
    }

    public void setFlashLightOn(boolean on) {
        if (on) {
            updatePreview(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        } else {
            updatePreview(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        }
    }

    /**
     * Copies the value as it stands, null included.
     */
    private <T> void copyRequestBuilder(CaptureRequest.Builder src, CaptureRequest.Builder dst, CaptureRequest.Key<T> key) {
        dst.set(key, src.get(key));
    }

    /**
     * Posts the change to mCameraHandler so builder edits and resubmission run on the same thread
     * as the session callbacks. It is dropped when no handler exists (before startPreview, after
     * close) or, once it runs, when no builder or session exists. Each call rebuilds the whole
     * request from the builder, so earlier changes stay in effect; mLock is not taken.
     */
    private <T> void updatePreview(CaptureRequest.Key<T> key, T value) {
        if (mCameraHandler == null) {
            return;
        }
        mCameraHandler.post(() -> {
            try {
                if (mPreviewBuilder != null && mCaptureSession != null) {
                    mPreviewBuilder.set(key, value);
                    mPreviewRequest = mPreviewBuilder.build();
                    mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCaptureCallback, mCameraHandler);
                }
            } catch (CameraAccessException e) {
                Log.e("uHandy", "[CameraController] updatePreview# Failed to apply key[" + key + "] to repeating request : " + e.getMessage());
                mUiHandler.obtainMessage(MSG_CAMERA_ERROR, e.getMessage()).sendToTarget();
            }
        });
    }
}
