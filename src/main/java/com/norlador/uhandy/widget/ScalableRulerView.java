package com.norlador.uhandy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal ruler centred in the view, with a tick every tenth of its length, that the user
 * stretches or shrinks by dragging one finger away from or towards the centre, or by a pinch.
 */
public class ScalableRulerView extends View {
    private Paint mPaint;
    private float mLength;
    /** Length and finger span when the current drag started; a NaN span means not started yet. */
    private float mStartLength;
    private float mStartSpan = Float.NaN;

    public ScalableRulerView(Context context) {
        super(context);
        init();
    }

    public ScalableRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScalableRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setLength(int length) {
        mLength = length;
        invalidate();
    }

    public int getLength() {
        return Math.round(mLength);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content height is 48dp
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = (getWidth() - mLength) / 2f;
        float centerY = getHeight() / 2f;
        float tick = getHeight() / 4f;
        canvas.drawLine(left, centerY, left + mLength, centerY, mPaint);
        // Ends and middle get full ticks, the other tenths half ticks.
        for (int i = 0; i <= 10; i++) {
            float x = left + mLength * i / 10f;
            float h = i % 5 == 0 ? tick : tick / 2;
            canvas.drawLine(x, centerY - h, x, centerY + h, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A finger came or went: the next move starts a new drag from the current length.
                mStartSpan = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger: the ruler end follows it, so the span is twice its distance from
                // the centre; two fingers: the distance between them.
                float span = event.getPointerCount() > 1 ? Math.abs(event.getX(0) - event.getX(1))
                        : 2 * Math.abs(event.getX() - getWidth() / 2f);
                if (Float.isNaN(mStartSpan)) {
                    mStartSpan = span;
                    mStartLength = mLength;
                } else {
                    mLength = Math.max(1, mStartLength + span - mStartSpan);
                    invalidate();
                }
                break;
        }
        return true;
    }
}
