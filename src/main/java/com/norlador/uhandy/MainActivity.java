/*
 * Hosts a single fragment container and routes photo capture either to the system camera app
 * through an intent or to the in-app CameraFragment, depending on the flag kept by
 * CameraSelectHelper. The system camera path builds a CaptureTask in openCamera, keeps it across
 * recreation in the saved state, and hands it to onCaptureConfirmed from onActivityResult.
 * onCaptureConfirmed stores the photo through AlbumOpenHelper and marks numbered items complete.
 * The completed ids live in mUser, which is read from the "Profile" preferences in onCreate and
 * written back in each onPause. Public helpers let fragments change the toolbar, footer, full
 * screen mode, screen-on flag and brightness.
 */
package com.norlador.uhandy;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.camera.CameraController;
import com.norlador.uhandy.camera.CameraFragment;
import com.norlador.uhandy.camera.CameraSelectHelper;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.models.User;
import com.norlador.uhandy.stage.StageFragment;
import com.norlador.uhandy.utils.Utils;
import com.norlador.uhandy.utils.ViewUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the set of completed item ids that onPause saves and getCompleteItems exposes.
     */
    private User mUser;

    /**
     * Opened in onCreate and closed in onDestroy; onCaptureConfirmed inserts each confirmed photo
     * through it.
     */
    public AlbumOpenHelper mAlbumOpenHelper;
    /**
     * Request code for system camera captures tied to an item; onActivityResult handles it exactly
     * like the code below.
     */
    private static final int PLAYGROUND_CAPTURE_IMAGE_USE_DEFAULT_CAMERA = 3322;
    private static final int NORMAL_CAPTURE_IMAGE_USE_DEFAULT_CAMERA = 9487;
    /**
     * The capture waiting on the system camera app, or null when none is pending; its path is set
     * before the camera starts so the photo can be recorded later.
     */
    private CaptureTask mCameraIntentCaptureTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before any of the click handlers below can record events.
        AmplitudeEventSender.getInstance().init(this,this.getApplication());
        // Uncaught exceptions on threads without their own handler go to
        // PreventCrashExceptionHandler, which starts AfterCrashActivity and ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new PreventCrashExceptionHandler(this));

        // Set when the activity is relaunched after a crash; the default camera is chosen first,
        // so closing the dialog without pressing a button keeps it.
        if (this.getIntent().getBooleanExtra(AfterCrashActivity.EXTRA_CRASH_STATE, false)) {
            final MainActivity activity = this;
            CameraSelectHelper.setNeedDefaultCamera(this,true);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_crash_switch_camera, null);
            builder.setView(dialogView);
            builder.setTitle(null);
            builder.setMessage(null);
            final AlertDialog dialog = builder.create();
            // Shown before the buttons are looked up, because the dialog's views only exist once
            // its content is installed.
            dialog.show();

            Button switchDefaultCamera = (Button) dialog.findViewById(R.id.button_switch_default_camera);
            Button switchAdvancedCamera = (Button) dialog.findViewById(R.id.button_switch_advanced_camera);
            switchAdvancedCamera.setOnClickListener((view) -> {
                CameraSelectHelper.setNeedDefaultCamera(activity,false);
                // Safe to reach the drawer text here, because setContentView has already run by
                // the time a button can be clicked.
                updateUsingCameraText();
                dialog.dismiss();

            });
            switchDefaultCamera.setOnClickListener((view) -> {
                CameraSelectHelper.setNeedDefaultCamera(activity,true);
                updateUsingCameraText();
                dialog.dismiss();
            });

        }

        mAlbumOpenHelper = new AlbumOpenHelper(this, getString(R.string.app_name));

        mUser = new User();
        SharedPreferences profile = getSharedPreferences("Profile", MODE_PRIVATE);
        // A new set is filled from the stored one, because the set returned by getStringSet must
        // not be modified; with nothing stored it stays empty.
        mUser.mCompleteItems = new HashSet<>();
        Set<String> complete = profile.getStringSet("Complete", null);
        if (complete != null) {
            mUser.mCompleteItems.addAll(complete);
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title shows in the layout's own toolbar_title text view, which setToolbarVisible
        // fills.
        getSupportActionBar().setTitle("");



        TextView goToCameraButton = (TextView) findViewById(R.id.goto_camera_button);
        goToCameraButton.setOnClickListener(view -> {


            AmplitudeEventSender.getInstance().startRecordSession("stages: go to camera");
            AmplitudeEventSender.getInstance().addSessionEventProperty("stages: go to camera", "gesture", "press button");
            AmplitudeEventSender.getInstance().closeSessionAndSendEvent("stages: go to camera");

            // "untitled" marks a capture that belongs to no item.
            openCamera("untitled");
        });

        // Runs after setContentView, because it looks up the drawer text view.
        updateUsingCameraText();


        FragmentManager fm = getSupportFragmentManager();

        // The starting fragment follows the saved camera choice: stages for the default camera,
        // the in-app camera otherwise. A recreated activity gets its fragments back from the saved
        // state, and the capture task that the external camera app is filling.
        if (savedInstanceState != null) {
            mCameraIntentCaptureTask = (CaptureTask) savedInstanceState.getSerializable("CameraIntentCaptureTask");
        } else if (CameraSelectHelper.needDefaultCamera(this)) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, StageFragment.newInstance(), "StageFragment").commit();
        }else{
            fm.beginTransaction()
                    .add(R.id.fragment_container, CameraFragment.newInstance("untitled"), "CameraFragment").commit();
        }


    }

    /**
     * Shows which camera is chosen and lets a long press flip the choice; flipping changes only
     * the label and the flag read by the next openCamera, not the fragment on screen.
     */
    private void updateUsingCameraText(){
        final TextView cameraTypeText = (TextView) findViewById(R.id.textview_using_camera);
        cameraTypeText.setText(CameraSelectHelper.needDefaultCamera(this)?
                getString(R.string.select_camera_default_drawer):
                getString(R.string.select_camera_advanced_drawer));

        cameraTypeText.setOnLongClickListener((view)->{
            if(CameraSelectHelper.needDefaultCamera(this)){
                cameraTypeText.setText(getString(R.string.select_camera_advanced_drawer));
                CameraSelectHelper.setNeedDefaultCamera(this,false);
            }else{
                cameraTypeText.setText(getString(R.string.select_camera_default_drawer));
                CameraSelectHelper.setNeedDefaultCamera(this,true);
            }

            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment in the container handles back first when it implements
        // OnBackPressedListener; only when it returns false does the default pop or finish take
        // place.
        if (!(f instanceof OnBackPressedListener) || !((OnBackPressedListener) f).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, so a restored activity never keeps an older pending task.
        outState.putSerializable("CameraIntentCaptureTask", mCameraIntentCaptureTask);
    }

    @Override
    protected void onPause() {
        SharedPreferences profile = getSharedPreferences("Profile", MODE_PRIVATE);
        // Written on every pause with commit(), which writes synchronously, so the ids are stored
        // before the process can be killed in the background.
        profile.edit().putStringSet("Complete", mUser.mCompleteItems).commit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAlbumOpenHelper.close();
        super.onDestroy();
    }

    /**
     * Full screen lets the content draw under the system bars; turning it off clears both layout
     * flags and shows the bars again.
     */
    public void setFullScreenDisplay(boolean isFullScreen) {
        final Window window = this.getWindow();
        final View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        if (isFullScreen) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void setToolbarVisible(boolean isVisible, CharSequence title) {
        final ActionBar actionBar = getSupportActionBar();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The child at index 2 of the container gets the top padding, so its content starts below
        // the toolbar when the bar is shown.
        final View rootView = ((ViewGroup) this.findViewById(R.id.fragment_container)).getChildAt(2);
        if (actionBar == null || toolbar == null) {
            return;
        }
        final TextView titleText = toolbar.findViewById(R.id.toolbar_title);
        if (isVisible) {
            actionBar.show();
            titleText.setText(title);

            final int defaultActionbarHeight;
            {
                TypedValue tv = new TypedValue();
                // Uses the theme's action bar height, falling back to 48 dp; for example, 56 dp at
                // density 2.0 gives 112 px.
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    defaultActionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                } else {
                    defaultActionbarHeight = (int) ViewUtils.convertDpToPx(this, 48);
                }
            }
            rootView.setPadding(rootView.getPaddingLeft(), defaultActionbarHeight, rootView.getPaddingRight(), rootView.getPaddingBottom());
        } else {
            actionBar.hide();
            rootView.setPadding(rootView.getPaddingLeft(), 0, rootView.getPaddingRight(), rootView.getPaddingBottom());
        }
    }

    /**
     * The logo is made invisible rather than gone, so it keeps its space while the up arrow shows.
     */
    public void setToolbarHomeAsUp(boolean showBack) {
        final View uHandyLogo = findViewById(R.id.toolbar_logo);
        if (showBack) {
            uHandyLogo.setVisibility(View.INVISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            uHandyLogo.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow acts like the back key, so fragments that handle back handle it too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The bottom padding of the same child matches footer_height while the footer shows, so
     * content is not hidden under it; GONE removes the footer from the layout.
     */
    public void setFooterVisibility(boolean isVisible) {
        final View footerView = findViewById(R.id.footer);
        final View rootView = ((ViewGroup) this.findViewById(R.id.fragment_container)).getChildAt(2);
        if (isVisible) {
            footerView.setVisibility(View.VISIBLE);
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), ((int)getResources().getDimension(R.dimen.footer_height)));
        } else {
            footerView.setVisibility(View.GONE);
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), 0);
        }
    }

    public void setKeepScreenOn(boolean isKeepScreenOn) {
        if (isKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Sets this window's own brightness override, 0 to 1; a negative value goes back to the user's
     * system setting.
     */
    public void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);

    }

    /**
     * Records the photo with its tag, magnification, path and lens, then logs the save, sending -1
     * as task id for untitled captures. After a system camera capture only the pending task is
     * cleared. With the in-app camera, a capture for an item pops the camera that openCamera
     * pushed onto the back stack and marks the item complete; an untitled capture leaves the
     * camera open.
     */
    public void onCaptureConfirmed(CaptureTask captureTask) {

        final Photo photo = new Photo(captureTask.tag, "", captureTask.magnification, 0, 0, captureTask.path, captureTask.lens);
        mAlbumOpenHelper.insert(photo);

        AmplitudeEventSender.getInstance().startRecordSession("save photo");
        if("untitled".equals(captureTask.tag)) {
            AmplitudeEventSender.getInstance().addSessionEventProperty("save photo", "task id", -1);
        }else{
            AmplitudeEventSender.getInstance().addSessionEventProperty("save photo", "task id", captureTask.tag);
        }
        AmplitudeEventSender.getInstance().closeSessionAndSendEvent("save photo");

        if(CameraSelectHelper.needDefaultCamera(this)){
            mCameraIntentCaptureTask  = null;
        }else if (!"untitled".equals(captureTask.tag)) {
            getSupportFragmentManager().popBackStackImmediate();
            // The tag must be a decimal number here; Integer.parseInt throws NumberFormatException
            // otherwise.
            completeItem(Integer.parseInt(captureTask.tag));
        }
    }

    public void completeItem(int id) {
        // Set.add returns false for an id that is already there, so the dialog appears only on an
        // item's first completion.
        if (mUser.mCompleteItems.add(String.valueOf(id))) {
            showCompleteDialog();
        }
    }

    private void showCompleteDialog() {
        // Any earlier "dialog" fragment is removed in the same transaction, and the back stack
        // entry lets back close the new one; show() commits the transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        CompleteDialogFragment completeDialogFragment = CompleteDialogFragment.newInstance();
        completeDialogFragment.show(transaction, "dialog");
    }

    public static class CompleteDialogFragment extends DialogFragment {

        public static CompleteDialogFragment newInstance() {
            Bundle args = new Bundle();
            CompleteDialogFragment fragment = new CompleteDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_complete, container, false);
            final ImageView starImageView = (ImageView) view.findViewById(R.id.imageView);
            // Turns the star once around its vertical axis, from 0 to 360 degrees over 1.5 s.
            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(1500);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    starImageView.setRotationY((float) animation.getAnimatedValue());
                }
            });
            animator.start();
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Auto-dismiss after 2 s; isAdded() avoids dismissing a fragment already removed by
            // the user, and isStateSaved() one whose app was left: the next resume posts again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isAdded() && !isStateSaved())
                    {
                        dismiss();
                    }

                }
            }, 2000);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A transparent window background leaves only the inflated layout visible; the window
            // animations come from the DialogAnimation style.
            final Dialog dialog = new Dialog(getActivity(), getTheme());

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }

            return dialog;
        }
    }

    public Set<String> getCompleteItems() {
        // Returns the live set, so any change a caller makes is what the next onPause saves.
        return mUser.mCompleteItems;
    }



    /**
     * With the default camera, starts the system camera app and waits for onActivityResult.
     * Otherwise shows CameraFragment: untitled reuses an open camera when it can, and an item
     * camera is pushed onto the back stack so it can be popped afterwards.
     */
    public void openCamera(String itemId) {



        if (CameraSelectHelper.needDefaultCamera(this)) {
            //use intent to open camera

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = Utils.getOutputMediaFile(1);
            // The camera app writes to a content URI under this package's fileprovider authority
            // named after the new file; the task keeps the matching file path for the album entry.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.parse("content://" + getApplicationContext().getPackageName() + ".fileprovider/picturepaths/"+photoFile.getName()));
            // A photo task for the rear camera with an undefined lens, tagged with itemId; its
            // path is filled in on the next line.
            mCameraIntentCaptureTask = new CaptureTask(CaptureTask.MediaType.PHOTO, itemId, Photo.Lens.UNDEFINED, 0, null, null, CameraController.Facing.REAR,null);
            mCameraIntentCaptureTask.path = photoFile.getPath();
            // "untitled" gets the normal request code and any other id the playground one.
            startActivityForResult(intent, itemId=="untitled" ? NORMAL_CAPTURE_IMAGE_USE_DEFAULT_CAMERA : PLAYGROUND_CAPTURE_IMAGE_USE_DEFAULT_CAMERA);

        } else {
            FragmentManager fm = getSupportFragmentManager();
            if ("untitled" == itemId) {
                Fragment fragment = fm.findFragmentByTag("CameraFragment");
                // When a CameraFragment is present and the back stack has an entry, popping undoes
                // the last pushed transaction instead of adding another camera; otherwise the
                // container's fragment is replaced with no back stack entry.
                if (fragment != null && fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate();
                } else {
                    fm.beginTransaction()
                            .replace(R.id.fragment_container, CameraFragment.newInstance(itemId), "CameraFragment").commit();
                }
            } else {
                // Item cameras go on the back stack so that onCaptureConfirmed's
                // popBackStackImmediate, or the back key, returns to the previous screen.
                fm.beginTransaction()
                        .replace(R.id.fragment_container, CameraFragment.newInstance(itemId), "CameraFragment")
                        .addToBackStack(null).commit();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture leaves the pending task in place and records nothing.
        if (requestCode == PLAYGROUND_CAPTURE_IMAGE_USE_DEFAULT_CAMERA || requestCode==NORMAL_CAPTURE_IMAGE_USE_DEFAULT_CAMERA) {
            if (resultCode == RESULT_OK) {
                // mCameraIntentCaptureTask is kept in the saved state, so it is still here if the
                // activity was recreated while the camera app was in front.
                onCaptureConfirmed(mCameraIntentCaptureTask);
            }
        }
    }



}
