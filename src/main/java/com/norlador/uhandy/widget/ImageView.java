package com.norlador.uhandy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image view that shows the picture at a Uri, a photo file (file://...) or a data pack file
 * (asset:///datapack/...), decoded no larger than needed to fill the screen.
 */
public class ImageView extends android.widget.ImageView {
    private Bitmap mBitmap;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImage(Uri uri) {
        releaseImage();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream is = open(uri)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            // Halves the size while the longer side stays at least the screen's longer side, e.g.
            // a 4000 px photo on a 1920 px screen is decoded at 2000 px.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screenSide) {
                options.inSampleSize *= 2;
            }
            try (InputStream is = open(uri)) {
                mBitmap = BitmapFactory.decodeStream(is, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setImageBitmap(mBitmap);
    }

    /**
     * Clears the view and frees the decoded bitmap.
     */
    public void releaseImage() {
        setImageDrawable(null);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private InputStream open(Uri uri) throws IOException {
        // asset:///datapack/a.png names the asset "datapack/a.png"
        if ("asset".equals(uri.getScheme())) {
            return getContext().getAssets().open(uri.getPath().substring(1));
        }
        return new FileInputStream(uri.getPath());
    }
}
