/*
 * Sets the app up and launches MainActivity under Robolectric. main grants the camera, audio and
 * storage permissions, writes the camera preference, and writes the tutorial flags when asked. It
 * then sets the activity up and lets the main looper run for a second. settle is that looper
 * advance on its own.
 */
package com.norlador.uhandy;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as a user would: permissions granted, a saved camera choice, tutorials seen or not. */
public final class Launch {

    public static ActivityController<MainActivity> main(boolean defaultCamera, boolean tutorialsSeen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Written with commit, so the value is stored before setup reads it.
        app.getSharedPreferences("uhandy_crash_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("need_default_camera", defaultCamera).commit();
        if (tutorialsSeen) {
            // Each tutorial key set false counts as already shown. When tutorialsSeen is false
            // nothing is written, so flags left by an earlier launch in the same test stay.
            app.getSharedPreferences("uhandyFirstRun", Context.MODE_PRIVATE).edit()
                    .putBoolean("StageListFragment", false).putBoolean("StageMapFragment", false)
                    .putBoolean("PlaygroundFragment", false).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(1);
        return controller;
    }

    /** Runs the main looper for the given seconds of its time (loads, animations, fades). */
    public static void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Launch() {
    }
}
