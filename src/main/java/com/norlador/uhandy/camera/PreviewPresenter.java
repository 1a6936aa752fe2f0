/*
 * Hosts the TextureView that shows the camera preview and sizes it to the fragment. start() begins
 * the preview at once if the view's surface exists, or else waits until it becomes available.
 * startPreview hands the SurfaceTexture to the CameraController, whose callbacks record the
 * confirmed preview size, lay the view out to fit the width, then report the start to the
 * CameraFragment. setScreenMode scales the view to the fragment's width or height at the preview's
 * aspect ratio, centres it and tells the fragment the new size. Camera errors are shown through
 * the fragment.
 */
package com.norlador.uhandy.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.norlador.uhandy.UIPresenter;

public class PreviewPresenter extends UIPresenter {
    enum ScreenMode{
        FIT_WIDTH,
        FIT_HEIGHT
    }

    private CameraFragment mFragment;
    private CameraController mCameraController;
    private Size mPreviewSize;

    public PreviewPresenter(CameraFragment fragment, CameraController cameraController) {
        mFragment = fragment;
        mCameraController = cameraController;
        mView = new TextureView(fragment.getContext());
    }

    public void start(final CameraController.CaptureMode mode, final Handler handler){
        Log.d("Kerry", "[PreviewPresenter] start:"+Thread.currentThread().getId());
        if(((TextureView)mView).isAvailable()){
            startPreview(mode,handler);
        } else {
            ((TextureView)mView).setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) { return false; }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    startPreview(mode,handler);
                }
            });
        }
    }

    private void startPreview(final CameraController.CaptureMode mode, Handler handler){
        try {
            mCameraController.startPreview(((TextureView)mView).getSurfaceTexture(), mode, new CameraController.PreviewStateCallback(){
                @Override
                public void onPreviewSizeConfirmed(Size size) {
                    Log.d("Kerry", "[PreviewPresenter] onPreviewSizeConfirmed:"+Thread.currentThread().getId());
                    // onPreviewStarted passes mPreviewSize on, which is still null unless this
                    // callback ran first; setScreenMode needs it as well.
                    mPreviewSize = size;
                    setScreenMode(ScreenMode.FIT_WIDTH);
                }

                @Override
                public void onPreviewStarted() {
                    mFragment.onPreviewStarted(mPreviewSize);
                }
            }, handler);
        }catch (CameraAccessException exception){
            mFragment.showCameraError("Failed to start preview. "+exception.getMessage());
        }
    }

    public void stop(){
        // A surface made later (the view attached again) must not start a preview on this
        // stopped run's handler.
        ((TextureView)mView).setSurfaceTextureListener(null);
        try {
            mCameraController.stopPreview();
        }catch (CameraAccessException exception){
            mFragment.showCameraError("Failed to stop preview. "+exception.getMessage());
        }
    }

    public void setScreenMode(ScreenMode mode){
        int width, height;
        try
        {
            // When swapped dimensions are reported, the preview's width and height are exchanged
            // before fitting.
            final boolean swappedDimensions = CameraUtils.getSwapDimensions(mFragment.getContext(), mCameraController.getSensorOrientation());
            if (swappedDimensions){
                width = mPreviewSize.getHeight();
                height = mPreviewSize.getWidth();
            }else{
                width = mPreviewSize.getWidth();
                height = mPreviewSize.getHeight();
            }

            // The cast requires the TextureView to sit in a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();

            int viewWidth = mFragment.getView().getWidth();
            int viewHeight = mFragment.getView().getHeight();
            // E.g. swapped size 1080×1920 in a 1080×2160 view: FIT_WIDTH gives 1080×1920 with top
            // margin 120; FIT_HEIGHT gives 1215×2160 with left margin -67, so the view extends
            // past both sides.
            if(mode == ScreenMode.FIT_HEIGHT){
                params.height = viewHeight;
                params.width = (int)((float)width*((float)params.height/height));
                params.leftMargin = (viewWidth - params.width) / 2;
                params.topMargin = 0;
            }else{
                params.width = viewWidth;
                params.height = (int)((float)height*((float)params.width/width));
                params.topMargin = (viewHeight - params.height) / 2;
                params.leftMargin = 0;
            }
            mView.setLayoutParams(params);
            mView.requestLayout();
            mFragment.onPreviewViewSizeChanged(params.width,params.height);
        }catch (CameraException exception){
            mFragment.showCameraError("Failed to start preview. Error: "+exception.getMessage());
        }
    }

    public TextureView getView(){
        return (TextureView)mView;
    }
}
