/*
 * Shows a dialog of camera tools over the camera screen: ruler and flashlight toggles, a disabled
 * count button, calibration, stages and a full-screen toggle. The buttons act on the camera screen
 * through the controller, presenter, fragment and view stored by newInstance. Most of them dismiss
 * the dialog after acting, and a tap on the background layout dismisses it too. Toggles start from
 * the current state of the ruler view, the flash and the fragment's screen mode.
 */
package com.norlador.uhandy.camera;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.norlador.uhandy.R;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;

public class ToolboxFragment extends DialogFragment {
    /**
     * Static fields are set only by newInstance. They are shared by every instance, so a fragment
     * the system re-creates would see whatever the last newInstance call stored (a camera screen
     * that is gone, or nothing after a process restart); such a fragment closes at once instead.
     */
    private static CameraController mCameraController;
    private static ControlPresenter mControlPresenter;
    private static CameraFragment mCameraFragment;
    private static View mView;
    private Context mContext;

    public static ToolboxFragment newInstance(CameraController cameraController,ControlPresenter presenter,CameraFragment cameraFragment){
        ToolboxFragment fragment = new ToolboxFragment();
        mControlPresenter = presenter;
        mCameraController = cameraController;
        mCameraFragment = cameraFragment;
        // The camera fragment's root view, searched later for the ruler view.
        mView = cameraFragment.getView();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Toolbox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_toolbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
            return;
        }
        // Lets the dialog window lay out beyond the screen's bounds.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        View toolboxLayout = view.findViewById(R.id.layout_toolbox);
        // Tapping the backdrop closes the toolbox.
        toolboxLayout.setOnClickListener((View v) ->{
            dismiss();
        });

        setRulerButton(view);
        setFlashlightButton(view);
        Button button;
        //Count Button
        button = (Button)view.findViewById(R.id.button_count);
        // The count tool is disabled and gets no listener.
        button.setEnabled(false);

        //Calibration Button
        button = (Button)view.findViewById(R.id.button_calibration);
        button.setOnClickListener((View v) ->{
            // The dialog closes and the controls hide before calibration opens in PHOTO mode. The
            // presenter is made once, sharing the control presenter's Magnification, and is given
            // the current lens on every tap before it is shown.
            dismiss();
            mCameraFragment.mControlPresenter.hide();

            mCameraFragment.setCaptureMode(CameraController.CaptureMode.PHOTO);

            if(mCameraFragment.mCalibrationPresenter == null)
            mCameraFragment.mCalibrationPresenter = new CalibrationPresenter(mCameraFragment,mCameraController,mCameraFragment.mControlPresenter.mMagnification);

            mCameraFragment.mCalibrationPresenter.setLens(mCameraFragment.mControlPresenter.getLensType());
            mCameraFragment.mCalibrationPresenter.present((ViewGroup)mCameraFragment.getView());
        });

        setStageButton(view);
        setFullScreenButton(view);
    }

    private void setRulerButton(View view){
        ToggleButton rulerButton = (ToggleButton) view.findViewById(R.id.button_ruler);
        // The ruler lives in the camera screen's view, not the dialog, so its state outlasts the
        // dialog.
        View ruler = mView.findViewById(R.id.view_ruler);
        rulerButton.setChecked(ruler.getVisibility() == View.VISIBLE);
        rulerButton.setOnCheckedChangeListener((buttonView, isChecked) ->{
            if(isChecked){
                ruler.setVisibility(View.VISIBLE);
                AmplitudeEventSender.getInstance().sendEventOnly("camera: turn scale on");
            } else {
                // INVISIBLE keeps the ruler's layout space, so hiding it moves nothing else.
                ruler.setVisibility(View.INVISIBLE);
                AmplitudeEventSender.getInstance().sendEventOnly("camera: turn scale off");
            }

            dismiss();
        });
    }

    private void setFlashlightButton(View view){
        ToggleButton flashlightButton = (ToggleButton) view.findViewById(R.id.button_flashlight);
        // The toggle always shows the flash state, but only supported devices get a listener;
        // elsewhere toggling changes neither the flash nor the dialog.
        boolean isSupported = mCameraController.isFlashLightSupported();
        flashlightButton.setChecked(mCameraController.isFlashLightOn());
        if(isSupported){
            flashlightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mCameraController.setFlashLightOn(isChecked);
                    if(isChecked){
                        AmplitudeEventSender.getInstance().sendEventOnly("camera: turn flash on");
                    } else {
                        AmplitudeEventSender.getInstance().sendEventOnly("camera: turn flash off");
                    }

                    dismiss();
                }
            });
        }
    }

    private void setStageButton(View view){
        Button button = (Button)view.findViewById(R.id.button_stage);
        button.setOnClickListener((View v) ->{
            // The gesture property is added before the stage event is closed and sent.
            AmplitudeEventSender.getInstance().addSessionEventProperty("camera: go to stages", "gesture", "press button");
            AmplitudeEventSender.getInstance().closeSessionAndSendEvent("camera: go to stages");
            dismiss();
            mCameraFragment.showStageFragment();
        });
    }

    private void setFullScreenButton(View view){
        ToggleButton button = (ToggleButton) view.findViewById(R.id.button_fullscreen);
        // Checked means FIT_HEIGHT, which fills the screen's height and may extend past its sides;
        // unchecked returns to FIT_WIDTH.
        button.setChecked(mCameraFragment.mScreenMode == PreviewPresenter.ScreenMode.FIT_HEIGHT);
        button.setOnCheckedChangeListener((buttonView, isChecked) ->{
            if(isChecked){
                mCameraFragment.setScreenMode(PreviewPresenter.ScreenMode.FIT_HEIGHT);
            } else {
                mCameraFragment.setScreenMode(PreviewPresenter.ScreenMode.FIT_WIDTH);
            }

            dismiss();
        });
    }
}
