package com.norlador.uhandy.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

/**
 * Static helpers for sizes and small view animations.
 */
public class ViewUtils {

    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Height of the system status bar in px; 0 when the system has no such dimension.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Fades the view to half opacity; setting alpha 1 shows it fully again.
     */
    public static void dim(View view) {
        view.setAlpha(0.5f);
    }

    /**
     * Scales the view about its centre up to scale, repeated repeatCount more times in
     * repeatMode (Animation.RESTART or Animation.REVERSE); (1.5f, 1, REVERSE) grows by half and
     * shrinks back once.
     */
    public static void bounce(View view, float scale, int repeatCount, int repeatMode) {
        ScaleAnimation animation = new ScaleAnimation(1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        animation.setRepeatCount(repeatCount);
        animation.setRepeatMode(repeatMode);
        view.startAnimation(animation);
    }

    /**
     * Overshoots the end and settles on it as a damped wave: a smaller amplitude damps faster, a
     * higher frequency swings more often.
     */
    public static class BounceInterpolator implements Interpolator {
        private double mAmplitude;
        private double mFrequency;

        public BounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float) (1 - Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time));
        }
    }
}
