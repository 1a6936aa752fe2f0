/*
 * Builds the calibration screen shown over a captured photo. It draws a ruler whose starting
 * length is the on-screen size of a known distance at the task's magnification, animates two hand
 * images beside its ends until the ruler is touched, and on save stores the ratio of the adjusted
 * to the starting length as a correction factor in SharedPreferences. The factor is keyed by
 * facing and lens, so each combination is calibrated separately, and a new save multiplies the
 * stored value. The constructor inflates the layout and wires everything in setupUI; adding it to
 * the screen is left to UIPresenter.
 */
package com.norlador.uhandy.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlador.uhandy.R;
import com.norlador.uhandy.UIPresenter;
import com.norlador.uhandy.camera.CameraController;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.widget.ScalableRulerView;

public class CalibrationPresenter extends UIPresenter {
    private Fragment mFragment;
    private ImageView righthand;
    private ImageView lefthand;
    private AnimationSet leftAnimationSet,rightAnimationSet;
    private CaptureTask mTask;
    private int mImageViewWidth;

    /**
     * imageViewWidth must be the laid-out width of the photo view, which PhotoFragment supplies
     * after layout.
     */
    public CalibrationPresenter(PhotoFragment frag, CaptureTask task, int imageViewWidth) {
        mFragment = frag;
        mTask = task;
        mView = LayoutInflater.from(frag.getContext()).inflate(R.layout.photo_calibration, null);

        mImageViewWidth = imageViewWidth;
        setupUI();
    }

    private void setupUI(){
        Button cancelBtn = (Button) mView.findViewById(R.id.calibration_photo_cancel);
        cancelBtn.setOnClickListener(view -> mFragment.getActivity().onBackPressed());

        TextView title = (TextView) mView.findViewById(R.id.calibration_photo_title);
        // Starts with the low-lens label so UNDEFINED still shows a title.
        String lens = mFragment.getString(R.string.lens_low);
        switch (mTask.lens) {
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
        String facing = (mTask.facing == CameraController.Facing.REAR) ?
                            mFragment.getString(R.string.camera_back) : mFragment.getString(R.string.camera_front);
        title.setText(lens + " " + mFragment.getString(R.string.tools_calibration) + " (" + facing + ")");

        TextView instruction = (TextView) mView.findViewById(R.id.calibration_photo_instruction);
        // UNDEFINED sets no text, leaving the layout's default instruction.
        switch (mTask.lens) {
            case LOW:
                instruction.setText(R.string.calibration_instruction_2_low);
                break;
            case HIGH:
            case PRO:
                instruction.setText(R.string.calibration_instruction_2_hi);
                break;
        }

        // Known distance: 1000 for LOW, 150 for HIGH, PRO and UNDEFINED; 25400 below is
        // micrometres per inch, turning xdpi into pixels per micrometre.
        final int len = mTask.lens == Photo.Lens.LOW ? 1000 : 150;
        // on-screen pixels per micrometre of the sample
        float pixelsPerMicron = (float) (mTask.magnification * mImageViewWidth
                            * Resources.getSystem().getDisplayMetrics().xdpi / 25400.0);
        // Truncates; e.g. magnification 0.1, width 1080, xdpi 400 gives about 1.7008 pixels per
        // unit, so 150 becomes 255.
        int rulerLength = (int) (len * pixelsPerMicron);

        final ScalableRulerView ruler = (ScalableRulerView) mView.findViewById(R.id.calibration_photo_ruler);
        ruler.setLength(rulerLength);

        lefthand = (ImageView) mView.findViewById(R.id.calibration_photo_hand_left);
        righthand = (ImageView) mView.findViewById(R.id.calibration_photo_hand_right);
        // Puts each hand 20 dp beyond its ruler end; with density 2 and rulerLength 255 the offset
        // is 40 + 127 = 167, using integer halving.
        float offset = mFragment.getResources().getDisplayMetrics().density * 20 + rulerLength/2;
        lefthand.setTranslationX(-offset);
        righthand.setTranslationX(offset);

        // Left hand slides 50 pixels left, right hand 50 pixels right, both fading as they move.
        leftAnimationSet = createAnimationSet(-50);
        rightAnimationSet = createAnimationSet(50);

        // Restarts both hand animations every second until the ruler is touched or the screen is
        // left.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stops reposting once the view leaves the window, ending the loop when the screen
                // closes.
                if (!mView.isAttachedToWindow()) {
                    return;
                }
                lefthand.startAnimation(leftAnimationSet);
                righthand.startAnimation(rightAnimationSet);
                // Restarting every second resets both animations to their first frame.
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(runnable);

        // Returning false leaves the touch to the ruler's own handling, so the first touch both
        // hides the hints and starts adjusting.
        ruler.setOnTouchListener((view, motionEvent) -> {
            handler.removeCallbacks(runnable);
            lefthand.setVisibility(View.GONE);
            righthand.setVisibility(View.GONE);
            return false;
        });

        Button btn = (Button) mView.findViewById(R.id.calibration_photo_save);
        btn.setOnClickListener(view -> {
            // E.g. stretching the ruler from 255 to 306 gives a ratio of 1.2.
            float ratio = ruler.getLength() / (float) rulerLength;

            Log.d("Jordan", "[save] new:" + ruler.getLength() + ", ori:" + rulerLength + ", ratio: " + ratio);
            SharedPreferences sp = mFragment.getContext().getSharedPreferences("Magnification", Context.MODE_PRIVATE);
            // Key is the enum names joined, such as REAR_HIGH, matching the restore button.
            String key = mTask.facing.name() + "_" + mTask.lens.name();
            // Multiplies the stored factor, default 1.0, so calibrations compound: 1.2 saved twice
            // stores 1.44.
            float magni = sp.getFloat(key, 1.0f) * ratio;
            // commit writes synchronously before the screen is left.
            sp.edit().putFloat(key, magni).commit();
            mFragment.getActivity().onBackPressed();
        });


        Button rbtn = (Button) mView.findViewById(R.id.calibration_photo_restore);
        rbtn.setOnClickListener(view -> {
            SharedPreferences sp = mFragment.getContext().getSharedPreferences("Magnification", Context.MODE_PRIVATE);
            String key = mTask.facing.name() + "_" + mTask.lens.name();
            float magni = sp.getFloat(key, 1.0f);

            // Shows the length the ruler would have without the stored factor; e.g. factor 1.2 and
            // rulerLength 255 give 212. Nothing is written back.
            int set = (int) (rulerLength / magni);
            Log.d("Jordan", "[restore] ratio:" + magni + ", rulerLength: " + rulerLength + ", set:" + set);
            ruler.setLength(set);
        });
    }

    /**
     * Shared interpolator; the view moves translate pixels horizontally while fading from opaque
     * to transparent over one second, then runs backwards, repeating without end.
     */
    private AnimationSet createAnimationSet (int translate) {
        AnimationSet aniSet = new AnimationSet(true);
        TranslateAnimation translateAnim = new TranslateAnimation(0.0f, translate, 0.0f, 0.0f);
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        aniSet.addAnimation(translateAnim);
        aniSet.addAnimation(alphaAnim);
        aniSet.setDuration(1000);
        aniSet.setRepeatCount(Animation.INFINITE);
        aniSet.setRepeatMode(Animation.REVERSE);
        return aniSet;
    }
}
