/*
 * Subclasses set mView; present and absent add or remove it only when needed, checked with
 * indexOfChild, so repeated calls change nothing, and a null view means nothing is done.
 */
package com.norlador.uhandy;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base UIPresenter
 */
public abstract class UIPresenter {
    protected View mView;

    /**
     * mView 是可重复使用的 View
     * Presenter 自己處理 addView, removeView
     *
     * @param viewGroup UIPresenter's container
     */
    public void present(ViewGroup viewGroup) {
        if (mView != null && viewGroup.indexOfChild(mView) < 0) {
            viewGroup.addView(mView);
        }
    }

    public boolean isPresented(ViewGroup viewGroup) {
        // True only when mView is a direct child of this container.
        return (mView != null && viewGroup.indexOfChild(mView) >= 0);
    }

    public void absent(ViewGroup viewGroup) {
        if (mView != null && viewGroup.indexOfChild(mView) >= 0) {
            viewGroup.removeView(mView);
        }
    }
}
