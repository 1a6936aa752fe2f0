/*
 * Runs a one-time guided tour of highlighted views for one screen and records in private shared
 * preferences that the tour has been shown. Callers check isFirstRun, build a helper for the same
 * activity and fragment, add targets with the chained setTutorial calls in the order they should
 * appear, optionally attach a listener, and then call start. start writes false under the screen's
 * key before showing the sequence, so later isFirstRun calls for that screen return false even if
 * the user leaves the tour early.
 */
package com.norlador.uhandy.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.norlador.uhandy.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

public class TutorialHelper {
    private static final String MAIN_ACTIVITY = "MainActivity";

    /**
     * A screen counts as first run until start() has stored false under its key, so a missing key
     * reads as true. The key is the fragment's tag, or MAIN_ACTIVITY when fragment is null.
     */
    public static boolean isFirstRun(Activity activity, Fragment fragment) {
        SharedPreferences sharedPref = activity.getSharedPreferences("uhandyFirstRun", Activity.MODE_PRIVATE);
        if (fragment != null) {
            Log.d("MARS_TUTORIAL", " ? => "+sharedPref.getBoolean(fragment.getTag(), true));
            return sharedPref.getBoolean(fragment.getTag(), true);
        }
        return sharedPref.getBoolean(MAIN_ACTIVITY, true);
    }

    private Activity mActivity;
    private Fragment mFragment;
    private TapTargetSequence mTapTargetSequence;

    public TutorialHelper(Activity activity, Fragment fragment) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.mTapTargetSequence = new TapTargetSequence(this.mActivity);
        // Cancelling one target moves on to the next target instead of ending the whole sequence,
        // and a tap outside a target's outer circle counts as such a cancel.
        this.mTapTargetSequence.continueOnCancel(true);
        this.mTapTargetSequence.considerOuterCircleCanceled(true);
    }

    public TutorialHelper setTutorial(View target, String text) {
        TapTarget tapTarget = TapTarget.forView(target, text)
                .targetRadius(70)
                .tintTarget(false)
                .outerCircleColorInt(mActivity.getResources().getColor(R.color.colorPrimary));
        // Each call appends to the sequence's queue, so the order of setTutorial calls is the
        // order the targets are shown.
        mTapTargetSequence.targets(tapTarget);
        return this;
    }

    public TutorialHelper setTutorial(View target, String text, int targetRadius) {
        TapTarget tapTarget = TapTarget.forView(target, text)
                .targetRadius(targetRadius)
                .descriptionTextSize(40)
                .tintTarget(false)
                .outerCircleColorInt(mActivity.getResources().getColor(R.color.colorPrimary));
        mTapTargetSequence.targets(tapTarget);
        return this;
    }

    public TutorialHelper setTutorial(TapTarget tapTarget) {
        mTapTargetSequence.targets(tapTarget);
        return this;
    }

    public TutorialHelper setListener(TapTargetSequence.Listener listener) {
        mTapTargetSequence.listener(listener);
        return this;
    }

    public void start() {
        SharedPreferences sharedPref = mActivity.getSharedPreferences("uhandyFirstRun", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (mFragment == null) {
            editor.putBoolean(MAIN_ACTIVITY, false);
        }else{
            editor.putBoolean(mFragment.getTag(), false);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isFirstRun in this process already sees false when this returns.
        editor.apply();
        mTapTargetSequence.start();
    }
}
