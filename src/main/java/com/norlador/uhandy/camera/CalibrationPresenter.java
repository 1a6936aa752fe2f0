/*
 * Shows a calibration overlay over the camera preview and takes one calibration photo. The
 * constructor inflates the layout and wires its buttons. setLens must run before present, because
 * present's setup switches on the lens to pick the title, instruction and reference line and to
 * zoom the camera. Capture builds a photo CaptureTask from the lens, current magnification, camera
 * id and facing. When the task completes, the overlay is removed, the fragment's controls return,
 * and a PhotoFragment in calibration mode replaces the camera screen on the back stack.
 */
package com.norlador.uhandy.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlador.uhandy.R;
import com.norlador.uhandy.UIPresenter;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.photo.PhotoFragment;

public class CalibrationPresenter extends UIPresenter {

    private CameraFragment mFragment;
    private CameraController mCameraController;
    private Magnification mMagnification;

    CalibrationPresenter(CameraFragment fragment, CameraController cameraController, Magnification magnification) {
        mFragment = fragment;
        mCameraController = cameraController;
        mMagnification = magnification;

        // Inflated with no parent, so the constructor attaches the view nowhere; present receives
        // the parent.
        mView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.camera_calibration, null);
        init();
    }

    private void init() {
        Button cancelButton = (Button) mView.findViewById(R.id.calibration_camera_cancel);
        // This listener is replaced below, because setOnClickListener keeps only the last listener.
        cancelButton.setOnClickListener(v -> mFragment.getActivity().onBackPressed());

        Button captureButton = (Button) mView.findViewById(R.id.calibration_camera_capture);
        captureButton.setOnClickListener(v -> {
            // The calibration photo carries no ruler.
            CaptureTask captureTask = new CaptureTask(CaptureTask.MediaType.PHOTO, null, mLens, mMagnification.getMagnification(), null, mFragment.getCurrentCameraId(), mFragment.mFacing, new CaptureTask.CaptureCallback() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onCompleted(CaptureTask captureTask) {
                    // The overlay is taken off the fragment's view and its controls are shown
                    // before navigating, so they are back in place when the camera screen returns.
                    absent((ViewGroup) mFragment.getView());
                    mFragment.mControlPresenter.show();

                    // Drops the fragment's reference to this presenter once calibration has
                    // produced its photo.
                    mFragment.mCalibrationPresenter = null;

                    // addToBackStack(null) makes back return to the camera screen rather than
                    // leave it.
                    mFragment.getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, PhotoFragment.newInstance(PhotoFragment.ControlMode.CALIBRATION, captureTask), "PhotoFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });
            mCameraController.takePicture(captureTask);
        });

        cancelButton.setOnClickListener(v -> mFragment.onBackPressed());
    }

    /**
     * Must be non-null before present, since setupUI switches on it and a switch on a null enum
     * throws NullPointerException.
     */
    Photo.Lens mLens;

    void setLens(Photo.Lens lens) {
        mLens = lens;
    }

    @Override
    public void present(ViewGroup parent) {
        super.present(parent);
        setupUI();
    }

    private void setupUI() {
        TextView titleTextView = (TextView) mView.findViewById(R.id.calibration_camera_title);
        String lens = "";

        switch (mLens) {
            case LOW:
                lens = mFragment.getString(R.string.lens_low);
                break;

            case HIGH:
                lens = mFragment.getString(R.string.lens_hi);
                break;

            case PRO:
                lens = mFragment.getString(R.string.lens_pro);
                break;
        }

        String facing = "";
        if (mFragment.mFacing == CameraController.Facing.REAR) {
            facing = mFragment.getString(R.string.camera_back);
        } else {
            facing = mFragment.getString(R.string.camera_front);
        }
        // For a LOW lens on the rear camera this joins the lens_low text, the tools_calibration
        // text and the camera_back text in parentheses.
        String title = lens + " " + mFragment.getString(R.string.tools_calibration) + " (" + facing + ")";
        titleTextView.setText(title);

        TextView instructionTextView = (TextView) mView.findViewById(R.id.calibration_camera_instruction);
        switch (mLens) {
            case LOW:
                instructionTextView.setText(R.string.calibration_instruction_1_low);
                break;

            case HIGH:
            case PRO:
                instructionTextView.setText(R.string.calibration_instruction_1_hi);
                break;
        }
        // In FIT_HEIGHT mode the instruction gets a transparent background; every other mode gets
        // the dark one.
        if (mFragment.mScreenMode == PreviewPresenter.ScreenMode.FIT_HEIGHT) {
            instructionTextView.setBackgroundResource(android.R.color.transparent);
        } else {
            instructionTextView.setBackgroundResource(R.color.DarkBackground);
        }

        View referenceLine = mView.findViewById(R.id.calibration_camera_reference_line);
        // The reference line is shown only for LOW; HIGH and PRO hide it but keep its space.
        switch (mLens) {
            case LOW:
                referenceLine.setVisibility(View.VISIBLE);
                break;

            case HIGH:
            case PRO:
                referenceLine.setVisibility(View.INVISIBLE);
                break;
        }

        // LOW zooms 2x, HIGH and PRO 3x. Magnification's ratio is set only when the camera zooms,
        // so the two stay matched; without zoom support both are left unchanged.
        float ratio = mLens == Photo.Lens.HIGH || mLens == Photo.Lens.PRO ? 3f : 2f;
        if (mCameraController.isZoomSupported()) {
            mCameraController.zoom(ratio);
            mMagnification.setZoomRatio(ratio);
        }

    }
}
