/*
 * Builds a dialog that lists the camera fragment's rear and front cameras as radio buttons, one
 * group per facing. Each button is labelled with the camera's id, resolution, sensor size and
 * focal lengths. Checking a button writes its index into the fragment's mCameraChoices at once
 * and, if that facing is in use, closes and reopens the camera so the change shows live. OK writes
 * both indices to the "CAMERA" preferences, where CameraFragment.onCreate reads them on its next
 * creation. Leaving without OK keeps the live choice but saves nothing.
 */
package com.norlador.uhandy.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norlador.uhandy.R;
import com.norlador.uhandy.models.Camera;

import java.util.ArrayList;
import java.util.Arrays;

public class CameraSelectDialog extends DialogFragment {
    /**
     * Set again from the parent fragment on each onCreateDialog.
     */
    CameraFragment mCameraFragment;

    /**
     * The dialog is shown in the camera fragment's child fragment manager, so the camera fragment
     * is its parent, also when the system re-creates the dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCameraFragment = (CameraFragment) getParentFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, because the AlertDialog supplies its own container through
        // setView.
        View root = inflater.inflate(R.layout.dialog_camera_select, null);
        builder.setView(root);

        RadioGroup rearGroup = (RadioGroup) root.findViewById(R.id.radioGroup_rear);
        RadioGroup frontGroup = (RadioGroup) root.findViewById(R.id.radioGroup_front);

        ArrayList<RadioButton> rearRadioButtonList = new ArrayList<>();
        // Needs mCameraChoices to be set; if the fragment could not read the camera list, it is
        // null here.
        for(int i = 0; i < mCameraFragment.mCameraChoices.rearChoices.size(); i++) {
            Camera camera = mCameraFragment.mCameraChoices.rearChoices.get(i);
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(camera.id + ": " + camera.resolution +", "+ camera.sensorSize
                    +", " +
                    (camera.focalLength == null ? "" : Arrays.toString(camera.focalLength)));
            // Copied into a final local so that the listener keeps this button's index.
            final int position = i;
            rearRadioButtonList.add(radioButton);
            // The saved choice is checked before the listener is attached, so building the list
            // does not reopen the camera; an index of -1 checks no button.
            if(i == mCameraFragment.mCameraChoices.rearCamera) {
                radioButton.setChecked(true);
            }
            // Each listener unchecks the other buttons of its own facing by hand, so one button
            // stays checked per list. Those unchecks call their own listeners with isChecked
            // false, which do nothing.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        for(RadioButton rearRadioButton : rearRadioButtonList) {
                            if(rearRadioButton != radioButton)
                                rearRadioButton.setChecked(false);
                        }
                        // The index is stored before the reopen, because openCamera finds the
                        // camera id through getCurrentCameraId.
                        mCameraFragment.mCameraChoices.rearCamera = position;
                        if(mCameraFragment.mFacing == CameraController.Facing.REAR) {
                            mCameraFragment.closeCamera();
                            mCameraFragment.openCamera();
                        }
                    }
                }

            });
            rearGroup.addView(radioButton);
        }



        // The front list works the same way as the rear list, using frontCamera and the FRONT
        // facing.
        ArrayList<RadioButton> frontRadioButtonList = new ArrayList<>();
        for(int i = 0; i < mCameraFragment.mCameraChoices.frontChoices.size(); i++) {
            Camera camera = mCameraFragment.mCameraChoices.frontChoices.get(i);
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(camera.id + ": " + camera.resolution +", "+ camera.sensorSize
                    +", " +
                    (camera.focalLength == null ? "" : Arrays.toString(camera.focalLength)));
            final int position = i;
            frontRadioButtonList.add(radioButton);
            if(i == mCameraFragment.mCameraChoices.frontCamera) {
                radioButton.setChecked(true);
            }

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        for(RadioButton frontRadioButton : frontRadioButtonList) {
                            if(frontRadioButton != radioButton)
                                frontRadioButton.setChecked(false);
                        }
                        mCameraFragment.mCameraChoices.frontCamera = position;
                        if(mCameraFragment.mFacing == CameraController.Facing.FRONT) {
                            mCameraFragment.closeCamera();
                            mCameraFragment.openCamera();
                        }
                    }
                }

            });
            frontGroup.addView(radioButton);
        }

        // commit writes both indices before the dialog closes. A facing with no chosen camera is
        // saved as -1, which getCurrentCameraId later turns into "".
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getContext().getSharedPreferences("CAMERA", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("FRONT", mCameraFragment.mCameraChoices.frontCamera);
                editor.putInt("REAR", mCameraFragment.mCameraChoices.rearCamera);
                editor.commit();

                dialog.dismiss();
            }
        });

        return builder.create();
    }

}
