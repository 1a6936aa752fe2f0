/*
 * Lets the user pinch-zoom and drag the image shown by the view, keeping zoom and pan in one
 * matrix that onDraw applies to the canvas before the parent draws. onTouchEvent feeds each event
 * to a scale detector and then, depending on the two-finger setting, to a gesture detector that
 * pans when zoomed in and reports single taps through the view's own OnClickListener. After each
 * pan and at the end of each pinch, checkBorder shifts the matrix so the mapped view bounds still
 * cover the view, and a pinch ending below 1x resets it.
 */
package com.norlador.uhandy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends ImageView {

    /**
     * Product of all pinch scale factors since the last reset, so 1 means unzoomed.
     */
    private float mCurrentScale = 1f;
    /**
     * Pivot for scaling, where 0 means unset; onScale fills in the view centre, and nothing else
     * writes these fields.
     */
    private float currentMidX;
    private float currentMidY;
    private Matrix mTransMatrix;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnClickListener mClickListener;
    private boolean isTwoFingerMove = false;
    private boolean canScale = true;

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTransMatrix = new Matrix();

        ScaleGestureDetector.SimpleOnScaleGestureListener scaleDetectorListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Pinch factors of 1.2 then 1.1 leave mCurrentScale at 1.32, and the same factors
                // scale the matrix below, so the two stay in step until reset.
                mCurrentScale = mCurrentScale * scaleFactor;

                // Width and height are 0 until layout, so the centre is taken on the first scale
                // rather than in init.
                if (currentMidX == 0) {
                    currentMidX = getWidth() / 2f;
                }

                if (currentMidY == 0) {
                    currentMidY = getHeight() / 2f;
                }

                mTransMatrix.postScale(scaleFactor, scaleFactor, currentMidX, currentMidY);

                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // After a reset to the identity matrix the mapped rect equals the view bounds, so
                // checkBorder then finds nothing to move.
                if (mCurrentScale < 1) {
                    reset();
                }
                Log.d("MARS_PHOTO", "SCALE = "+mCurrentScale);
                checkBorder();
            }
        };
        mScaleDetector = new ScaleGestureDetector(getContext(), scaleDetectorListener);

        GestureDetector.SimpleOnGestureListener gestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only support pan if img is scaled
                if (mCurrentScale > 1f) {
                    // Scroll distances are the previous position minus the new one, so negating
                    // them moves the image with the finger.
                    mTransMatrix.postTranslate(-distanceX, -distanceY);
                    invalidate();
                    checkBorder();
                }
                return true;
            }
        };
        mGestureDetector = new GestureDetector(getContext(), gestureDetectorListener);
    }

    private void checkBorder() {
        RectF rect = getDisplayRect(mTransMatrix);
        float deltaX = 0, deltaY = 0;
        boolean isMove = false;
        // With width 100 and a mapped rect from 10 to 130, left > 0 gives deltaX -10, moving the
        // image to 0..120; if both checks on one axis fire, the later right or bottom one wins.
        if (rect.left > 0) {
            deltaX = -rect.left;
            isMove = true;
        }
        if (rect.top > 0) {
            deltaY = -rect.top;
            isMove = true;
        }
        if (rect.right < getWidth()) {
            deltaX = getWidth() - rect.right;
            isMove = true;
        }
        if (rect.bottom < getHeight()) {
            deltaY = getHeight() - rect.bottom;
            isMove = true;
        }

        if (isMove) {
            mTransMatrix.postTranslate(deltaX, deltaY);
            invalidate();
        }
    }

    /**
     * Maps the view's bounds, in its own coordinates, through the matrix to find where the image
     * now sits.
     */
    private RectF getDisplayRect(Matrix matrix) {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(r);
        return r;
    }

    private void reset() {
        mTransMatrix.reset();
        mCurrentScale = 1f;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When canScale is false no detector sees events, yet the method still returns true, so
        // the view keeps consuming touches.
        if (canScale) {
            mScaleDetector.onTouchEvent(event);

            // In two-finger mode taps and pans reach the gesture detector only while more than one
            // pointer is down; otherwise they are held back while a pinch is in progress, so a
            // pinch does not also pan.
            if (isTwoFingerMove) {
                if (event.getPointerCount() > 1) {
                    mGestureDetector.onTouchEvent(event);
                }
            } else {
                if (!mScaleDetector.isInProgress()) {
                    mGestureDetector.onTouchEvent(event);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring around the concat keeps the matrix from affecting any drawing done
        // on this canvas afterwards.
        int saveCount = canvas.save();
        canvas.concat(mTransMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public void setTwoFingerMove(boolean isTwoFingerMove) {
        this.isTwoFingerMove = isTwoFingerMove;
    }

    public boolean getTwoFingerMove() {
        return isTwoFingerMove;
    }

    public void setCanScale(boolean canScale) {
        this.canScale = canScale;
    }

    public boolean getCanScale() {
        return canScale;
    }

    /**
     * Takes the nested OnClickListener rather than the View one, so it is an overload, and it is
     * called only for single taps the gesture detector confirms are not double taps.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.mClickListener = listener;
    }

    public interface OnClickListener {
        void onClick();
    }
}
