package com.norlador.uhandy.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norlador.uhandy.models.Photo;

/**
 * The camera's lens selector: a tap on the magnification text opens or closes the dropdown menu,
 * whose children are the LOW, HIGH and PRO choices in that order. A choice closes the menu, marks
 * its child selected and is reported to the toggle listener.
 */
public class DropdownMenuLensTypeLayout {
    private static final Photo.Lens[] LENSES = {Photo.Lens.LOW, Photo.Lens.HIGH, Photo.Lens.PRO};
    private ViewGroup mDropdownMenu;
    private OnToggleListener mListener;

    public DropdownMenuLensTypeLayout(Context context, View dropdownMenu, View magnificationText) {
        mDropdownMenu = (ViewGroup) dropdownMenu;
        mDropdownMenu.setVisibility(View.GONE);
        magnificationText.setOnClickListener(v -> mDropdownMenu.setVisibility(
                mDropdownMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        for (int i = 0; i < LENSES.length; i++) {
            final Photo.Lens lens = LENSES[i];
            mDropdownMenu.getChildAt(i).setOnClickListener(v -> select(lens));
        }
    }

    public void setOnToggleListener(OnToggleListener listener) {
        mListener = listener;
    }

    public void select(Photo.Lens lens) {
        mDropdownMenu.setVisibility(View.GONE);
        for (int i = 0; i < LENSES.length; i++) {
            mDropdownMenu.getChildAt(i).setSelected(LENSES[i] == lens);
        }
        if (mListener != null) {
            mListener.onToggle(lens);
        }
    }

    public interface OnToggleListener {
        void onToggle(Photo.Lens lens);
    }
}
