/*
 * Sizes the on-screen scale bar and computes the magnification shown with it. The bar's pixel
 * length is mRulerNumber times a factor built from the view width, a base constant, an
 * aspect-ratio correction, the lens, the zoom and a stored calibration per facing and lens.
 * updateUI steps mRulerNumber by a tick to keep the bar near 13–18% of the view width, then
 * derives the magnification. setViewSize must come before setLens or setZoomRatio, since each
 * setter calls updateUI, which reads mViewSize.
 */
package com.norlador.uhandy.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlador.uhandy.R;
import com.norlador.uhandy.models.Photo;

public class Magnification {
    private Context mContext;
    private CameraController.Facing mFacing;
    private TextView mMagText;
    private View     mRulerBar;
    private TextView mRulerText;

    private Size  mViewSize;
    private float mBaseMag = 0.135f;
    /**
     * The bar's label; stays a multiple of mRulerNumberTick and never drops below one tick.
     */
    private float mRulerNumber = 1000.0f;
    private float mRulerNumberTick = 50.0f;
    private float mMagnification;
    private float mLensFactor = 1.0f;
    private float mZoomRatio = 1.0f;
    private float mAspectRatioFactor;
    private float mCalibrationFactor = 1.0f;

    Magnification(Context context, View view, CameraController.Facing facing, Size size){
        mContext = context;
        mMagText = (TextView)view.findViewById(R.id.textView_magnification);
        mRulerBar = view.findViewById(R.id.view_ruler_bar);
        mRulerText = (TextView)view.findViewById(R.id.textView_ruler_mag);
        mFacing = facing;
        // E.g. width 1080, height 1920: 1920 / 1080 ≈ 1.78 is not near 4:3, so the factor is 1920
        // / 4 × 3 / 1080 ≈ 1.33.
        if(Math.abs( (float)size.getHeight()/size.getWidth() - 1.333f ) > 0.1f ){
            //Preview size ratio != 4:3
            mAspectRatioFactor = size.getHeight()/ 4f * 3;
            mAspectRatioFactor = mAspectRatioFactor/ size.getWidth();
        }else{
            mAspectRatioFactor = 1.0f;
        }
    }

    public float getMagnification(){
        return mMagnification/mViewSize.getWidth();
    }

    public void setViewSize(int width, int height) {
        mViewSize = new Size(width,height);
        updateUI();
    }

    public void setLens(Photo.Lens lens){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Magnification", Context.MODE_PRIVATE);
        // Keyed like "FRONT_HIGH"; 1.0 when no calibration is stored.
        mCalibrationFactor = sharedPreferences.getFloat(mFacing.name()+"_"+lens.name(),1.0f);
        float oldLensFactor = mLensFactor;
        switch (lens){
            case LOW:
                mRulerNumberTick = 50.0f;
                mLensFactor = 1.0f;
                break;
            case HIGH:
                mRulerNumberTick = 20.0f;
                mLensFactor = 3.0f;
                break;
            case PRO:
                mRulerNumberTick = 10.0f;
                mLensFactor = 4.38f;
                break;
        }
        mRulerNumber = mRulerNumber * (oldLensFactor/mLensFactor);
        // Keeps the bar's physical length: going from LOW to HIGH turns 1000 into 333.3, which
        // rounds to 17 ticks of 20, giving 340.
        mRulerNumber = Math.max(mRulerNumberTick,Math.round(mRulerNumber/mRulerNumberTick)*mRulerNumberTick);
        updateUI();
    }

    public void setZoomRatio(float value){
        mZoomRatio = value;
        updateUI();
    }

    private void updateUI() {
        ViewGroup.LayoutParams params = mRulerBar.getLayoutParams();
        float k = mViewSize.getWidth()*mBaseMag/1000.0f*mAspectRatioFactor*mLensFactor*mZoomRatio*mCalibrationFactor;
        float targetWidth = mRulerNumber*k;
        float maxWidth = mViewSize.getWidth() * 0.18f;
        float minWidth = mViewSize.getWidth() * 0.13f;
        // At most one tick per call; e.g. width 1080 with all factors 1 gives k ≈ 0.146, so 1000
        // draws ≈ 146 px, inside 140–194 px.
        if(targetWidth > maxWidth && mRulerNumber > mRulerNumberTick){
            mRulerNumber = mRulerNumber-mRulerNumberTick;
            targetWidth = mRulerNumber*k;
        }else if(targetWidth < minWidth){
            mRulerNumber = mRulerNumber + mRulerNumberTick;
            targetWidth = mRulerNumber*k;
        }
        params.width = (int)targetWidth;
        mRulerBar.setLayoutParams(params);
        mRulerText.setText(String.valueOf((int)mRulerNumber));
        // Pixels / xdpi × 2.54 × 10000 is the bar's on-screen length in micrometres, divided by
        // the value the bar stands for.
        mMagnification = (float)(targetWidth/ Resources.getSystem().getDisplayMetrics().xdpi*2.54*10000 / mRulerNumber);
        mMagText.setText((int)(mMagnification) + " x");
    }
}
