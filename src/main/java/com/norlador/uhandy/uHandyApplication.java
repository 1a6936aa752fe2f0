/*
 * The Application class sets the static instance and initializes the Fresco image pipeline when
 * the process starts. getPublicAlbumStorageDir gives the uHandy folder inside the public Pictures
 * directory, creating it first if needed.
 */
package com.norlador.uhandy;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;

public class uHandyApplication extends Application  {

    /**
     * Stays null until onCreate runs, so getInstance returns null before then.
     */
    public static uHandyApplication instance=null;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        Fresco.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return super.getApplicationInfo();
    }

    public static uHandyApplication getInstance(){
        return instance;
    }

    public static File getPublicAlbumStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "uHandy/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

}
