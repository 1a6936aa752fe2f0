/*
 * Stand-in: Fresco's native JPEG transcoder (libnative-imagetranscoder, libjpeg-turbo based), which
 * cannot load on the JVM. Decodes the JPEG with BitmapFactory, scales it by scaleNumerator/8,
 * rotates (clockwise degrees) or applies an EXIF orientation, and writes it back as JPEG.
 */
package host.fresco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.facebook.imagepipeline.nativecode.NativeJpegTranscoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(value = NativeJpegTranscoder.class, isInAndroidSdk = false)
public class ShadowNativeJpegTranscoder {

    @Implementation
    protected static void nativeTranscodeJpeg(InputStream in, OutputStream out, int rotationAngle,
                                              int scaleNumerator, int quality) throws IOException {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle);
        transcode(in, out, matrix, scaleNumerator, quality);
    }

    @Implementation
    protected static void nativeTranscodeJpegWithExifOrientation(InputStream in, OutputStream out,
                                                                 int exifOrientation, int scaleNumerator,
                                                                 int quality) throws IOException {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
        }
        transcode(in, out, matrix, scaleNumerator, quality);
    }

    private static void transcode(InputStream in, OutputStream out, Matrix matrix, int scaleNumerator,
                                  int quality) throws IOException {
        Bitmap source = BitmapFactory.decodeStream(in);
        if (source == null) {
            throw new IOException("Not a decodable JPEG");
        }
        float scale = scaleNumerator / 8f;
        matrix.preScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        result.compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (result != source) {
            result.recycle();
        }
        source.recycle();
    }
}
