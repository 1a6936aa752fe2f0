/*
 * A compatibility button that also holds a completion flag, set through setComplete, and draws
 * itself exactly as its parent button class does.
 */
package com.norlador.uhandy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class TaskButton extends AppCompatButton {
    /**
     * False until setComplete is called, since no constructor sets it.
     */
    private boolean isComplete;

    public TaskButton(Context context) {
        super(context);
    }

    public TaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
