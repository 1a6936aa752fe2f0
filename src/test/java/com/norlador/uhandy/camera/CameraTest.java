/*
 * Drives the camera screen of a launched MainActivity through clicks, touch events and dialogs.
 * Results are checked in views, saved files, preferences, the camera's current preview request and
 * reported analytics events. Each test calls start first, and the helpers share controller,
 * activity and downTime. Time moves only through frames, which alternates the camera thread's
 * looper with 33 ms steps of the main looper, and through await, which adds wall-clock sleeps for
 * work on other threads. request reads the controller's private preview request by reflection, so
 * assertions see whatever request was built last.
 */
package com.norlador.uhandy.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.facebook.drawee.view.SimpleDraweeView;
import com.norlador.uhandy.Launch;
import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.uHandyApplication;
import com.norlador.uhandy.photo.PhotoFragment;
import com.norlador.uhandy.stage.StageFragment;
import com.norlador.uhandy.utils.Utils;
import com.norlador.uhandy.widget.ScalableRulerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.analytics.AnalyticsReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The in-app camera: capture, controls, toolbox and calibration, through its own buttons and gestures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class CameraTest {

    /**
     * Kept so tests can pause, destroy or rebuild the activity.
     * cameraDialogsOutliveRecreatedScreen replaces it with a controller built from saved state.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Down time of the current gesture. A DOWN in touch sets it and every later event reuses it
     * until the next DOWN, so a MOVE or UP sent without a DOWN first carries the previous
     * gesture's time.
     */
    private long downTime;

    private void start() {
        // Frames come with the clock, so the calibration hints' endless animation leaves idleFor bounded.
        ShadowChoreographer.setPaused(true);
        // Launches with need_default_camera false and the tutorial flags marked as seen.
        controller = Launch.main(false, true);
        activity = controller.get();
        // Three frames process the work queued on both threads during launch.
        frames(3);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private CameraFragment camera() {
        return (CameraFragment) top();
    }

    /** Runs n preview frames (33 ms each) through the camera thread and the main looper. */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // The camera thread is drained before and after the clock step, so messages going
            // either way between it and the main thread within one frame are handled.
            idleCamera();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            idleCamera();
            // A last idle runs main-thread tasks that the second camera drain posted, without
            // moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleCamera() {
        // instanceof is checked first because camera() would throw on the cast once another screen
        // is on top. A null thread is skipped too.
        if (top() instanceof CameraFragment && camera().mCameraThread != null) {
            shadowOf(camera().mCameraThread.getLooper()).idle();
        }
    }

    /** Runs frames until the condition holds; work on the saver and Fresco threads takes wall time (bounded). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 100 ms sleep plus one frame. A condition that never holds fails
        // after about 20 seconds of wall time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            frames(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The album database's newest path for the tag, once the capture is saved. */
    private String saved(String tag) throws InterruptedException {
        // (queried only once a file is there: an empty query leaves its cursor open)
        await(() -> uHandyApplication.getPublicAlbumStorageDir().list().length > 0
                && !activity.mAlbumOpenHelper.query(tag).isEmpty());
        return activity.mAlbumOpenHelper.query(tag).get(0);
    }

    private CaptureRequest request() {
        // Read fresh on each call, so an assertion sees the request built by the latest frame
        // rather than one fetched earlier.
        return ReflectionHelpers.getField(camera().mCameraController, "mPreviewRequest");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int magnification() {
        // The label is a number followed by " x". For example "12 x" parses to 12; any other label
        // format throws NumberFormatException.
        return Integer.parseInt(this.<TextView>view(R.id.textView_magnification).getText().toString().replace(" x", ""));
    }

    /** Dispatches a touch at the given (x, y) pairs, one pair a finger. */
    private void touch(View v, int action, float... xy) {
        // The finger count is half the number of values. For example (300, 600, 500, 600) gives
        // two fingers, ids 0 and 1, at x 300 and 500. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void toolbox(int button) {
        view(R.id.button_toolbox).performClick();
        frames(3);
        // The dialog is looked up in the camera fragment's child manager under "toolbox". The
        // three frames before this let its show transaction run first.
        DialogFragment toolbox = (DialogFragment) camera().getChildFragmentManager().findFragmentByTag("toolbox");
        toolbox.getDialog().findViewById(button).performClick();
        frames(3);
    }

    private static JSONObject received(String type) throws InterruptedException {
        // Up to 15 rounds. Each round asks Amplitude to upload its queued events, then waits up to
        // 2 seconds for the receiver to hand over an event of this type. The wait is bounded at
        // about 30 seconds before null is returned.
        for (int i = 0; i < 15; i++) {
            Amplitude.getInstance().uploadEvents();
            JSONObject event = AnalyticsReceiver.awaitEvent(type, 2000);
            if (event != null) return event;
        }
        return null;
    }

    @Test
    public void photoIsSavedRotatedWithRulerShownInAlbumAndReported() throws Exception {
        start();
        view(R.id.button_take_picture).performClick();
        // Untagged captures are filed under "untitled".
        File photo = new File(saved("untitled"));
        assertEquals(uHandyApplication.getPublicAlbumStorageDir(), photo.getParentFile());
        assertTrue(photo.getName().matches("MICRO_.*\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        // The rear sensor lies at 90 degrees: its 1600x1200 frame comes out portrait.
        assertEquals(1200, picture.getWidth());
        assertEquals(1600, picture.getHeight());
        // The ruler (white on a grey scene) is burned in.
        int white = 0;
        // Every second pixel in both directions is sampled: 600 × 800 = 480,000 points, and more
        // than 100 pure white ones must be found.
        for (int y = 0; y < 1600; y += 2) for (int x = 0; x < 1200; x += 2) if (picture.getPixel(x, y) == Color.WHITE) white++;
        assertTrue(white > 100);
        // The preview's exposure and white balance, locked for the shot, are free again.
        assertFalse(request().get(CaptureRequest.CONTROL_AE_LOCK));
        assertFalse(request().get(CaptureRequest.CONTROL_AWB_LOCK));

        SimpleDraweeView album = view(R.id.button_album);
        // The album button's thumbnail loads on other threads, so await is used rather than a
        // fixed number of frames.
        await(() -> album.getHierarchy().hasImage());

        // Reads the properties of the first "camera: take photo" event: whether the ruler was
        // shown and whether the front camera was used.
        JSONObject properties = received("camera: take photo").getJSONObject("event_properties");
        assertTrue(properties.getBoolean("with scale"));
        assertFalse(properties.getBoolean("with front camera"));
    }

    @Test
    public void taggedPhotoCompletesTheItem() throws Exception {
        start();
        // Opening the camera for item "1" makes it the capture tag. Ten frames let the fragment
        // switch and the camera start.
        activity.openCamera("1");
        frames(10);
        assertEquals("1", camera().mCaptureTag);
        view(R.id.button_take_picture).performClick();
        String path = saved("1");
        assertTrue(new File(path).exists());
        // Saving a tagged photo marks its item complete and shows the fragment tagged "dialog". It
        // also puts the tag back to "untitled" for the next capture.
        assertTrue(activity.getCompleteItems().contains("1"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("untitled", camera().mCaptureTag);
    }

    @Test
    public void photoThatCannotBeWrittenIsReportedAndCompletesNothing() throws Exception {
        start();
        activity.openCamera("1");
        frames(10);
        File album = uHandyApplication.getPublicAlbumStorageDir();
        // The folder is removed first so that createNewFile can put a regular file at its path.
        Utils.deleteRecursive(album);
        assertTrue(album.createNewFile()); // the album folder can take no file
        view(R.id.button_take_picture).performClick();
        // The error is reported asynchronously, so the toast text is polled with await.
        await(() -> "Failed to save image".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save must not mark the tagged item complete.
        assertFalse(activity.getCompleteItems().contains("1"));
    }

    @Test
    public void videoIsRecordedIntoTheAlbum() throws Exception {
        start();
        // Tapping the video area switches mode, and the record toggle must then be showing.
        view(R.id.constraintLayout_video).performClick();
        frames(3);
        assertEquals(View.VISIBLE, view(R.id.toggleButton_record).getVisibility());
        view(R.id.toggleButton_record).performClick();
        frames(3);
        assertEquals(View.VISIBLE, view(R.id.chronometer).getVisibility());
        // Two seconds of looper time give the recorder content before it is stopped.
        Launch.settle(2);
        view(R.id.toggleButton_record).performClick();
        File video = new File(saved("untitled"));
        assertTrue(video.getName().matches("MICRO_.*\\.mp4"));
        // An MP4 file starts with a four-byte box size followed by the box type "ftyp", so bytes 4
        // to 7 identify the container.
        assertEquals("ftyp", new String(Files.readAllBytes(video.toPath()), 4, 4, "US-ASCII"));
        assertEquals(View.GONE, view(R.id.chronometer).getVisibility());
    }

    @Test
    public void deniedMicrophoneLeavesPhotoMode() throws Exception {
        start();
        // Denying after launch means the next switch to video has to ask for the microphone.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.constraintLayout_video).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        // The result is delivered between pause and resume, the order the activity sees when a
        // system permission dialog has covered it.
        controller.pause();
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        frames(5);
        // With the microphone refused, the camera shows the shutter button of photo mode.
        assertEquals(View.VISIBLE, view(R.id.button_take_picture).getVisibility());
    }

    @Test
    public void turnButtonTogglesCameraAndHoldingItSelectsCameras() throws Exception {
        start();
        View turn = view(R.id.button_turn_camera);
        assertTrue(view(R.id.toggle_manual_focus).isEnabled());
        // A down and an up with no time between them count as a tap, which toggles the facing.
        touch(turn, MotionEvent.ACTION_DOWN, 10, 10);
        touch(turn, MotionEvent.ACTION_UP, 10, 10);
        frames(5);
        // The front camera (sensor at 270) is open; it has fixed focus.
        assertEquals(CameraController.Facing.FRONT, camera().mFacing);
        assertEquals(270, camera().mCameraController.getSensorOrientation());
        assertFalse(view(R.id.toggle_manual_focus).isEnabled());

        touch(turn, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for five seconds of looper time makes the press a hold. The facing stays FRONT
        // and the camera selection dialog opens instead.
        Launch.settle(5);
        touch(turn, MotionEvent.ACTION_UP, 10, 10);
        frames(3);
        assertEquals(CameraController.Facing.FRONT, camera().mFacing);
        DialogFragment select = (DialogFragment) camera().getChildFragmentManager().findFragmentByTag("CameraSelectDialog");
        RadioGroup rear = select.getDialog().findViewById(R.id.radioGroup_rear);
        // The first rear camera is preselected. Confirming stores index 0 for both facings in the
        // "CAMERA" preferences.
        assertTrue(((RadioButton) rear.getChildAt(0)).isChecked());
        ((AlertDialog) select.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(3);
        SharedPreferences picks = activity.getSharedPreferences("CAMERA", Context.MODE_PRIVATE);
        assertEquals(0, picks.getInt("REAR", -1));
        assertEquals(0, picks.getInt("FRONT", -1));
    }

    @Test
    public void frontCameraWithoutZoomMetersTapsInsideTheSensor() throws Exception {
        start();
        View turn = view(R.id.button_turn_camera);
        touch(turn, MotionEvent.ACTION_DOWN, 10, 10);
        touch(turn, MotionEvent.ACTION_UP, 10, 10);
        frames(5);
        View preview = camera().getPreviewView();
        // A tap on the preview meters at that point. Twelve frames let the new regions reach the
        // preview request.
        touch(preview, MotionEvent.ACTION_DOWN, 400, 300);
        touch(preview, MotionEvent.ACTION_UP, 400, 300);
        frames(12);
        MeteringRectangle area = request().get(CaptureRequest.CONTROL_AE_REGIONS)[0];
        // The first AE region must lie wholly inside a 1280 × 960 rectangle at the origin.
        assertTrue(new Rect(0, 0, 1280, 960).contains(area.getRect()));
    }

    @Test
    public void cameraDialogsOutliveRecreatedScreen() throws Exception {
        start();
        // The toolbox is opened, and the long hold below opens the selection dialog, before the
        // screen is re-created.
        view(R.id.button_toolbox).performClick();
        View turn = view(R.id.button_turn_camera);
        touch(turn, MotionEvent.ACTION_DOWN, 10, 10);
        Launch.settle(5);
        touch(turn, MotionEvent.ACTION_UP, 10, 10);
        frames(3);
        // The system re-creates the screen (a configuration change, or the app's process restored).
        Bundle state = new Bundle();
        // State is saved during the teardown and passed to setup(state) on a new controller, which
        // mirrors a re-creation. The old activity is gone after this.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        frames(5);
        // The first fragment in the restored manager is taken as the camera screen. Its child
        // manager holds the restored dialogs.
        Fragment restored = activity.getSupportFragmentManager().getFragments().get(0);
        DialogFragment select = (DialogFragment) restored.getChildFragmentManager().findFragmentByTag("CameraSelectDialog");
        RadioGroup rear = select.getDialog().findViewById(R.id.radioGroup_rear);
        assertTrue(((RadioButton) rear.getChildAt(0)).isChecked());
        // The selection dialog comes back with its choice, while the toolbox does not.
        assertNull(restored.getChildFragmentManager().findFragmentByTag("toolbox"));
    }

    @Test
    public void lensRulerFocusAndPreviewGestures() throws Exception {
        start();
        // Lens menu: HIGH triples the magnification and rescales the ruler.
        int low = magnification();
        TextView reading = view(R.id.textView_ruler_mag);
        String lowReading = reading.getText().toString();
        view(R.id.textView_magnification).performClick();
        ViewGroup menu = view(R.id.dropdown_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(1).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        // One step of rounding is allowed. With low = 10, the HIGH reading must be at least 29.
        assertTrue(magnification() >= 3 * low - 1);
        assertNotEquals(lowReading, reading.getText().toString());

        // Ruler: a drag moves it, a tap turns it black.
        View ruler = view(R.id.view_ruler);
        // A drag of (+50, +100), from (100, 400) to (150, 500), must move the ruler by the same
        // amount, within one pixel.
        float x = ruler.getX(), y = ruler.getY();
        touch(ruler, MotionEvent.ACTION_DOWN, 100, 400);
        touch(ruler, MotionEvent.ACTION_MOVE, 150, 500);
        Launch.settle(1);
        Thread.sleep(150); // the ruler tells a drag from a tap by the wall clock
        touch(ruler, MotionEvent.ACTION_UP, 150, 500);
        assertEquals(x + 50, ruler.getX(), 1);
        assertEquals(y + 100, ruler.getY(), 1);
        // After a drag the reading stays white. Only the tap that follows turns it black.
        assertEquals(Color.WHITE, reading.getCurrentTextColor());
        touch(ruler, MotionEvent.ACTION_DOWN, 150, 500);
        touch(ruler, MotionEvent.ACTION_UP, 150, 500);
        assertEquals(Color.BLACK, reading.getCurrentTextColor());

        // Manual focus: the bar drives the lens; auto focus again on the second press.
        SeekBar focus = view(R.id.seekBar_focus);
        assertEquals(50, focus.getProgress()); // auto focus on the subject at 5 of 10 diopters
        view(R.id.toggle_manual_focus).performClick();
        // With manual focus on, the bar sets the lens. Progress 50 matched 5 diopters and 20 gives
        // 8, and both fit 10 − progress / 10.
        focus.setProgress(20);
        frames(2);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(8f, request().get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.01f);
        view(R.id.toggle_manual_focus).performClick();
        frames(2);
        // The second press returns to continuous auto focus and disables the bar.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertFalse(focus.isEnabled());

        // Tap: focus and exposure metered there, the square dims after 3 s.
        View preview = camera().getPreviewView();
        View square = view(R.id.view_focus_exposure_area);
        touch(preview, MotionEvent.ACTION_DOWN, 400, 300);
        touch(preview, MotionEvent.ACTION_UP, 400, 300);
        // Twelve frames, about 400 ms, carry the tap into the request. The square shows at full
        // opacity.
        frames(12);
        assertEquals(View.VISIBLE, square.getVisibility());
        assertEquals(1f, square.getAlpha(), 0);
        assertNotNull(request().get(CaptureRequest.CONTROL_AE_REGIONS));
        assertNotNull(request().get(CaptureRequest.CONTROL_AF_REGIONS));
        // After three more seconds the square is dimmed to half opacity, not hidden.
        Launch.settle(3);
        assertEquals(0.5f, square.getAlpha(), 0);

        // Long press: exposure locked.
        touch(preview, MotionEvent.ACTION_DOWN, 400, 300);
        // Twenty frames, about 660 ms, with the finger down make this a long press.
        frames(20);
        touch(preview, MotionEvent.ACTION_UP, 400, 300);
        frames(2);
        assertEquals(View.VISIBLE, view(R.id.textView_ae_lock).getVisibility());
        assertTrue(request().get(CaptureRequest.CONTROL_AE_LOCK));

        // Double tap: the preview fills the screen's height.
        for (int i = 0; i < 2; i++) {
            touch(preview, MotionEvent.ACTION_DOWN, 400, 300);
            touch(preview, MotionEvent.ACTION_UP, 400, 300);
            frames(2);
        }
        assertEquals(PreviewPresenter.ScreenMode.FIT_HEIGHT, camera().mScreenMode);
        assertEquals(camera().getView().getHeight(), preview.getLayoutParams().height);

        // Pinch out: zoomed in, a smaller crop and a higher magnification.
        int unzoomed = magnification();
        touch(preview, MotionEvent.ACTION_DOWN, 300, 600);
        // A second finger goes down at pointer index 1: ACTION_POINTER_DOWN (5) ORed with 1 << 8
        // gives 261.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600, 500, 600);
        // Ten moves spread the fingers 20 px each way per step, from 200 px apart to 600 px apart
        // at x 100 and 700. A frame runs between moves.
        for (int d = 20; d <= 200; d += 20) {
            frames(1);
            touch(preview, MotionEvent.ACTION_MOVE, 300 - d, 600, 500 + d, 600);
        }
        // Lifts finger index 1 at its last position, then the remaining finger.
        touch(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 600, 700, 600);
        touch(preview, MotionEvent.ACTION_UP, 100, 600);
        frames(2);
        // Zooming crops narrower than the full 1600 px width that the calibration test reads back
        // when unzoomed.
        assertTrue(request().get(CaptureRequest.SCALER_CROP_REGION).width() < 1600);
        assertTrue(magnification() > unzoomed);
    }

    @Test
    public void toolboxTurnsRulerAndTorchAndScreenAndGoesToStages() throws Exception {
        start();
        // Each toolbox() call opens the dialog afresh. The ruler button toggles the ruler between
        // INVISIBLE and VISIBLE.
        toolbox(R.id.button_ruler);
        assertEquals(View.INVISIBLE, view(R.id.view_ruler).getVisibility());
        toolbox(R.id.button_ruler);
        assertEquals(View.VISIBLE, view(R.id.view_ruler).getVisibility());
        toolbox(R.id.button_flashlight);
        // The flashlight button toggles FLASH_MODE between TORCH and OFF in the preview request.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request().get(CaptureRequest.FLASH_MODE));
        toolbox(R.id.button_flashlight);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));
        // Fullscreen gives the preview the fragment's full height, as a double tap does.
        toolbox(R.id.button_fullscreen);
        assertEquals(camera().getView().getHeight(), camera().getPreviewView().getLayoutParams().height);
        // The stage button replaces the camera with the stage screen, so any later camera() call
        // would fail on the cast.
        toolbox(R.id.button_stage);
        Launch.settle(1);
        assertTrue(top() instanceof StageFragment);
    }

    @Test
    public void calibrationStretchesRulerSavesFactorAndRestores() throws Exception {
        start();
        int uncalibrated = magnification();
        toolbox(R.id.button_calibration);
        assertEquals(View.VISIBLE, view(R.id.calibration_camera_capture).getVisibility());
        assertEquals(800, request().get(CaptureRequest.SCALER_CROP_REGION).width()); // 2x for the low lens
        // Back leaves calibration: its capture button is removed and the crop returns to the full
        // 1600 px width.
        activity.onBackPressed();
        frames(2);
        assertNull(view(R.id.calibration_camera_capture));
        assertEquals(1600, request().get(CaptureRequest.SCALER_CROP_REGION).width());

        // Capture, stretch the ruler by half and save.
        toolbox(R.id.button_calibration);
        // The calibration capture opens the photo screen rather than saving to the album. The
        // screen is reached after work on another thread, hence await.
        view(R.id.calibration_camera_capture).performClick();
        await(() -> top() instanceof PhotoFragment);
        Launch.settle(1);
        ScalableRulerView ruler = view(R.id.calibration_photo_ruler);
        int length = ruler.getLength();
        // The ruler is centered, so its right end lies at half the view width plus half its
        // length.
        float end = ruler.getWidth() / 2f + length / 2f;
        touch(ruler, MotionEvent.ACTION_DOWN, end, 10);
        touch(ruler, MotionEvent.ACTION_MOVE, end, 10);
        // Dragging that end out by a quarter of the length must give 1.5 times the length, so the
        // stretch grows both sides. For example, 400 px dragged by 100 px becomes 600 px.
        touch(ruler, MotionEvent.ACTION_MOVE, end + length / 4f, 10);
        touch(ruler, MotionEvent.ACTION_UP, end + length / 4f, 10);
        assertEquals(length * 3 / 2, ruler.getLength(), 1);
        view(R.id.calibration_photo_save).performClick();
        frames(10);
        SharedPreferences factors = activity.getSharedPreferences("Magnification", Context.MODE_PRIVATE);
        // The factor 1.5 is stored under REAR_LOW, and the camera's magnification label grows by
        // the same factor, within one.
        assertEquals(1.5f, factors.getFloat("REAR_LOW", 0), 0.02f);
        assertTrue(top() instanceof CameraFragment);
        assertEquals(uncalibrated * 3 / 2, magnification(), 1);

        // Opened from video mode, calibration switches the camera to photos first. Restore gives
        // back the uncalibrated ruler; saving it undoes the factor.
        view(R.id.constraintLayout_video).performClick();
        frames(3);
        toolbox(R.id.button_calibration);
        assertEquals(800, request().get(CaptureRequest.SCALER_CROP_REGION).width());
        view(R.id.calibration_camera_capture).performClick();
        await(() -> top() instanceof PhotoFragment);
        Launch.settle(1);
        ruler = view(R.id.calibration_photo_ruler);
        length = ruler.getLength();
        View hand = view(R.id.calibration_photo_hand_left); // untouched ruler: the hints go on
        // Restore divides the current length by the stored 1.5, giving back the uncalibrated ruler
        // within 2 px.
        view(R.id.calibration_photo_restore).performClick();
        assertEquals(length / 1.5f, ruler.getLength(), 2);
        view(R.id.calibration_photo_save).performClick();
        frames(10);
        // Saving the restored ruler writes the factor 1, and the label returns exactly to its
        // uncalibrated value.
        assertEquals(1f, factors.getFloat("REAR_LOW", 0), 0.02f);
        assertEquals(uncalibrated, magnification());
        // The animation is cleared by hand. If the hints were still running after leaving the
        // screen, one of the 40 frames would set a new one.
        hand.clearAnimation();
        frames(40); // the hints stop with the screen
        assertNull(hand.getAnimation());
        // The next photo goes to the album, not to calibration.
        view(R.id.button_take_picture).performClick();
        assertTrue(new File(saved("untitled")).exists());
        assertTrue(top() instanceof CameraFragment);
    }
}
