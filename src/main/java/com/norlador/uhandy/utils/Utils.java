package com.norlador.uhandy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Size;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imageutils.JfifUtil;
import com.norlador.uhandy.uHandyApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for files, the bundled data pack (assets under "datapack/") and bitmaps.
 */
public class Utils {
    private static final String DATA_PACK_FOLDER = "datapack/";

    /**
     * A null array (an absent camera capability) holds nothing.
     */
    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int i : array) {
            if (i == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new file in the public album: type 1 a photo (.jpg), type 2 a video (.mp4), null for any
     * other type. Names like MICRO_20190131_235959_123.jpg sort by capture time.
     */
    public static File getOutputMediaFile(int type) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        switch (type) {
            case 1:
                return new File(uHandyApplication.getPublicAlbumStorageDir(), "MICRO_" + time + ".jpg");
            case 2:
                return new File(uHandyApplication.getPublicAlbumStorageDir(), "MICRO_" + time + ".mp4");
            default:
                return null;
        }
    }

    /**
     * The EXIF orientation of the JPEG in degrees (0, 90, 180 or 270); 0 when it has none.
     */
    public static int getJpegOrientation(byte[] jpeg) throws IOException {
        try (InputStream is = new ByteArrayInputStream(jpeg)) {
            return JfifUtil.getAutoRotateAngleFromOrientation(JfifUtil.getOrientation(is));
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Opens a file of the data pack, e.g. "en.json" is the asset "datapack/en.json"; null when the
     * pack has no such file.
     */
    public static InputStream getInputStreamFromDataPack(Context context, String name) {
        try {
            return context.getAssets().open(DATA_PACK_FOLDER + name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The Uri of a data pack file, e.g. asset:///datapack/stage1.png, as Fresco loads it.
     */
    public static Uri getUriFromDataPack(String name) {
        return Uri.parse("asset:///" + DATA_PACK_FOLDER + name);
    }

    /**
     * Reads only the image size; the stream is reset to where it was, so it can be decoded next.
     */
    public static Size decodeBitmapBounds(InputStream is) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, null, options);
        is.reset();
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image stretched to a new mutable width x height bitmap that can be drawn on.
     */
    public static Bitmap decodeBitmap(InputStream is, int width, int height) throws IOException {
        Size size = decodeBitmapBounds(is);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Skip pixels the target size cannot show, e.g. a 4000 px wide image for 1000 px gives 4.
        options.inSampleSize = Math.max(1, Math.min(size.getWidth() / width, size.getHeight() / height));
        Bitmap source = BitmapFactory.decodeStream(is, null, options);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(source, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return bitmap;
    }

    /**
     * Loads the image at the Uri into the view, resized to the view when it has been laid out.
     */
    public static void setFrescoImage(SimpleDraweeView view, Uri uri) {
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri);
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            request.setResizeOptions(new ResizeOptions(view.getWidth(), view.getHeight()));
        }
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request.build())
                .build());
    }
}
