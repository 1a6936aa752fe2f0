/*
 * Runs the camera screen. onCreate builds a CameraController with preview and control presenters,
 * reads the camera list and picks one front and one rear index, preferring indices saved in the
 * "CAMERA" preferences. onResume starts a "Camera" handler thread and, once the camera permission
 * is held, opens the chosen camera on it. onCameraOpened then starts the preview, and
 * onPreviewStarted sets up the controls for its size. onPause closes the camera and drops the
 * thread while holding the controller's lock. mFacing, mCaptureMode and mCameraChoices are package
 * fields; the camera select dialog changes mCameraChoices and then calls closeCamera and
 * openCamera.
 */
package com.norlador.uhandy.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.OnBackPressedListener;
import com.norlador.uhandy.R;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.models.CameraChoices;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.stage.StageFragment;

public class CameraFragment extends Fragment implements OnBackPressedListener,
        CameraController.CameraStateCallback {
    public static final String TAG = "CameraFragment";
    /**
     * One request code serves both the camera and the audio request, so onRequestPermissionsResult
     * tells them apart by permission name, not by code.
     */
    static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Set again on every onResume from a fresh check of the camera permission.
     */
    boolean isPermissionGranted;
    /**
     * The camera permission is asked for at most once per fragment instance, so a denial does not
     * bring the dialog back on every later resume. A grant is acted on by the next onResume, which
     * opens the camera, since onRequestPermissionsResult ignores the camera permission.
     */
    private boolean hasRequestedPermission;

    CameraController.Facing mFacing = CameraController.Facing.REAR;
    CameraController.CaptureMode mCaptureMode = CameraController.CaptureMode.PHOTO;

    CameraController mCameraController;
    CameraChoices mCameraChoices;
    CalibrationPresenter mCalibrationPresenter;
    ControlPresenter mControlPresenter;
    PreviewPresenter mPreviewPresenter;

    /**
     * Kept here so that onPreviewStarted can apply it again to each new preview.
     */
    PreviewPresenter.ScreenMode mScreenMode = PreviewPresenter.ScreenMode.FIT_WIDTH;

    /**
     * Created in each onResume and set to null in onPause; it is passed to the controller when
     * opening and to the preview presenter when starting.
     */
    Handler mCameraHandler;
    HandlerThread mCameraThread;

    /**
     * The "tag" argument from newInstance; stays null when the fragment has no arguments.
     */
    String mCaptureTag;

    /**
     * The tag goes into the arguments Bundle rather than a field, so onCreate can read it back
     * when the system re-creates the fragment.
     */
    public static CameraFragment newInstance(String tag) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            mCaptureTag = args.getString("tag");
        }

        // The presenters need no camera, so they are built before the camera queries; if a query
        // fails, the toast is the only signal and no camera is opened.
        try {
            mCameraController = new CameraController(getContext());
            mPreviewPresenter = new PreviewPresenter(this, mCameraController);
            mControlPresenter = new ControlPresenter(this, mCameraController);
            mCameraChoices = mCameraController.getCameraIds();
            SharedPreferences pref =getContext()
                    .getSharedPreferences("CAMERA", Context.MODE_PRIVATE);
            // A saved index takes precedence over the automatic pick; chooseOptimalCamera runs
            // only for a facing with nothing saved.
            if(pref.contains("FRONT")) {
                mCameraChoices.frontCamera = pref.getInt("FRONT", 0);
            } else {
                mCameraChoices.frontCamera = mCameraController.chooseOptimalCamera(
                        mCameraChoices.frontChoices);
            }
            if(pref.contains("REAR")) {
                mCameraChoices.rearCamera = pref.getInt("REAR", 0);
            } else {
                mCameraChoices.rearCamera = mCameraController.chooseOptimalCamera(
                        mCameraChoices.rearChoices);
            }
        } catch (CameraAccessException e) {
            // When getCameraIds throws, mCameraChoices stays null, and both openCamera and
            // getCurrentCameraId check for that.
            showCameraError(e.getMessage());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenters attach to the inflated layout; it is not attached to the container here
        // because the fragment manager adds the returned view itself.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_camera, container, false);
        mPreviewPresenter.present(view);
        mControlPresenter.present(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be MainActivity, or this cast fails; the same holds in onPause and
        // onCaptureCompleted.
        MainActivity activity = (MainActivity) getActivity();
        activity.setKeepScreenOn(true);
        activity.setScreenBrightness(0.8F);
        activity.setFullScreenDisplay(true);
        activity.setToolbarVisible(false, "");
        activity.setFooterVisibility(false);

        // A new thread is started on every resume, because onPause quits the previous one and
        // drops it.
        mCameraThread = new HandlerThread("Camera");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());

        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            isPermissionGranted = true;
            openCamera();
        } else {
            isPermissionGranted = false;
            if(!hasRequestedPermission) {
                hasRequestedPermission = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }

        /*
        * Amplitude
        */
        String[] FINISH_EVENT_PROPERTIES = {
                "zoom",
                "focus",
                "separate focus and expose",
                "move scale",
                "manual focus"
        };
        // Both sessions start on every resume. The five properties of "camera: complete" are set
        // to zero here, and onPause closes and sends that session with "end at" set to "leave".
        AmplitudeEventSender.getInstance().startRecordSession("camera: go to stages");
        AmplitudeEventSender.getInstance().startRecordSession("camera: complete");
        AmplitudeEventSender.getInstance().initSessionEventPropertiesWithZero("camera: complete", FINISH_EVENT_PROPERTIES);

    }

    /**
     * Returns true to consume Back while the calibration view is shown: it removes that view,
     * shows the controls again and resets zoom to 1.0 in both the controller and the magnification
     * control so they agree. Otherwise it returns false and the caller handles Back.
     */
    @Override
    public boolean onBackPressed() {
        if(mCalibrationPresenter != null && mCalibrationPresenter.isPresented(
                (ViewGroup)getView())) {
            mCalibrationPresenter.absent((ViewGroup)getView());
            mControlPresenter.show();
            mCameraController.zoom(1.0F);
            mControlPresenter.mMagnification.setZoomRatio(1.0F);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // The camera is closed first, so no camera work is queued on the thread that is about to
        // be stopped.
        closeCamera();

        try {
            // Waits for the controller's lock so that the handler and thread are cleared only when
            // the lock's other holder has let it go. quitSafely still runs messages that are
            // already due before the looper ends.
            mCameraController.mLock.acquire();
            Log.d("Kerry", "[CameraFragment] close thread.");

            mCameraHandler = null;
            mCameraThread.quitSafely();
            mCameraThread = null;
            mCameraController.mLock.release();
        } catch (InterruptedException e) {
            showCameraError("Failed to close thread. " + e.getMessage());
        }

        MainActivity activity = (MainActivity) getActivity();
        activity.setKeepScreenOn(false);
        activity.setFullScreenDisplay(false);

        AmplitudeEventSender.getInstance().addSessionEventProperty("camera: complete", "end at", "leave");
        AmplitudeEventSender.getInstance().closeSessionAndSendEvent("camera: complete");

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The presenters detach from the view while it still exists, before super tears it down.
        mControlPresenter.absent((ViewGroup)getView());
        mPreviewPresenter.absent((ViewGroup)getView());
        super.onDestroyView();
    }

    TextureView getPreviewView() {
        return mPreviewPresenter.getView();
    }

    /**
     * Returns "" when the chosen index for the current facing is -1, meaning no camera was chosen,
     * or when the camera list could not be read; openCamera still passes the former on.
     */
    String getCurrentCameraId() {
        if(mCameraChoices == null) {
            return "";
        }
        // Index -1 for the current facing means no camera was chosen, and the method falls through
        // to "".
        if(mFacing == CameraController.Facing.REAR && mCameraChoices.rearCamera != -1) {
            return mCameraChoices.rearChoices.get(mCameraChoices.rearCamera).id;
        } else if(mFacing == CameraController.Facing.FRONT && mCameraChoices.frontCamera != -1) {
            return mCameraChoices.frontChoices.get(mCameraChoices.frontCamera).id;
        } else {
            return "";
        }
    }

    /**
     * Reuses a fragment already tagged "StageFragment" if there is one. It replaces this fragment
     * in fragment_container and adds the transaction to the back stack under TAG, so Back returns
     * to the camera.
     */
    void showStageFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag("StageFragment");
        if(fragment == null) {
            fragment = StageFragment.newInstance();
        }
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container,
                        fragment,
                        "StageFragment")
                .addToBackStack(TAG)
                .commit();
    }

    /**
     * The facing is prefixed without a space, e.g. "[REAR CAMERA]Failed to open. ..." for the rear
     * camera.
     */
    void showCameraError(String message) {
        Toast.makeText(getContext(), "[" + mFacing.name() + " CAMERA]" + message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * This fragment is passed as the state callback, and its onCameraOpened starts the preview on
     * the same handler.
     */
    void openCamera() {
        // Without the camera list (its query failed in onCreate) there is no camera to open.
        if (mCameraChoices == null) {
            return;
        }
        Log.d("Kerry", "open camera id: " + getCurrentCameraId());
        try {
            mCameraController.open(getCurrentCameraId(), this, mCameraHandler);
        } catch (CameraAccessException e) {
            showCameraError("Failed to open. " + e.getMessage());
        }

    }

    /**
     * Controls stop first, then the preview, then the device, so nothing in the UI is still using
     * the camera when it closes.
     */
    void closeCamera() {
        mControlPresenter.stopCameraRelatedUI();

        mPreviewPresenter.stop();

        try {
            mCameraController.close();
        } catch (CameraAccessException e) {
            showCameraError("Failed to close camera. " + e.getMessage());
        }
    }

    /**
     * The camera must be closed while mFacing still names the old side, and reopened after the
     * flip, because getCurrentCameraId reads mFacing.
     */
    void toggleCamera() {
        closeCamera();

        Log.d("Sandy","toggleCamera");
        if(mFacing == CameraController.Facing.REAR) {
            mFacing = CameraController.Facing.FRONT;
            AmplitudeEventSender.getInstance().sendEventOnly("camera: go to front camera");
        } else {
            mFacing = CameraController.Facing.REAR;
            AmplitudeEventSender.getInstance().sendEventOnly("camera: go to rear camera");
        }

        openCamera();
    }

    /**
     * Does nothing when the mode is unchanged.
     */
    void setCaptureMode(CameraController.CaptureMode mode) {
        if(mode != mCaptureMode) {
            mCaptureMode = mode;
            // Switching to video without the audio permission only asks for it; mCaptureMode is
            // already VIDEO (until a denial), but the preview is not restarted here.
            if(mCaptureMode == CameraController.CaptureMode.VIDEO
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_CAMERA_PERMISSION);
            } else {
                // Restarting the preview applies the new mode; the controls tied to the old
                // preview are stopped first.
                mControlPresenter.stopCameraRelatedUI();
                mPreviewPresenter.stop();
                mPreviewPresenter.start(mCaptureMode, mCameraHandler);
            }
        }
    }

    /**
     * Kept in mScreenMode as well, so it survives a preview restart.
     */
    public void setScreenMode(PreviewPresenter.ScreenMode mode) {
        mScreenMode = mode;
        mPreviewPresenter.setScreenMode(mode);
    }

    /**
     * Hands the finished capture to the activity.
     */
    public void onCaptureCompleted(CaptureTask task) {
        MainActivity activity = (MainActivity) getActivity();
        activity.onCaptureConfirmed(task);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Only RECORD_AUDIO is acted on. A grant sets VIDEO mode but does not restart the
                // preview, and a denial returns to PHOTO mode, so no video preview starts without
                // the microphone.
                for(int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    switch (permission) {
                        case Manifest.permission.RECORD_AUDIO:
                            if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
                                mCaptureMode = CameraController.CaptureMode.VIDEO;
                            else
                                mCaptureMode = CameraController.CaptureMode.PHOTO;
                            break;
                    }
                }
        }
    }

    @Override
    public void onCameraOpened() {
        mPreviewPresenter.start(mCaptureMode, mCameraHandler);
    }

    /**
     * The view may already be gone when this runs, and then the controls and screen mode are left
     * alone.
     */
    public void onPreviewStarted(Size size) {
        Log.d("Kerry", "[CameraFragment] onPreviewStarted");
        if (getView() != null) {
            mControlPresenter.initCameraRelatedUI(size);
            mPreviewPresenter.setScreenMode(mScreenMode);
        }
    }

    /**
     * Passes the new preview view size on to the controls.
     */
    public void onPreviewViewSizeChanged(int width, int height) {
        mControlPresenter.onPreviewViewSizeChanged(width, height);
    }
}
