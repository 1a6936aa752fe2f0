/*
 * Drives MainActivity, the crash handler, the after-crash screen and the analytics sender under
 * Robolectric, checking the screen on top, the camera choice, stored preferences and the events an
 * in-process receiver collects. top names the showing screen, received pushes logged events out
 * and waits for one of a type, and property reads one of that event's values. The receiver keeps
 * events until it is reset, so a check that must not see earlier events resets it first.
 */
package com.norlador.uhandy;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.camera.CameraFragment;
import com.norlador.uhandy.camera.CameraSelectHelper;
import com.norlador.uhandy.stage.StageFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.security.Permission;

import host.analytics.AnalyticsReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** First screen, crash recovery and the analytics session rules, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppTest {

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Uploads what the app logged; the first event of that type the receiver got, or null. */
    private static JSONObject received(String type) throws InterruptedException {
        // Up to 15 rounds of upload plus a 2000 ms wait, so a missing event costs about 30 seconds
        // before null comes back.
        for (int i = 0; i < 15; i++) {
            Amplitude.getInstance().uploadEvents();
            JSONObject event = AnalyticsReceiver.awaitEvent(type, 2000);
            if (event != null) {
                // The SDK takes the answer on its own threads; a test ending first (Robolectric
                // clears every looper's queue) would leave it uploading for good.
                Thread.sleep(1000);
                return event;
            }
        }
        return null;
    }

    private static String property(JSONObject event, String name) throws Exception {
        // optString gives an empty string for a missing property, so a wrong name fails the
        // equality check instead of throwing.
        return event.getJSONObject("event_properties").optString(name);
    }

    @Test
    public void firstScreenFollowsCameraChoiceAndLabelFlipsIt() {
        // Launched with false, the activity opens on the camera screen; with true, on the stage
        // list. The first activity is destroyed before the second starts.
        ActivityController<MainActivity> advanced = Launch.main(false, true);
        assertTrue(top(advanced.get()) instanceof CameraFragment);
        advanced.pause().stop().destroy();

        MainActivity activity = Launch.main(true, true).get();
        assertTrue(top(activity) instanceof StageFragment);
        TextView label = activity.findViewById(R.id.textview_using_camera);
        assertEquals(activity.getString(R.string.select_camera_default_drawer), label.getText().toString());
        // A long press on the label flips between default and advanced, on the stage list and on
        // the camera screen alike.
        assertTrue(label.performLongClick());
        assertEquals(activity.getString(R.string.select_camera_advanced_drawer), label.getText().toString());
        assertFalse(CameraSelectHelper.needDefaultCamera(activity));

        activity.findViewById(R.id.goto_camera_button).performClick();
        Launch.settle(1);
        assertTrue(top(activity) instanceof CameraFragment);
        label.performLongClick();
        assertEquals(activity.getString(R.string.select_camera_default_drawer), label.getText().toString());
        assertTrue(CameraSelectHelper.needDefaultCamera(activity));
    }

    @Test
    public void leavingTheAppKeepsCompletionsAndRecreationKeepsScreens() throws Exception {
        ActivityController<MainActivity> controller = Launch.main(true, true);
        MainActivity activity = controller.get();
        // The completion must reach the Profile preferences file on disk, read here as raw XML,
        // once the user leaves.
        activity.completeItem(3);
        Launch.settle(1);
        controller.pause().stop(); // the user leaves while the star shows
        Launch.settle(3);
        String stored = new String(Files.readAllBytes(activity.getSharedPreferencesPath("Profile").toPath()));
        assertTrue(stored, stored.contains("<string>3</string>"));

        // After recreation the container holds three views, the stage list is on top, and item 3
        // is still complete.
        MainActivity recreated = controller.recreate().get(); // as on a configuration change
        assertEquals(3, ((ViewGroup) recreated.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(top(recreated) instanceof StageFragment);
        assertTrue(recreated.getCompleteItems().contains("3"));
    }

    @Test
    public void crashOffersFeedbackThenRestartsWithCameraChoice() throws Exception {
        MainActivity crashed = Launch.main(false, true).get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof PreventCrashExceptionHandler);
        SecurityManager before = System.getSecurityManager();
        // Every permission is granted except exit, which throws, so the handler's process exit
        // surfaces as a SecurityException; fail runs only if the handler returns without exiting.
        System.setSecurityManager(new SecurityManager() { // the handler ends the process: keep the JVM
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("lens lost"));
            fail("the process went on");
        } catch (SecurityException exit) {
            assertEquals("exit", exit.getMessage());
        } finally {
            // Restored in finally, so later tests run under the earlier manager even when a check
            // fails.
            System.setSecurityManager(before);
        }
        // The handler must have started the after-crash screen with the crash message in the log
        // and the SDK line in the device info.
        Intent crash = shadowOf(crashed).getNextStartedActivity();
        assertEquals(AfterCrashActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(crash.getStringExtra(AfterCrashActivity.EXTRA_CRASHED_LOG).contains("lens lost"));
        assertTrue(crash.getStringExtra(AfterCrashActivity.EXTRA_CRASHED_DEVICE_INFO).contains("SDK: 35"));

        // Restart with a comment: the comment goes out, MainActivity starts marked as after a crash.
        AfterCrashActivity feedback = Robolectric.buildActivity(AfterCrashActivity.class, crash).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_comment)).setText("it froze");
        dialog.findViewById(R.id.button_crash_restart).performClick();
        assertTrue(feedback.isFinishing());
        Intent restart = shadowOf(feedback).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(AfterCrashActivity.EXTRA_CRASH_STATE, false));
        // The comment travels as the message property, and the stack trace goes in its own event's
        // stacktrace property.
        assertEquals("it froze", property(received("uncaughted exception: user message"), "message"));
        assertTrue(property(received("uncaughted exception: crash"), "stacktrace").contains("lens lost"));

        // Close with no comment sends only the crash report.
        AnalyticsReceiver.reset();
        // The reset keeps the first run's events from satisfying these checks; the same crash
        // intent is reused.
        AfterCrashActivity closed = Robolectric.buildActivity(AfterCrashActivity.class, crash).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_crash_close).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
        assertNotNull(received("uncaughted exception: crash"));
        assertNull(AnalyticsReceiver.awaitEvent("uncaughted exception: user message", 0));

        // The restarted app starts on the default camera and asks which camera to use.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Launch.settle(1);
        assertTrue(top(restarted) instanceof StageFragment);
        // The restarted activity opens a dialog; choosing the advanced camera closes it and
        // switches the choice and the label.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.findViewById(R.id.button_switch_advanced_camera).performClick();
        assertFalse(ask.isShowing());
        assertFalse(CameraSelectHelper.needDefaultCamera(restarted));
        assertEquals(restarted.getString(R.string.select_camera_advanced_drawer),
                ((TextView) restarted.findViewById(R.id.textview_using_camera)).getText().toString());
    }

    @Test
    public void sessionGoesOutOnceWhenClosedAndNeverWhenAborted() throws Exception {
        MainActivity activity = Launch.main(true, true).get();
        AmplitudeEventSender sender = AmplitudeEventSender.getInstance();
        String type = "stages: go to camera";
        // Only the event with gesture press button may go out; neither the properties added below
        // nor the aborted session may reach the receiver.
        activity.findViewById(R.id.goto_camera_button).performClick();
        sender.addSessionEventProperty(type, "closed", "twice"); // kept only by a session still open
        sender.closeSessionAndSendEvent(type);
        sender.startRecordSession(type);
        sender.addSessionEventProperty(type, "gesture", "aborted");
        sender.abortSessionAndDiscardEvent(type);
        // Closing after an abort must not revive the discarded session.
        sender.closeSessionAndSendEvent(type);

        assertEquals("press button", property(received(type), "gesture"));
        // Checks every received event, not only the first one that received returns.
        for (JSONObject event : AnalyticsReceiver.events()) {
            assertFalse(event.toString(), event.toString().contains("twice") || event.toString().contains("aborted"));
        }
    }
}
