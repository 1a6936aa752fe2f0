/*
 * Stand-in for the phone's media recorder (a Robolectric shadow of MediaRecorder named in
 * robolectric.properties): stop() finishes the output file as an MP4 container (ftyp and moov
 * boxes) whose movie header holds the time recorded between start() and stop(). Robolectric's own
 * shadow keeps the settings and the state; encoding the frames is left out.
 */
package host.camera;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int durationMs = (int) (SystemClock.elapsedRealtime() - startedAt);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp42");
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);                  // version 0, no flags
            out.writeInt(0);                  // creation time
            out.writeInt(0);                  // modification time
            out.writeInt(1000);               // timescale: ms
            out.writeInt(durationMs);
            out.writeInt(0x00010000);         // rate 1.0
            out.writeShort(0x0100);           // volume 1.0
            out.write(new byte[10]);          // reserved
            for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
                out.writeInt(m);              // unity matrix
            }
            out.write(new byte[24]);          // pre-defined
            out.writeInt(1);                  // next track id
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
