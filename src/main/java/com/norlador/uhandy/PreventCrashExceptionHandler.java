/*
 * Turns an uncaught exception into a restart: prepareLogs captures the stack trace and the device
 * and build details, the trace is cut to a maximum length, and AfterCrashActivity is started in a
 * fresh task with both texts as extras. The process then exits. The activity given at construction
 * is the one used to start the next screen, so the handler depends on it.
 */
package com.norlador.uhandy;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PreventCrashExceptionHandler implements Thread.UncaughtExceptionHandler{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private Activity activity;
    private String crashLogs;
    private String crashDeviceInformation;
    /**
     * Cap, in characters, on the stack trace passed as an extra.
     */
    private static final int MAX_STACK_TRACE_SIZE = 131071;


    public PreventCrashExceptionHandler(Activity a){
        this.activity = a;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        this.prepareLogs(ex);

        if(crashLogs.length() > MAX_STACK_TRACE_SIZE){
            // Keeps MAX_STACK_TRACE_SIZE - 24 characters and appends the 24-character marker, so
            // the result is exactly 131071 characters long.
            crashLogs = crashLogs.substring(0, MAX_STACK_TRACE_SIZE-24)+ " [stack trace too large]";
            Log.d("MARS_RESTART", " [stack trace too large]");
        }



        Intent intent = new Intent(this.activity, AfterCrashActivity.class);
        intent.setAction("crashhandle.ActivityAfterCrash");
        intent.putExtra(AfterCrashActivity.EXTRA_CRASHED_FLAG, "Unexpected Error occurred.");
        intent.putExtra(AfterCrashActivity.EXTRA_CRASHED_LOG, crashLogs);
        intent.putExtra(AfterCrashActivity.EXTRA_CRASHED_DEVICE_INFO, crashDeviceInformation);
        // These flags start AfterCrashActivity in a new task and clear the old one, so the crashed
        // activity stack does not come back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(this.activity).toBundle());
        this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Ends the process right after the start request, so the failed state goes no further.
        System.exit(0);
    }

    /**
     * Sets both crashLogs and crashDeviceInformation; uncaughtException calls it before reading
     * either.
     */
    public void prepareLogs(Throwable ex){
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        this.crashLogs = stringWriter.toString();

        String brand = "Brand: " + Build.BRAND;
        String device = "Device: " + Build.DEVICE;
        String model = "Model: " + Build.MODEL;
        String id = "Id: " + Build.ID;
        String product = "Product: " + Build.PRODUCT;

        String buildLabel = LINE_SEPARATOR + "************ BUILD INFO ************" + LINE_SEPARATOR;
        String sdk = "SDK: " + Build.VERSION.SDK_INT;
        String release = "Release: " + Build.VERSION.RELEASE;
        String incremental = "Incremental: " + Build.VERSION.INCREMENTAL;

        String deviceLabel = LINE_SEPARATOR + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR;

        // Gives a device block with one "Label: value" per line, then a build block with SDK,
        // release and incremental, each block opened by its starred header.
        crashDeviceInformation = deviceLabel+brand+LINE_SEPARATOR+device+LINE_SEPARATOR+model+
                LINE_SEPARATOR+id+LINE_SEPARATOR+product+buildLabel+sdk+LINE_SEPARATOR+release+LINE_SEPARATOR+incremental+LINE_SEPARATOR;
    }

}
