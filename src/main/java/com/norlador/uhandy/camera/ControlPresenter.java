/*
 * Drives the camera screen's control overlay: it inflates the control layout, wires the album,
 * lens, camera-switch, capture, record, mode, toolbox and focus controls, and maps gestures on the
 * preview to focus, exposure and zoom calls on CameraController. Setup comes in two stages. The
 * constructor runs the camera-independent part, and initCameraRelatedUI runs once a preview size
 * is known. stopCameraRelatedUI removes the camera-bound listeners and stores the chosen lens, and
 * initCameraRelatedUI sets them again on the next preview start. Shared fields carry state between
 * these stages and the callbacks: lens, zoom ratio, focus mode and whether the preview is running.
 */
package com.norlador.uhandy.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norlador.uhandy.AlbumFragment;
import com.norlador.uhandy.R;
import com.norlador.uhandy.UIPresenter;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.camera.CameraController.CaptureMode;
import com.norlador.uhandy.camera.CameraController.Facing;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.models.Ruler;
import com.norlador.uhandy.uHandyApplication;
import com.norlador.uhandy.utils.Utils;
import com.norlador.uhandy.utils.ViewUtils;
import com.norlador.uhandy.widget.DropdownMenuLensTypeLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class ControlPresenter extends UIPresenter {
    /**
     * Main-looper handler that posts the delayed dimming of the focus/exposure marker, so UI
     * changes run on the UI thread.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so any pending dim can be cancelled with removeCallbacks
     * before a new one is posted; a fresh lambda each time could not be cancelled.
     */
    Runnable mExposureViewDimmer = () -> {
        View exposureView = mView.findViewById(R.id.view_focus_exposure_area);
        if (exposureView != null) {
            ViewUtils.dim(exposureView);
        }
    };
    private CameraFragment mFragment;
    private CameraController mCameraController;
    private DropdownMenuLensTypeLayout mLensSelector;
    private Photo.Lens mLens;
    public Magnification mMagnification;
    /**
     * mZoomRatio stays within [1, mMaxZoomRatio]; the pinch handler clamps it and
     * convertToCameraCoordinate divides by it, so it must never be zero.
     */
    private float mZoomRatio, mMaxZoomRatio;                  // Digital Zoom ratio
    /**
     * Set true by initCameraRelatedUI and false by stopCameraRelatedUI; a tap on the switch-camera
     * button is ignored while it is false.
     */
    private boolean isPreviewStarted;
    /**
     * Manual-focus state kept across preview restarts, so initCameraRelatedUI can restore manual
     * focus after the camera is reopened.
     */
    private boolean isAutoFocusOff;


    /**
     * Only camera-independent controls are wired here; the capture, focus and touch controls need
     * camera data and wait for initCameraRelatedUI.
     */
    public ControlPresenter(CameraFragment fragment, CameraController cameraController) {
        mFragment = fragment;
        mCameraController = cameraController;
        // Inflated without a parent, so the caller must attach mView to a container before it
        // shows.
        mView = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.camera_control, null);
        initNonCameraUI();
    }

    /**
     * Initialize UI components that are independent of camera
     */
    private void initNonCameraUI() {
        // Fills the album thumbnail from the newest capture on disk: names starting with "MICRO"
        // are sorted in reverse, and the one that sorts last in normal order is shown. An empty or
        // unreadable directory leaves the thumbnail unset.
        SimpleDraweeView albumView = mView.findViewById(R.id.button_album);
        String[] captureNames = uHandyApplication.getPublicAlbumStorageDir()
                .list((dir, filename) -> filename.startsWith("MICRO"));
        if (captureNames != null && captureNames.length > 0) {
            // Sorted in descending order (i.e. latest to oldest)
            Arrays.sort(captureNames, Collections.reverseOrder());
            updateAlbum(new File(uHandyApplication.getPublicAlbumStorageDir(), captureNames[0])
                    .getAbsolutePath(), false);
        }
        // Reuses an existing AlbumFragment found by its tag and only hides its footer; otherwise
        // it creates one. Either way the fragment replaces the container and goes on the back
        // stack, so Back returns to the camera.
        albumView.setOnClickListener(v -> {
            AmplitudeEventSender.getInstance().sendEventOnly("camera: enter album");

            // Only create new instance when there isn't a prior one
            Fragment albumFragment = mFragment.getFragmentManager()
                    .findFragmentByTag("AlbumFragment");
            if (albumFragment != null) {
                ((AlbumFragment) albumFragment).isFooterVisible = false;
            } else {
                albumFragment = AlbumFragment.newInstance(false);
            }
            mFragment.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, albumFragment, "AlbumFragment")
                    .addToBackStack(null)
                    .commit();
        });

        // Restores the lens saved by stopCameraRelatedUI, with "LOW" as the default on first run.
        // A stored string other than the three names leaves mLens unchanged.
        String savedLens = mFragment.getContext()
                .getSharedPreferences("Lens", Context.MODE_PRIVATE)
                .getString("Lens", "LOW");
        switch (savedLens) {
            case "LOW":
                mLens = Photo.Lens.LOW;
                break;
            case "HIGH":
                mLens = Photo.Lens.HIGH;
                break;
            case "PRO":
                mLens = Photo.Lens.PRO;
                break;

        }
        mLensSelector = new DropdownMenuLensTypeLayout(mFragment.getContext(),
                mView.findViewById(R.id.dropdown_menu),
                mView.findViewById(R.id.textView_magnification));
        // Keeps mLens and the magnification readout in step with the dropdown. Before the first
        // preview starts, mMagnification is still null, and only mLens changes.
        mLensSelector.setOnToggleListener(lensType -> {
            mLens = lensType;
            if (mMagnification != null) {
                mMagnification.setLens(mLens);
            }
        });

        // Handle camera switch function between front and back cameras
        // A tap toggles the camera; pressing for 5s shows the camera select dialog.
        Button buttonTurnCamera = mView.findViewById(R.id.button_turn_camera);
        // The listener tells a tap from a 5 second hold by hand instead of using a click listener,
        // so that releasing after the dialog has opened does not also switch cameras.
        buttonTurnCamera.setOnTouchListener(new View.OnTouchListener() {
            // Handler bound to the thread that creates the listener (the UI thread), so the
            // delayed dialog runnable can be removed on ACTION_UP.
            private Handler handler = new Handler();
            private boolean longClickPerformed = false;
            // Marks the long press as done before its other checks, so ACTION_UP skips the toggle
            // even when no dialog can be shown.
            private Runnable showCameraSelectDialog = () -> {
                longClickPerformed = true;
                // Without the camera list (its query failed) there is nothing to select.
                if (mFragment.mCameraChoices == null) {
                    return;
                }
                FragmentManager fm = mFragment.getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment cameraSelectDialog = fm.findFragmentByTag("CameraSelectDialog");
                if (cameraSelectDialog != null) {
                    ft.remove(cameraSelectDialog);
                }
                ft.addToBackStack(null);
                // An old dialog found by tag is queued for removal before a new instance is shown
                // under the same tag.
                new CameraSelectDialog().show(fm, "CameraSelectDialog");
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true for every event so the button keeps receiving the ACTION_UP that
                // cancels or completes the gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Check permission is granted, and only show dialog for a select camera when
                        // pressed long enough
                        if (mFragment.isPermissionGranted) {
                            // Without permission no hold timer is started, so a long press falls
                            // through to the tap path on release.
                            handler.postDelayed(showCameraSelectDialog, 5000);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release before 5 s cancels the pending dialog, and the touch counts as
                        // a tap.
                        handler.removeCallbacks(showCameraSelectDialog);
                        if (!longClickPerformed) {
                            if (isPreviewStarted) {
                                mFragment.toggleCamera();
                            }
                        }
                        // The flag is reset on every release so the next gesture starts as a tap.
                        longClickPerformed = false;
                        break;
                }
                return true;
            }
        });

        // init the button and seekbar to manually adjust the focus
        ToggleButton buttonFocus = mView.findViewById(R.id.toggle_manual_focus);
        SeekBar seekbar = mView.findViewById(R.id.seekBar_focus);
        // Focus controls start disabled, because support for manual focus is only known after the
        // camera opens; initCameraRelatedUI enables them.
        buttonFocus.setEnabled(false);
        buttonFocus.setChecked(false);
        seekbar.setEnabled(false);
    }

    /**
     * Initialize UI components that are dependent on the resolution(preview size) of camera.
     *
     * @param previewSize
     */
    public void initCameraRelatedUI(Size previewSize) {
        // Marks the preview as running so the switch-camera tap is honoured from now on.
        isPreviewStarted = true;

        // Initialize preview size
        boolean swappedDimensions = false;
        Size size = null;
        try {
            // When sensor and display orientations differ by a quarter turn, the preview size is
            // swapped into display orientation. If the orientation query fails, an error is shown
            // and the size stays unswapped. For example, a 1920x1080 preview on a swapped sensor
            // becomes 1080x1920.
            swappedDimensions = CameraUtils.getSwapDimensions(
                    mFragment.getContext(), mCameraController.getSensorOrientation());
        } catch (CameraException e) {
            Log.e("uHandy", "Failed to get camera orientation: " + e.getMessage());
            mFragment.showCameraError("Failed to get camera orientation: " + e.getMessage());
        }
        if (swappedDimensions) {
            size = new Size(previewSize.getHeight(), previewSize.getWidth());
        } else {
            size = new Size(previewSize.getWidth(), previewSize.getHeight());
        }

        View previewView = mFragment.getPreviewView();
        ViewGroup.LayoutParams  previewParam= previewView.getLayoutParams();

        /* Ruler */
        View ruler = mView.findViewById(R.id.view_ruler);
        // The ruler's bar and labels are captured here so the tap handler can switch all three
        // between black and white together.
        View rulerBar= ruler.findViewById(R.id.view_ruler_bar);
        TextView rulerMag= ruler.findViewById(R.id.textView_ruler_mag);
        TextView rulerUnit= ruler.findViewById(R.id.textView_ruler_unit);
        // Dragging the ruler keeps it inside the preview. x stays between 0 and the overlay width
        // minus the ruler width, and y stays between the preview's top margin and its bottom edge
        // minus the ruler height.
        ruler.setOnTouchListener(new View.OnTouchListener() {
            float dX;
            float dY;
            long timestamp;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The preview layout params are read on every event, because the screen mode can
                // change the preview's margins and size between drags.
                FrameLayout.LayoutParams previewParam = (FrameLayout.LayoutParams) previewView.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press time is kept so a short touch can be told apart from a drag on
                        // release.
                        timestamp = System.currentTimeMillis();
                        // The offset between the view origin and the finger is kept so the ruler
                        // moves with the grab point instead of jumping to put its corner under the
                        // finger.
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // setDuration(0) makes the move apply at once, so the ruler follows the
                        // finger with no lag.
                        view.animate()
                                .x(Math.max(0, Math.min(event.getRawX() + dX, mView.getWidth() - ruler.getWidth())))
                                .y(Math.max(previewParam.topMargin, Math.min(event.getRawY() + dY, previewParam.topMargin + previewParam.height - ruler.getHeight())))
                                .setDuration(0)
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                        // to change color of ruler black or white,
                        // check if you click instead of you drag it.
                        if (System.currentTimeMillis() - timestamp < 100) {
                            // The current label color decides the toggle: white becomes black, and
                            // any other color becomes white.
                            if (rulerMag.getCurrentTextColor() == Color.WHITE) {
                                rulerBar.setBackgroundColor(Color.BLACK);
                                rulerMag.setTextColor(Color.BLACK);
                                rulerUnit.setTextColor(Color.BLACK);
                            } else {
                                rulerBar.setBackgroundColor(Color.WHITE);
                                rulerMag.setTextColor(Color.WHITE);
                                rulerUnit.setTextColor(Color.WHITE);
                            }
                        }
                        break;
                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;
                }
                return true;
            }
        });

        // Magnification gets the orientation-corrected size and the preview's laid-out size, which
        // onPreviewViewSizeChanged updates later.
        mMagnification = new Magnification(
                mFragment.getContext(), mFragment.getView(), mFragment.mFacing, size);
        mMagnification.setViewSize(previewParam.width, previewParam.height);
        // The lens is applied to the selector after mMagnification exists; the toggle listener
        // passes lenses to mMagnification only when it is non-null.
        mLensSelector.select(mLens);

        // Initialize Capture (photo shoot)
        Button buttonTakePicture = mView.findViewById(R.id.button_take_picture);
        // Each shot sends a "take photo" event with ruler and front-camera flags, then closes the
        // current camera session event as ending at a photo.
        buttonTakePicture.setOnClickListener(v -> {
            // Amplitude events
            AmplitudeEventSender.getInstance().startRecordSession("camera: take photo");
            AmplitudeEventSender.getInstance().addSessionEventProperty(
                    "camera: take photo", "with scale",
                    mView.findViewById(R.id.view_ruler).getVisibility() == View.VISIBLE);
            AmplitudeEventSender.getInstance().addSessionEventProperty(
                    "camera: take photo","with front camera",
                    Facing.FRONT == mFragment.mFacing);
            AmplitudeEventSender.getInstance().closeSessionAndSendEvent("camera: take photo");
            AmplitudeEventSender.getInstance().addSessionEventProperty(
                    "camera: complete", "end at", "photo");
            AmplitudeEventSender.getInstance().amplitudeCloseSessionAndResetCameraComplete();

            // The task captures the ruler, lens and magnification as they are at the moment of the
            // press, so later UI changes do not affect this shot.
            CaptureTask task = createCaptureTask(CaptureTask.MediaType.PHOTO, new CaptureTask.CaptureCallback() {

                @Override
                public void onStarted() {
                    // Clears the thumbnail with a bounce when capture begins, so the new image can
                    // replace it when capture completes.
                    updateAlbum(null, true);
                }

                @Override
                public void onCompleted(CaptureTask task) {
                    updateAlbum(task.path, false);
                    mFragment.onCaptureCompleted(task);
                }
            });

            // The capture runs through the controller, which reports back through the callback.
            mCameraController.takePicture(task);
        });


        /* Initialize Capture (video record) */
        ToggleButton buttonRecord = mView.findViewById(R.id.toggleButton_record);
        buttonRecord.setChecked(false);
        // Checking starts a recording and unchecking stops it. The button stays disabled from each
        // request until the controller calls back (onStarted or onCompleted), so a second toggle
        // cannot overlap a pending start or stop.
        buttonRecord.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked) {
                    // Amplitude events
                    AmplitudeEventSender.getInstance().startRecordSession("camera: record video");
                    AmplitudeEventSender.getInstance().addSessionEventProperty(
                            "camera: record video", "with scale", false);
                    AmplitudeEventSender.getInstance().addSessionEventProperty(
                            "camera: record video", "with front camera",
                            Facing.FRONT == mFragment.mFacing);
                    AmplitudeEventSender.getInstance().closeSessionAndSendEvent("camera: record video");

                    buttonRecord.setEnabled(false);

                    // onStarted starts the chronometer from the current elapsed time and
                    // re-enables the button. onCompleted stops and hides the chronometer, shows
                    // the new file in the album thumbnail and passes the task to the fragment.
                    CaptureTask task = createCaptureTask(CaptureTask.MediaType.VIDEO, new CaptureTask.CaptureCallback() {
                        @Override
                        public void onStarted() {
                            Chronometer chronometer = mView.findViewById(R.id.chronometer);
                            chronometer.setVisibility(View.VISIBLE);
                            chronometer.setBase(SystemClock.elapsedRealtime());
                            chronometer.start();
                            buttonRecord.setEnabled(true);
                        }

                        @Override
                        public void onCompleted(CaptureTask task) {
                            Chronometer chronometer = mView.findViewById(R.id.chronometer);
                            chronometer.stop();
                            chronometer.setVisibility(View.GONE);

                            updateAlbum(task.path, true);
                            mFragment.onCaptureCompleted(task);

                            buttonRecord.setEnabled(true);
                        }
                    });

                    mCameraController.recordVideo(task);
                } else {
                    // Amplitude events
                    AmplitudeEventSender.getInstance().addSessionEventProperty(
                            "camera: complete", "end at", "video");
                    AmplitudeEventSender.getInstance().amplitudeCloseSessionAndResetCameraComplete();
                    AmplitudeEventSender.getInstance().startRecordSession("save video");
                    AmplitudeEventSender.getInstance().closeSessionAndSendEvent("save video");

                    // Disabled until onCompleted of the recording task re-enables it.
                    buttonRecord.setEnabled(false);
                    mCameraController.stopRecordingVideo();
                }
            } catch (CameraAccessException e) {
                // A thrown CameraAccessException means no callback will come, so the error is
                // shown and the button re-enabled here.
                mFragment.showCameraError(e.getMessage());
                // Nothing will report back to enable the button again.
                buttonRecord.setEnabled(true);
            }
        });


        View constraintLayout_photo_capture = mView.findViewById(R.id.constraintLayout_photo);
        View constraintLayout_video_capture = mView.findViewById(R.id.constraintLayout_video);

        // Capture mode (Photo or Video Mode)
        constraintLayout_photo_capture.setOnClickListener(v -> mFragment.setCaptureMode(CaptureMode.PHOTO));
        constraintLayout_video_capture.setOnClickListener(v -> mFragment.setCaptureMode(CaptureMode.VIDEO));
        // Applies the fragment's current mode now, so the buttons match it when the preview
        // restarts.
        setCameraMode(mFragment.mCaptureMode);

        // Initialize Tool box
        Button buttonToolbox = mView.findViewById(R.id.button_toolbox);
        // An earlier toolbox dialog is queued for removal by tag before a new one is shown. The
        // toolbox receives this presenter along with the controller and fragment.
        buttonToolbox.setOnClickListener(v -> {
            AmplitudeEventSender.getInstance().sendEventOnly("camera: open toolbox");
            FragmentManager fm = mFragment.getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment toolboxFragment = fm.findFragmentByTag("toolbox");
            if (toolboxFragment != null) {
                ft.remove(toolboxFragment);
            }
            ft.addToBackStack(null);
            ToolboxFragment.newInstance(mCameraController, this, mFragment).show(fm, "toolbox");
        });

        // Initialize the button and seekbar to set the focus manually
        ToggleButton buttonFocus = mView.findViewById(R.id.toggle_manual_focus);
        SeekBar seekbar = mView.findViewById(R.id.seekBar_focus);

        // check whether it supports Manual Focus or not
        if (mCameraController.isManualFocusSupported()) {
            // The listener records the focus mode in isAutoFocusOff before switching, so the
            // choice survives a preview restart.
            buttonFocus.setEnabled(true);

            // check the state of Manual Focus button
            buttonFocus.setOnCheckedChangeListener((buttonView, isChecked) -> {
                isAutoFocusOff = isChecked;
                if (isChecked) {
                    setMF(buttonFocus, seekbar);
                    AmplitudeEventSender.getInstance().sendEventOnly("camera: turn manual focus on");
                } else {
                    setAF(buttonFocus, seekbar);
                    AmplitudeEventSender.getInstance().sendEventOnly("camera: turn manual focus off");
                }
            });

            // check which kind of focus should be set
            if (isAutoFocusOff) {
                // Restores the previous mode on restart. On first start isAutoFocusOff is false,
                // so auto focus is used.
                setMF(buttonFocus, seekbar);
            } else {
                setAF(buttonFocus, seekbar);
            }
        } else {
            // disable the Manual Focus button and set the Auto Focus any way.
            buttonFocus.setEnabled(false);
            // Without manual-focus support, auto focus is always applied, whatever isAutoFocusOff
            // holds.
            setAF(buttonFocus, seekbar);
        }

        // Touch gestures need to know whether dimensions were swapped, so the camera coordinate
        // mapping divides by the preview's long or short side.
        setPreviewTouchControl(swappedDimensions);
    }

    /**
     * Set camera be Auto Focus
     */
    private void setAF(ToggleButton buttonFocus, SeekBar seekbar) {
        // Switches to auto focus: the seekbar becomes a read-only indicator, with user input
        // detached and disabled. The controller's focus listener moves it as the lens focuses,
        // with progress = (1 - distance) * 100; a distance of 0.25 shows as 75.
        buttonFocus.setBackground(mFragment.getContext().getDrawable(R.drawable.background_round_camera_function));
        seekbar.setEnabled(false);
        seekbar.setProgressDrawable(mFragment.getContext().getDrawable(R.drawable.focus_seekbar_progress_disable));
        seekbar.setThumb(mFragment.getContext().getDrawable(R.drawable.focus_seekbar_thumb_disable));
        seekbar.setOnSeekBarChangeListener(null);

        mCameraController.setAutoFocusModeOff(false);
        mCameraController.setAutoFocusChangeListener(focusDistance -> {
            // The inverse of the mapping in setMF, so the thumb sits where manual focus would put
            // the lens.
            int progress = (int) ((1-focusDistance) * 100);
            seekbar.setProgress(progress, true);
        });
    }

    /**
     * Set camera be Manual Focus
     */
    private void setMF(ToggleButton buttonFocus, SeekBar seekbar) {
        // Switches to manual focus. The seekbar becomes input, and the auto-focus callback is
        // removed so it no longer moves the thumb.
        buttonFocus.setBackground(mFragment.getContext().getDrawable(R.drawable.background_round_camera_function_accent));
        seekbar.setEnabled(true);
        seekbar.setProgressDrawable(mFragment.getContext().getDrawable(R.drawable.focus_seekbar_progress));
        seekbar.setThumb(mFragment.getContext().getDrawable(R.drawable.focus_seekbar_thumb));
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 maps to distance 1..0; for example, progress 30 sets distance
                // 0.7. Each change also adds to the "manual focus" count in the camera session
                // event.
                mCameraController.setFocusDistance(1-((float) progress / 100));
                AmplitudeEventSender.getInstance().addSessionEventPropertyCount(
                        "camera: complete", "manual focus");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* Do nothing when start drag seekbar of manual focus. */}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {/* Do nothing when stop drag seekbar of manual focus. */}
        });

        mCameraController.setAutoFocusModeOff(true);
        mCameraController.setAutoFocusChangeListener(null);
        // Applies the seekbar's current position right away, so the lens holds the distance last
        // shown by auto focus instead of waiting for a drag.
        mCameraController.setFocusDistance(1-((float) seekbar.getProgress() / 100));
    }

    /**
     * Create a CaptureTask to capture a photo or record a video.
     * CaptureTask includes all the information of taking the photo or video
     *
     * @param mediaType photo or video
     * @return {CaptureTask}
     */
    public CaptureTask createCaptureTask(CaptureTask.MediaType mediaType, CaptureTask.CaptureCallback callback) {
        // Gathers everything a photo or video needs. When the ruler is visible, its placement is
        // stored as fractions of the preview size, so it can be drawn onto output of any
        // resolution.
        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams)
                mFragment.getPreviewView().getLayoutParams();

        Ruler ruler = null;
        View rulerView = mView.findViewById(R.id.view_ruler);
        if (rulerView.getVisibility() == View.VISIBLE) {
            View rulerBar = rulerView.findViewById(R.id.view_ruler_bar);
            View readingsView = rulerView.findViewById(R.id.view_ruler_readings);
            TextView readingsMagText = readingsView.findViewById(R.id.textView_ruler_mag);
            String readingMagUnit = readingsMagText.getText().toString();
            RelativeLayout.LayoutParams readingParams = (RelativeLayout.LayoutParams) readingsView.getLayoutParams();
            // Horizontal position of the bar, not of the ruler view. The bar is centred in the
            // ruler, so half the width difference is added (integer division). For example, ruler
            // x 100, left margin 0, ruler width 300 and bar width 200 in a 1000 px preview give
            // (100 + 50) / 1000 = 0.15.
            float rX = (rulerView.getX() - previewParams.leftMargin + (rulerView.getWidth() - rulerBar.getWidth()) / 2) / previewParams.width;
            float rY = (rulerView.getY() - previewParams.topMargin) / previewParams.height;
            float wBar = (float) rulerBar.getWidth() / previewParams.width;
            float hBar = (float) rulerBar.getHeight() / previewParams.height;
            // The readings' offset and size are scaled against the preview in the same way, so the
            // label can be placed again relative to the bar.
            float rYReadings = (float) readingParams.topMargin / previewParams.height;
            float wReadings = (float) readingsView.getWidth() / previewParams.width;
            float hReadings = (float) readingsView.getHeight() / previewParams.height;
            int rulerColor = readingsMagText.getCurrentTextColor();
            ruler = new Ruler(rY, rX, wBar, hBar, readingMagUnit, rYReadings, wReadings, hReadings, rulerColor);
        }

        TextView magnificationText = mView.findViewById(R.id.textView_magnification);
        // The magnification label must read digits followed by " x"; for example, "40 x" gives 40.
        int magnificationInt = Integer.valueOf(magnificationText.getText().toString().replace(" x",""));
        CaptureTask task = new CaptureTask(
                mediaType,
                mFragment.mCaptureTag,
                mLens,
                magnificationInt,
                ruler,
                mFragment.getCurrentCameraId(),
                mFragment.mFacing,
                callback
        );
        return task;
    }

    private void updateAlbum(String path, boolean doAnimation) {
        SimpleDraweeView albumView = mView.findViewById(R.id.button_album);
        if (path == null) {
            albumView.setImageURI("");
        } else {
            Utils.setFrescoImage(albumView, new Uri.Builder().scheme("file").path(path).build());
        }

        if (doAnimation) {
            Animation bounce = AnimationUtils.loadAnimation(mFragment.getContext(), R.anim.bounce);
            bounce.setInterpolator(new ViewUtils.BounceInterpolator(0.2, 20));
            albumView.startAnimation(bounce);
        }
    }

    /**
     * Toggle Photo-/Video- button and its background under different modes.
     *
     * @param captureMode {CaptureMode}
     */
    void setCameraMode(CaptureMode captureMode) {
        // Shows the capture control for the chosen mode and hides the other. It also swaps the two
        // label colors and the highlighted background, and moves the picker with its left or right
        // margin. A value other than PHOTO or VIDEO only sets the current params again.
        ConstraintLayout cameraModePicker = mView.findViewById(R.id.camera_mode_selection);
        Button buttonTakePicture = mView.findViewById(R.id.button_take_picture);
        ToggleButton buttonRecord = mView.findViewById(R.id.toggleButton_record);

        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) cameraModePicker.getLayoutParams();

        if (captureMode == CaptureMode.PHOTO) {
            cameraModePicker.findViewById(R.id.view_video_background).setVisibility(View.INVISIBLE);
            cameraModePicker.findViewById(R.id.view_photo_background).setVisibility(View.VISIBLE);

            TextView textViewVideoMode = cameraModePicker.findViewById(R.id.textView_video_mode);
            textViewVideoMode.setTextColor(0xFFF9F9F9);
            TextView textViewPhotoMode = cameraModePicker.findViewById(R.id.textView_photo_mode);
            textViewPhotoMode.setTextColor(0xFFFFBF3F);

            param.leftMargin = 0;
            param.rightMargin = (int) ViewUtils.convertDpToPx(mFragment.getContext(), 60);

            buttonTakePicture.setVisibility(View.VISIBLE);
            buttonRecord.setVisibility(View.GONE);
            AmplitudeEventSender.getInstance().sendEventOnly("camera: go to photo mode");

        } else if (captureMode == CaptureMode.VIDEO) {
            cameraModePicker.findViewById(R.id.view_video_background).setVisibility(View.VISIBLE);
            cameraModePicker.findViewById(R.id.view_photo_background).setVisibility(View.INVISIBLE);

            TextView textViewVideoMode = cameraModePicker.findViewById(R.id.textView_video_mode);
            textViewVideoMode.setTextColor(0xFFFFBF3F);
            TextView textViewPhotoMode = cameraModePicker.findViewById(R.id.textView_photo_mode);
            textViewPhotoMode.setTextColor(0xFFF9F9F9);

            param.leftMargin = (int) ViewUtils.convertDpToPx(mFragment.getContext(), 70);
            param.rightMargin = 0;

            buttonTakePicture.setVisibility(View.GONE);
            buttonRecord.setVisibility(View.VISIBLE);
            AmplitudeEventSender.getInstance().sendEventOnly("camera: go to video mode");

        }
        // The params are set again so the changed margins take effect in layout.
        cameraModePicker.setLayoutParams(param);
    }

    /**
     * Detach the camera-related control listeners and save the selected lens
     */
    public void stopCameraRelatedUI() {
        // Clearing the flag first makes switch-camera taps do nothing while the camera is being
        // released.
        isPreviewStarted = false;

        // Remove the (photo) capture click listener
        Button buttonTakePicture = mView.findViewById(R.id.button_take_picture);
        buttonTakePicture.setOnClickListener(null);

        // Check (video) record is stopped, and set OnClickListener to be null
        ToggleButton buttonRecord = mView.findViewById(R.id.toggleButton_record);
        // Unchecking while the listener is still attached runs its stop branch and ends an ongoing
        // recording. Clearing the listener first would leave the recording running.
        if (buttonRecord.isChecked()) {
            Log.d("Robin","[ControlPresenter] uncheck record");
            buttonRecord.setChecked(false);
        }
        buttonRecord.setOnCheckedChangeListener(null);

        // Cancel OnClickListener of changing camera mode
        View constraintLayout_photo_capture = mView.findViewById(R.id.constraintLayout_photo);
        constraintLayout_photo_capture.setOnClickListener(null);
        View constraintLayout_video_capture = mView.findViewById(R.id.constraintLayout_video);
        constraintLayout_video_capture.setOnClickListener(null);

        Button buttonToolbox = mView.findViewById(R.id.button_toolbox);
        buttonToolbox.setOnClickListener(null);

        unsetPreviewTouchControl();

        // The lens is stored by name so initNonCameraUI can read it back on the next creation.
        SharedPreferences pref = mFragment.getContext().getSharedPreferences("Lens", Context.MODE_PRIVATE);
        String lensType = "";
        switch (mLens) {
            case LOW:
                lensType = "LOW";
                break;
            case HIGH:
                lensType = "HIGH";
                break;
            case PRO:
                lensType = "PRO";
                break;
        }
        pref.edit().putString("Lens", lensType).apply();
    }


    /**
     * Keeps Magnification's view size current. In fit-width mode it hides the focus marker, whose
     * placement no longer matches, and moves the AE-lock label.
     */
    public void onPreviewViewSizeChanged(int width, int height) {
        if (mMagnification != null) {
            mMagnification.setViewSize(width, height);
        }
        if (mFragment.mScreenMode == PreviewPresenter.ScreenMode.FIT_WIDTH && mView != null) {
            mView.findViewById(R.id.view_focus_exposure_area).setVisibility(View.INVISIBLE);
        }

        View aeLockText = mView.findViewById(R.id.textView_ae_lock);
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) aeLockText.getLayoutParams();
        if (mFragment.mScreenMode == PreviewPresenter.ScreenMode.FIT_WIDTH) {
                FrameLayout.LayoutParams previewParam = (FrameLayout.LayoutParams) mFragment.getPreviewView().getLayoutParams();
                // In fit-width mode the label sits above the preview: the preview's top margin
                // minus the label height minus 20 dp. Otherwise it sits 20 dp from the top of the
                // overlay.
                param.topMargin = previewParam.topMargin - aeLockText.getHeight() - (int) ViewUtils.convertDpToPx(mFragment.getContext(), 20);
        } else {
            param.topMargin = (int) ViewUtils.convertDpToPx(mFragment.getContext(), 20);
        }
        aeLockText.setLayoutParams(param);
    }

    public Photo.Lens getLensType() {
        return mLens;
    }

    /**
     * Set up the touch control functions(tap to focus and exposure on preview) in the preview
     */
    void setPreviewTouchControl(boolean swappedDimensions) {
        // Sets up preview gestures: a tap focuses and meters, a long press also locks exposure, a
        // vertical drag sets exposure compensation, a double tap switches screen mode and a pinch
        // zooms. It runs on every initCameraRelatedUI, replacing the previous listener.
        View previewView = mFragment.getPreviewView();
        View aeLockText = mView.findViewById(R.id.textView_ae_lock);
        View exposureView = mView.findViewById(R.id.view_focus_exposure_area);
        View exposureSquare = exposureView.findViewById(R.id.target_square);
        SeekBar exposureSeekbar = exposureView.findViewById(R.id.seekbar_exposure_compensation);

        aeLockText.setVisibility(View.INVISIBLE);
        exposureSeekbar.setEnabled(false);
        // The seekbar uses 0..10000 with 5000 as neutral, which gives fine steps when a drag
        // changes it by distanceY * 10.
        exposureSeekbar.setMax(10000);
        final SeekBar.OnSeekBarChangeListener exposureSetter = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Maps progress to compensation in [-1, 1] around the midpoint: 7500 gives (7500 -
                // 5000) / 5000 = 0.5, 0 gives -1 and 10000 gives 1.
                float percentage = (float) (progress - seekBar.getMax() / 2) / (seekBar.getMax() / 2f);
                mCameraController.setAutoExposureCompensation(percentage);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* Do nothing when starts*/}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {/* Do nothing when ends*/}
        };
        exposureSeekbar.setOnSeekBarChangeListener(exposureSetter);

        // Tap to focus and meter exposure, long press to lock exposure, double tap to toggle screen mode
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(mFragment.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps are handled only once confirmed, so the first tap of a double tap
                // does not also move focus.
                tapFocus(e);
                return true;
            }

            private void tapFocus(MotionEvent e) {
                AmplitudeEventSender.getInstance().sendEventOnly("camera: tap to focus");

                translateExposureView((int) e.getX(), (int) e.getY());

                // Any pending dim is cancelled, and the marker is shown fully opaque at the tap
                // point, before a new dim is posted at the end.
                mUiHandler.removeCallbacks(mExposureViewDimmer);
                exposureView.setAlpha(1f);
                exposureView.setVisibility(View.VISIBLE);

                // release the auto exposure lock
                aeLockText.setVisibility(View.INVISIBLE);
                // A tap always releases an exposure lock; onLongPress then locks it again.
                mCameraController.setAutoExposureLock(false);

                // inactive exposure seekbar at beginning
                exposureSeekbar.getProgressDrawable().mutate().setAlpha(0);
                exposureSeekbar.setProgress(exposureSeekbar.getMax() / 2);

                // The metering rectangle is the marker square centred on the tap, clipped to the
                // preview. For example, with a 200 px square, a tap at x 50 gives left 0 and right
                // 150.
                Rect focusRect = convertToCameraCoordinate(new Rect(
                        Math.max(0, (int) e.getX() - exposureSquare.getWidth() / 2),
                        Math.max(0, (int) e.getY() - exposureSquare.getHeight() / 2),
                        Math.min((int) e.getX() + exposureSquare.getWidth() / 2, previewView.getWidth()),
                        Math.min((int) (e.getY() + exposureSquare.getHeight() / 2), previewView.getHeight())
                ));

                // The focus area is set only while auto focus is on, so a manual focus distance is
                // kept. The exposure area is always set.
                if (!mCameraController.isAutoFocusModeOff()) {
                    mCameraController.setAutoFocusArea(focusRect);
                }
                mCameraController.setAutoExposureArea(focusRect);

                mUiHandler.postDelayed(mExposureViewDimmer, 3000);
            }

            // Moves the marker to the tap. x is offset by the preview's left margin and clamped to
            // the overlay width, and y is kept inside the preview's height with the square's top
            // margin taken into account.
            private void translateExposureView(int x, int y) {
                FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams)
                        previewView.getLayoutParams();
                ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams)
                        exposureView.getLayoutParams();
                LinearLayout.LayoutParams squareParam = (LinearLayout.LayoutParams)
                        exposureSquare.getLayoutParams();

                int leftMarginX = previewParams.leftMargin + x - exposureSquare.getWidth() / 2;
                int topMarginY = y - (squareParam.topMargin + exposureSquare.getHeight() / 2);
                leftMarginX = Math.min(Math.max(0, leftMarginX), mView.getWidth() - exposureSquare.getWidth());
                topMarginY = Math.min(Math.max(0, topMarginY), previewParams.height - (exposureSquare.getHeight()+ squareParam.topMargin));
                layoutParam.leftMargin = leftMarginX;
                layoutParam.topMargin = previewParams.topMargin + topMarginY;

                LinearLayout.LayoutParams exposureSeekbarParam = (LinearLayout.LayoutParams)
                        exposureSeekbar.getLayoutParams();

                // Within 20 dp of the right edge, the seekbar is moved to the other side (-140 dp
                // instead of -50 dp), and the square is shifted right by 30 dp inside a container
                // moved left by the same amount, so the square stays under the finger.
                if (layoutParam.leftMargin > mView.getWidth() - exposureSquare.getWidth()
                        - ViewUtils.convertDpToPx(mFragment.getContext(), 20)) {
                    exposureSeekbarParam.leftMargin = (int) ViewUtils.convertDpToPx(mFragment.getContext(), -140);
                    squareParam.leftMargin = (int) ViewUtils.convertDpToPx(mFragment.getContext(), 30);
                    layoutParam.leftMargin = layoutParam.leftMargin - squareParam.leftMargin;
                } else {
                    exposureSeekbarParam.leftMargin = (int) ViewUtils.convertDpToPx(mFragment.getContext(), -50);
                    squareParam.leftMargin = 0;
                }
                // Each param object is set back on its view, so the new margins apply.
                exposureSeekbar.setLayoutParams(exposureSeekbarParam);
                exposureSquare.setLayoutParams(squareParam);
                exposureView.setLayoutParams(layoutParam);
            }

            /**
             * convert touch coordinate to camera2 driver coordinates
             */
            private Rect convertToCameraCoordinate(Rect rect) {
                // Maps a rectangle in preview pixels into the sensor's active-array coordinates,
                // which the camera expects for focus and metering regions. It rotates by the
                // sensor orientation and undoes the front camera's mirroring at 270. It then
                // scales by the cropped array width over the matching preview side and offsets to
                // the centred crop that digital zoom selects.
                FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams)
                        previewView.getLayoutParams();
                Rect activeArraySize = mCameraController.getActiveArraySize();
                Matrix m = new Matrix();
                int orientation = mCameraController.getSensorOrientation();
                RectF displayRect;
                Rect cameraRect = new Rect();
                m.setRotate(-orientation);

                if (orientation == 90) {
                    // After a -90° rotation a point (x, y) becomes (y, -x); adding the preview
                    // width gives (y, W - x). For example, with W 1080, a tap at (100, 200) maps
                    // to (200, 980) before scaling.
                    m.postTranslate(0, previewParams.width);
                } else if (orientation == 270) {
                    if (Facing.FRONT == mFragment.mFacing) {
                        m.postScale(1, -1);
                        m.postTranslate(previewParams.height, previewParams.width);
                    } else {
                        m.postTranslate(previewParams.height, 0);
                    }
                }
                // Digital zoom shows only the centre 1/zoom of the array. With a 4000x3000 array
                // at zoom 2, the visible part is 2000x1500, offset by (1000, 750).
                int realWidth = (int) (activeArraySize.width() / mZoomRatio);
                int realHeight = (int) (activeArraySize.height() / mZoomRatio);
                // After rotation the sensor's width runs along the preview's height when
                // dimensions are swapped, so that side sets the scale. For example, 2000 px across
                // a 1000 px side gives scale 2.
                float realScale = swappedDimensions? (float) realWidth / previewParams.height: (float) realWidth / previewParams.width;
                m.postScale(realScale, realScale);
                m.postTranslate((activeArraySize.width() - realWidth) / 2f, (activeArraySize.height() - realHeight) / 2f);

                displayRect = new RectF(rect);
                m.mapRect(displayRect);
                // Rounds to integer pixels because the camera regions take a Rect.
                displayRect.round(cameraRect);
                return cameraRect;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The drag only changes exposure while the marker is visible and one finger is
                // down, so a pinch zoom leaves it alone.
                if (exposureView.getVisibility() == View.VISIBLE && e2.getPointerCount() < 2) {
                    mUiHandler.removeCallbacks(mExposureViewDimmer);
                    exposureView.setAlpha(1f);

                    exposureSeekbar.getProgressDrawable().mutate().setAlpha(255);
                    // distanceY is the previous y minus the current y, so an upward drag raises
                    // progress. A 30 px drag upward adds 300, which is 0.06 of compensation, and
                    // the result is clamped to 0..max.
                    int progress = exposureSeekbar.getProgress() + (int) (distanceY * 10);
                    exposureSeekbar.setProgress(Math.max(0, Math.min(progress, exposureSeekbar.getMax())));
                    // Each drag pushes back the 3 s dim, so the marker stays bright while it is in
                    // use.
                    mUiHandler.postDelayed(mExposureViewDimmer, 3000);
                    return true;
                }
                return false;
            }

            /**
             * Toggle between fit-height and fit-width screen modes.
             */
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mFragment.mScreenMode == PreviewPresenter.ScreenMode.FIT_HEIGHT) {
                    mFragment.setScreenMode(PreviewPresenter.ScreenMode.FIT_WIDTH);
                } else {
                    mFragment.setScreenMode(PreviewPresenter.ScreenMode.FIT_HEIGHT);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // tapFocus runs first because it unlocks exposure; the lock is set after it, so
                // the long press ends with exposure locked on the pressed area.
                tapFocus(e);
                aeLockText.setVisibility(View.VISIBLE);
                ViewUtils.bounce(exposureView, 1.5f, 1, Animation.REVERSE);
                mCameraController.setAutoExposureLock(true);
            }
        });

        ScaleGestureDetector scaleGestureDetector;
        // The zoom ratio restarts at 1 whenever touch control is set up again, with or without
        // digital zoom, as the focus area divides by it.
        mZoomRatio = 1.0f;
        if (mCameraController.isZoomSupported()) {
            mMaxZoomRatio = mCameraController.getMaxDigitalZoom();
            scaleGestureDetector = new ScaleGestureDetector(mFragment.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Pinch scale factors multiply into the ratio, which is clamped to [1, max].
                    // For example, 2.0 times 1.5 is 3.0, which becomes 2.5 when the maximum is
                    // 2.5. The new ratio goes to both the camera and the magnification readout.
                    mZoomRatio *= detector.getScaleFactor();
                    mZoomRatio = Math.max(1f, Math.min(mZoomRatio, mMaxZoomRatio));
                    mCameraController.zoom(mZoomRatio);
                    mMagnification.setZoomRatio(mZoomRatio);
                    return true;
                }
            });
        } else {
            // Without zoom support there is no scale detector, and the touch listener checks for
            // null before using it.
            scaleGestureDetector = null;
        }

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event. The non-short-circuit |= makes the scale
                // detector run even when the gesture detector has consumed the event.
                boolean consumed = gestureDetector.onTouchEvent(event);
                if (scaleGestureDetector != null) {
                    consumed |= scaleGestureDetector.onTouchEvent(event);
                }
                return consumed;
            }
        });
    }

    /**
     * Removes the preview's touch listener, so gestures do nothing while the camera is stopped. A
     * null preview view is skipped.
     */
    void unsetPreviewTouchControl() {
        View previewView = mFragment.getPreviewView();
        if (previewView != null) {
            previewView.setOnTouchListener(null);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the overlay keeps its layout space and child positions while
     * hidden.
     */
    void hide() {
        mView.setVisibility(View.INVISIBLE);
    }

    void show() {
        mView.setVisibility(View.VISIBLE);
    }
}
