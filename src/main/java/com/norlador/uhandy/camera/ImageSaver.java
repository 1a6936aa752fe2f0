/*
 * When run, copies a captured JPEG out of its Image and closes the Image, then takes the
 * orientation from the JPEG, or from the task's jpegOrientation if that read fails. It then either
 * writes the bytes unchanged or decodes them to rotate, mirror front-camera shots and draw the
 * ruler before re-encoding. A written file is added to MediaStore, and its path, or null on a
 * failed write, goes to the listener. A missing output file or image returns early without calling
 * the listener.
 */
package com.norlador.uhandy.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;
import android.provider.MediaStore;
import android.util.Log;

import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.models.Ruler;
import com.norlador.uhandy.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ImageSaver implements Runnable{
    private CaptureTask mCaptureTask;
    /**
     * Closed and cleared once its bytes are copied, so a second run only logs that the image is
     * empty.
     */
    private Image mImage;
    private OnSaveCompletedListener mListener;
    private Context mContext;

    private ImageSaver(Context context, CaptureTask task, OnSaveCompletedListener listener) {
        mContext = context;
        mCaptureTask = task;
        mListener = listener;
    }

    ImageSaver(Context context,Image image, CaptureTask task, OnSaveCompletedListener listener) {
        this(context,task,listener);
        mImage = image;
    }

    @Override
    public void run() {
        // A null file ends the run with only a log entry; the listener is not called.
        File file = Utils.getOutputMediaFile(1);
        if (file == null) {
            Log.e("uHandy", "Error creating media file");
            return;
        }

        if(mImage == null){
            Log.e("uHandy", "Image is empty");
            return;
        }

        // Copy before close: an Image's plane buffers are invalid once it is closed, and closing
        // frees the frame for its reader.
        byte[] bytes = readBytesFromJPEGImage(mImage);
        mImage.close();
        mImage = null;

        int orientation;
        try {
            // The task's jpegOrientation is used only when reading the JPEG throws.
            orientation = Utils.getJpegOrientation(bytes);
        } catch (IOException error) {
            orientation = mCaptureTask.jpegOrientation;
        }

        boolean saved;
        // Pixels change only for the front camera, a non-zero rotation or a ruler; otherwise the
        // camera's JPEG bytes are written as they are.
        if(mCaptureTask.facing == CameraController.Facing.FRONT || orientation != 0 || mCaptureTask.ruler != null){
            BitmapFactory.Options option=new BitmapFactory.Options();
            // Mutable so drawRuler's Canvas can draw on it when no transform replaces it.
            option.inMutable=true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, option);
            if(orientation != 0 || mCaptureTask.facing == CameraController.Facing.FRONT) {
                Matrix matrix = new Matrix();
                if (orientation != 0) matrix.postRotate(orientation);
                // Scaling after rotating mirrors the rotated frame: a front shot at 90 degrees is
                // turned first, then flipped left to right.
                if (mCaptureTask.facing == CameraController.Facing.FRONT) matrix.postScale(-1.f,1.f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, option.outWidth,option.outHeight, matrix, true);
            }
            // Drawn after the transform so the ruler lands on the final frame and its text is not
            // mirrored.
            if (mCaptureTask.ruler != null) {
                drawRuler(bitmap);
            }
            saved = saveToFile(bitmap, file);
            bitmap.recycle();
        }else{
            saved = saveToFile(bytes, file);
        }

        // A failed write adds nothing to MediaStore and reaches the listener with no path.
        if (saved) {
            insertMediaStore(file, System.currentTimeMillis());
        }
        mListener.onSaveCompleted(saved ? file.getAbsolutePath() : null);
    }

    private byte[] readBytesFromJPEGImage(Image image){
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte bytes[] = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Ruler values are fractions of the bitmap size: leftMargin 0.1 and width 0.2 on a 4000 px
     * wide image put the bar from x 400 to 1200.
     */
    private void drawRuler(Bitmap bitmap){
        Canvas canvas = new Canvas(bitmap);
        Ruler ruler = mCaptureTask.ruler;
        Paint paint = new Paint();
        paint.setColor(ruler.color);
        RectF rect = new RectF(
                ruler.leftMargin*bitmap.getWidth(),
                ruler.topMargin*bitmap.getHeight(),
                (ruler.leftMargin+ruler.width)*bitmap.getWidth(),
                (ruler.topMargin+ruler.height)*bitmap.getHeight());
        canvas.drawRect(rect,paint);
        // readingsHeight 0.04 on a 3000 px tall image gives 0.04 × 3000 × 0.75 = 90 px text.
        int textSize = (int)(ruler.readingsHeight * bitmap.getHeight() * 0.75);
        paint.setTextSize(textSize);
        // Half the bar width left over beside readingsWidth, so the readings text is centred under
        // the bar.
        float centerPadding = rect.left + ((ruler.width - ruler.readingsWidth) * bitmap.getWidth()) / 2;
        float diffY = ruler.height+ruler.readingsTopMargin+0.015f;
        canvas.drawText(
                ruler.readings + " um",
                centerPadding,
                rect.bottom + (diffY * bitmap.getHeight()),
                paint);
    }

    /**
     * Returns false if opening, writing or closing throws; a close failure gives false even after
     * a complete write.
     */
    private boolean saveToFile(byte[] bytes, File file){
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Encodes at JPEG quality 100 into memory, then copies that buffer to the file.
     */
    private boolean saveToFile(Bitmap bitmap, File file){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            byteArrayOutputStream.writeTo(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    private void insertMediaStore(File output, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, output.getName());
        // DATE_TAKEN is the save time in milliseconds, not the capture time.
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        // The bucket is the file's folder: its id is the hash of the lower-cased folder path, so
        // every photo of the folder shares one gallery album.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, output.getParent().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, output.getParentFile().getName().toLowerCase(Locale.US));
        values.put("_data", output.getAbsolutePath());
        mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Called on the thread that runs run(); null means the write failed.
     */
    public interface OnSaveCompletedListener{
        void onSaveCompleted(String filePath);
    }
}
