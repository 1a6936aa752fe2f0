/*
 * Shows a crash feedback dialog after an uncaught exception. On creation it reads the crash log
 * and device info from the launching intent, reports the log as one analytics event, then opens a
 * full-screen dialog. Both dialog buttons first forward any typed comment as a second event. Close
 * then just finishes; restart relaunches MainActivity in a fresh task marked as coming back from a
 * crash. Cancelling the dialog or pressing back ends the activity without sending the comment.
 */
package com.norlador.uhandy;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlador.uhandy.ampltitude.AmplitudeEventSender;

public class AfterCrashActivity extends AppCompatActivity {
    /**
     * Intent extra keys. The log and device-info keys are read in onCreate, and EXTRA_CRASH_STATE
     * is put on the MainActivity intent when the user restarts.
     */
    public static String EXTRA_CRASHED_FLAG = "crashed";
    public static String EXTRA_CRASHED_LOG = "logs";
    public static String EXTRA_CRASHED_DEVICE_INFO = "devices_info";
    public static String EXTRA_CRASH_STATE = "back_from_crash";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private ConstraintLayout mConstraintLayoutRestart;
    private ConstraintLayout mConstraintLayoutClose;
    private TextView mCrashReportTextview;
    private TextView mExplainTextview;
    private EditText mCommentEdittext;
    private TextInputLayout mEmailInputLayout;
    private ImageView mIcon;
    Activity mActivity;
    AlertDialog alertDialog;
    private String logs;
    private String crashInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // A touch outside the window does not finish the activity, so only the dialog buttons,
        // cancel or back can end it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_crash);
        // The activity's own window is transparent and full screen, so only the dialog built below
        // is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        logs = getIntent().getStringExtra(EXTRA_CRASHED_LOG);
        crashInfo = getIntent().getStringExtra(EXTRA_CRASHED_DEVICE_INFO);
        Log.d("Robin", logs);
        // The sender is initialised before use. The event is opened, given the stack trace as its
        // stacktrace property, then closed and sent, in that order and all under the same event
        // name.
        AmplitudeEventSender.getInstance().init(AfterCrashActivity.this, getApplication());
        AmplitudeEventSender.getInstance().startRecordSession("uncaughted exception: crash");
        AmplitudeEventSender.getInstance().addSessionEventProperty("uncaughted exception: crash", "stacktrace", logs);
        AmplitudeEventSender.getInstance().closeSessionAndSendEvent("uncaughted exception: crash");
        // The dialog is built only after all the crash-event calls above have been made.
        createDialog();
    }

    private void createDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_crash_feedback, null));
        // Cancelling the dialog ends the whole activity, because the dialog is its only content.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        alertDialog = builder.create();
        // The views are looked up through the dialog's window after show(), when its content has
        // been installed; the window size and input mode are also set on the shown window.
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mConstraintLayoutRestart = alertDialog.getWindow().findViewById(R.id.button_crash_restart);
        mConstraintLayoutClose = alertDialog.getWindow().findViewById(R.id.button_crash_close);
        mIcon = alertDialog.getWindow().findViewById(R.id.imageView_icon);
        mExplainTextview = alertDialog.getWindow().findViewById(R.id.textView_explain);
        mCommentEdittext = alertDialog.getWindow().findViewById(R.id.editText_comment);
        // Close sends the comment and ends only this activity; no app screen is started.
        mConstraintLayoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendUserInputMessage();
                finish();
            }
        } );
        mConstraintLayoutRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendUserInputMessage();
                // NEW_TASK together with CLEAR_TASK wipes the existing task, so MainActivity
                // starts as its only activity. The extra tells MainActivity it was reached from a
                // crash.
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.putExtra(EXTRA_CRASH_STATE, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mActivity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(mActivity).toBundle());
                // Called right after startActivity, so it sets the slide animation for this
                // transition.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            }
        });
    }

    /**
     * Sends the typed comment as its own event. Nothing is sent if the field was not found or is
     * empty; a comment of only spaces still counts as non-empty and is sent.
     */
    private void sendUserInputMessage(){
        if(mCommentEdittext == null) return;
        if("".equals(mCommentEdittext.getText().toString())) return;
        AmplitudeEventSender.getInstance().startRecordSession("uncaughted exception: user message");
        AmplitudeEventSender.getInstance().addSessionEventProperty("uncaughted exception: user message", "message", mCommentEdittext.getText());
        AmplitudeEventSender.getInstance().closeSessionAndSendEvent("uncaughted exception: user message");
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dialog is shown in this activity's window, so it goes before the activity does,
        // whichever way the activity ends.
        alertDialog.dismiss();
        super.onDestroy();
    }

}
