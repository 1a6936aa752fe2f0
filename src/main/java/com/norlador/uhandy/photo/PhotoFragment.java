/*
 * Full-screen photo screen. The factories pack a control mode and an image Uri, plus a CaptureTask
 * for calibration, into arguments; onCreate unpacks them, and onViewCreated loads the image into a
 * ZoomableImageView and attaches ViewPresenter or, once layout gives the image width,
 * CalibrationPresenter. onResume hides the activity's toolbar and footer and enters full screen,
 * onPause leaves full screen, and onDestroyView releases the image. delete and share act on the
 * file behind the Uri and are called from ViewPresenter.
 */
package com.norlador.uhandy.photo;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.UIPresenter;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.widget.ZoomableImageView;

import java.io.File;

public class PhotoFragment extends Fragment {
    public static final String TAG = "PhotoFragment";
    private static final String ARG_PATH = "Path";
    private static final String ARG_CAPTURE_TASK = "CaptureTask";
    private static final String ARG_MODE = "Mode";
    private Uri mUri;
    private UIPresenter mPresenter;
    private CaptureTask mCaptureTask;
    private ControlMode mControlMode;

    /**
     * The mode is stored as a Serializable enum and the Uri as a Parcelable; no CaptureTask is
     * stored.
     */
    public static PhotoFragment newInstance(ControlMode mode, Uri uri) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, mode);
        args.putParcelable(ARG_PATH, uri);
        fragment.setArguments(args);
        return fragment;
    }

    public static PhotoFragment newInstance(ControlMode mode, String file) {
        Uri uri = Uri.parse("file://" + file);
        return newInstance(mode, uri);
    }

    /**
     * task.path must already hold the image path, since it becomes the shown Uri; the task travels
     * as Serializable.
     */
    public static PhotoFragment newInstance(ControlMode mode, CaptureTask task) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_MODE, mode);
        args.putSerializable(ARG_CAPTURE_TASK, task);

        Uri uri = Uri.parse("file://" + task.path);
        args.putParcelable(ARG_PATH, uri);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Arguments are expected from a newInstance factory; otherwise mControlMode stays null and
        // the switch in onViewCreated throws NullPointerException.
        if (args != null) {
            mUri = args.getParcelable(ARG_PATH);
            mControlMode = (ControlMode) args.getSerializable(ARG_MODE);
            // Null when built from a Uri or path; only CALIBRATION reads it.
            mCaptureTask = (CaptureTask) args.getSerializable(ARG_CAPTURE_TASK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PhotoFragment fragment = this;
        ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.ZoomableImageView);
        imageView.setImage(mUri);

        // NONE attaches no presenter, leaving only the zoomable image.
        switch (mControlMode) {
            case VIEW:
                mPresenter = new ViewPresenter(fragment);
                mPresenter.present((ViewGroup) getView());
                break;

            case CALIBRATION:
                // wait for layout so the image view width is known
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mPresenter = new CalibrationPresenter(fragment, mCaptureTask, imageView.getWidth());
                        mPresenter.present((ViewGroup) getView());
                        // Removed on the first call so only one CalibrationPresenter is created.
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be MainActivity, or these casts throw ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.setFullScreenDisplay(true);
        activity.setToolbarVisible(false, "");
        activity.setFooterVisibility(false);
    }

    @Override
    public void onPause() {
        MainActivity activity = (MainActivity) getActivity();
        activity.setFullScreenDisplay(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        final ZoomableImageView imageView = (ZoomableImageView) getView().findViewById(R.id.ZoomableImageView);
        if (imageView != null) {
            // Frees the image before the view hierarchy is dropped.
            imageView.releaseImage();
        }

        super.onDestroyView();
    }

    void delete() {
        ContentResolver contentResolver = getContext().getContentResolver();
        MainActivity activity = (MainActivity) getActivity();
        // Removes the photo through the activity's album helper, matched by the file path of mUri.
        activity.mAlbumOpenHelper.deleteByPath(contentResolver, mUri.getPath());
    }

    void share() {
        File file = new File(mUri.getPath());
        // Builds a content Uri under the package name plus .fileprovider, ending in picturepaths
        // and the file name, e.g. picturepaths/IMG.jpg for /x/IMG.jpg.
        Uri contentUri = Uri.parse("content://" + getContext().getApplicationContext().getPackageName() + ".fileprovider/picturepaths/" + file.getName());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // Lets the chosen receiver read the content Uri.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    public enum ControlMode {
        NONE,
        VIEW,
        CALIBRATION,
    }
}
