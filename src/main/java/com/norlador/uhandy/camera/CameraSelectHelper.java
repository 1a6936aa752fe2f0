/*
 * Reads and writes one boolean, "need_default_camera", in the private "uhandy_crash_preference"
 * preferences; it reads as false until it has been set.
 */
package com.norlador.uhandy.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class CameraSelectHelper
{

    private static final String PROPERTY_DEFAULT_CAMERA = "need_default_camera";
    private static final String UHANDY_CRASH_PREFERENCE = "uhandy_crash_preference";

    public static boolean needDefaultCamera(Activity activity)
    {
        SharedPreferences preferences = activity.getSharedPreferences(
            UHANDY_CRASH_PREFERENCE, Context.MODE_PRIVATE);
        return preferences.getBoolean(PROPERTY_DEFAULT_CAMERA, false);
    }

    public static void setNeedDefaultCamera(Activity activity, boolean value)
    {
        SharedPreferences preferences = activity.getSharedPreferences(
            UHANDY_CRASH_PREFERENCE, Context.MODE_PRIVATE);
        // commit stores the value synchronously, so a read right after this call sees it.
        preferences.edit().putBoolean(PROPERTY_DEFAULT_CAMERA, value).commit();
    }
}
