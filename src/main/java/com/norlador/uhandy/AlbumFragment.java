/*
 * Shows stored photos and videos in a grid filtered by lens, and lets the user open items or
 * select and delete them. Paths come from MainActivity's mAlbumOpenHelper. adaptPhotoIntoGridView
 * builds a fresh ImageAdapter whenever the filter changes, on every resume and after a delete. A
 * long press switches to a delete state: taps then toggle a per-item flag kept in the adapter, and
 * the toolbar delete button removes every flagged path after confirmation. Back leaves the delete
 * state before it leaves the fragment. The host activity must be MainActivity, since it is cast to
 * it throughout.
 */
package com.norlador.uhandy;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.photo.PhotoFragment;
import com.norlador.uhandy.stage.StageFragment;
import com.norlador.uhandy.widget.SquareSimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlbumFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "AlbumFragment";
    public static final String PARAM_FOOTER_VISIBILITY = "PARAM_FOOTER_VISIBILITY";
    /**
     * Read from the arguments in onCreate and applied to the host footer on each resume. It stays
     * false when no arguments were set.
     */
    public boolean isFooterVisible;
    ImageAdapter myImageAdapter;
    /**
     * True while the grid is selecting items for deletion. It is changed only through
     * changeToDeleteState, which also swaps the toolbar title and the delete button.
     */
    private boolean isDeleteState = false;
    private GridView mGridView;
    private RelativeLayout mRelativeLayoutAlbum;
    private RadioGroup mRadioGroup;
    /**
     * Lens filter for the grid. Null means every lens value accepted by
     * AlbumOpenHelper.queryAllPath(null) is shown.
     */
    private Photo.Lens displayMode;

    public AlbumFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the flag through fragment arguments lets onCreate read it again when the system
     * recreates the fragment.
     */
    public static AlbumFragment newInstance(boolean isFooterVisible) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_FOOTER_VISIBILITY, isFooterVisible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isFooterVisible = args.getBoolean(PARAM_FOOTER_VISIBILITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up before the radio listener is installed, because setElementContent
        // triggers a first grid load that needs mGridView.
        findElement(view);
        setElementContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws if the host is not MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarVisible(true, getContext().getString(R.string.album));
        activity.setToolbarHomeAsUp(true);
        activity.setFooterVisibility(isFooterVisible);
        // Each resume leaves delete state and reloads the grid, so files changed while away are
        // picked up and old selections are dropped.
        changeToDeleteState(false);
        adaptPhotoIntoGridView();
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back only while selecting. The first press cancels selection and reloads the
        // grid, dropping the flags and markers; a later press goes on to the host.
        if (isDeleteState) {
            changeToDeleteState(false);
            adaptPhotoIntoGridView();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void findElement(View view) {
        mGridView = view.findViewById(R.id.photo_grid);
        mRelativeLayoutAlbum = view.findViewById(R.id.relativelayout_album);
        mRadioGroup = view.findViewById(R.id.radiogroup_select_lens);
    }

    private void setElementContent() {
        RadioButton radioButtonAll = (RadioButton) mRadioGroup.findViewById(R.id.radioButton_lens_all);
        RadioButton radioButtonHi = (RadioButton) mRadioGroup.findViewById(R.id.radioButton_lens_hi);
        RadioButton radioButtonLo = (RadioButton) mRadioGroup.findViewById(R.id.radioButton_lens_lo);
        // Each change first resets all three buttons to the unselected colours, then highlights
        // only the checked one.
        mRadioGroup.setOnCheckedChangeListener((RadioGroup radioGroup, int i) -> {
            boolean doNothing = false;
            radioButtonAll.setBackgroundColor(getResources().getColor(R.color.LightBackground));
            radioButtonLo.setBackgroundColor(getResources().getColor(R.color.LightBackground));
            radioButtonHi.setBackgroundColor(getResources().getColor(R.color.LightBackground));
            radioButtonAll.setTextColor(getResources().getColor(R.color.colorAccent));
            radioButtonLo.setTextColor(getResources().getColor(R.color.colorAccent));
            radioButtonHi.setTextColor(getResources().getColor(R.color.colorAccent));
            switch (i) {
                case R.id.radioButton_lens_all:
                    displayMode = null;
                    break;
                case R.id.radioButton_lens_hi:
                    displayMode = Photo.Lens.HIGH;
                    break;
                case R.id.radioButton_lens_lo:
                    displayMode = Photo.Lens.LOW;
                    break;
                // Any other id, including the -1 reported by clearCheck, leaves the buttons reset
                // and does not reload the grid.
                default:
                    displayMode = null;
                    doNothing = true;
            }
            if (!doNothing) {
                // The grid reloads only for one of the three known buttons.
                RadioButton radioButtonTmp = (RadioButton) radioGroup.findViewById(i);
                radioButtonTmp.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                radioButtonTmp.setTextColor(getResources().getColor(R.color.LightBackground));
                adaptPhotoIntoGridView();
            }
        });
        // Clearing first makes the check() below a real change, so the listener fires and the grid
        // loads with the all button highlighted even if it was already checked.
        mRadioGroup.clearCheck();
        mRadioGroup.check(R.id.radioButton_lens_all);
    }

    private void adaptPhotoIntoGridView() {
        // A new adapter on each call means delete flags never carry over between loads.
        myImageAdapter = new ImageAdapter(this);
        mGridView.invalidateViews();
        mGridView.setAdapter(myImageAdapter);
        MainActivity activity = (MainActivity) getActivity();
        ListIterator<String> iter;
        if (displayMode == null) {
            iter = activity.mAlbumOpenHelper.queryAllPath(null).listIterator();
        } else {
            iter = activity.mAlbumOpenHelper.queryAllPath(displayMode).listIterator();
        }
        // Paths are added in the order the helper returns them, newest first by TIME.
        while (iter.hasNext()) {
            String itemUri = iter.next();
            myImageAdapter.add(itemUri);
        }
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            if (!isDeleteState) {
                // on click state
                String itemUri = myImageAdapter.getItem(position);
                File file = new File(itemUri);
                // Only the file name is kept; the directory part of the stored path is dropped.
                // The read and write grant flags let the chosen player open this content URI.
                Uri uriToFile = Uri.parse("content://" + getContext().getApplicationContext().getPackageName() + ".fileprovider/picturepaths/" + file.getName());
                if (isVideo(itemUri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uriToFile);
                    intent.setDataAndType(uriToFile, "video/mp4");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Without an app that handles video/mp4, startActivity would throw, so a toast
                    // is shown instead.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity, "No proper video player", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Images open in PhotoFragment in view mode. The transaction goes on the back
                    // stack so back returns to the grid.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, PhotoFragment.newInstance(PhotoFragment.ControlMode.VIEW, itemUri), "PhotoFragment")
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                // delete state
                int padding = (int) getResources().getDimension(R.dimen.album_select_padding);
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, padding).setDuration(100);
                TextView checkBox = (TextView) view.findViewById(R.id.checkBox);
                SquareSimpleDraweeView imageView = (SquareSimpleDraweeView) view.findViewById(R.id.draweeview_photo);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        imageView.setPadding(value, value, value, value);
                    }
                });
                if (checkBox.getText().equals("B")) {
                    checkBox.setText("I");
                } else {
                    checkBox.setText("B");
                }
                if (checkBox.getText().equals("B")) {
                    valueAnimator.start();
                    myImageAdapter.setItemDeleteState(position, true);
                } else {
                    valueAnimator.reverse();
                    myImageAdapter.setItemDeleteState(position, false);
                }
            }
        });
        // A long press only enters delete state, and returns false so it is not reported as
        // consumed.
        mGridView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (!isDeleteState) {
                changeToDeleteState(true);
            }
            return false;
        });
    }

    /**
     * Classifies by substring: any path containing jpg anywhere counts as an image, and every
     * other path counts as a video. A path ending in .mp4 returns true; one ending in .jpg, or
     * with jpg in a folder name, returns false.
     */
    private boolean isVideo(String itemUri) {
        Pattern pattern = Pattern.compile("jpg");
        Matcher matcher = pattern.matcher(itemUri);
        if (!matcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    private void changeToDeleteState(boolean _isDeleteState) {
        MainActivity activity = (MainActivity) getActivity();
        StageFragment stageFragment = (StageFragment) this.getParentFragment();

        ImageView deleteButton = (ImageView) activity.findViewById(R.id.toolbar_deleteButton);
        // Entering installs a new click listener on the activity's delete button on every call;
        // leaving only hides the button.
        if (_isDeleteState) {
            isDeleteState = true;
            activity.setToolbarVisible(true, getResources().getString(R.string.photo_delete));
            deleteButton.setVisibility(View.VISIBLE);
            // Resolved now and captured by the confirm handler for the MediaStore deletes.
            ContentResolver contentResolver = getContext().getContentResolver();
            deleteButton.setOnClickListener((view) -> {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(getContext().getString(R.string.photo_delete_message));
                alertDialogBuilder.setPositiveButton(getContext().getString(R.string.photo_delete_confirm),
                        (dialog, which) -> {
                            // Walks every adapter position and deletes each flagged path from the
                            // table and from MediaStore. The adapter is only read inside the loop
                            // and is replaced by the reload afterwards, so positions stay valid
                            // throughout.
                            for (int i = 0; i < myImageAdapter.getCount(); ++i) {
                                if (myImageAdapter.getItemDeleteState(i)) {
                                    String itemPath = myImageAdapter.getItem(i);
                                    activity.mAlbumOpenHelper.deleteByPath(contentResolver, itemPath);
                                }
                            }
                            // After deleting, selection mode ends and the grid is rebuilt from the
                            // table, which no longer has the removed rows.
                            changeToDeleteState(false);
                            adaptPhotoIntoGridView();
                        });
                // Cancel only dismisses the dialog and keeps the current selection.
                alertDialogBuilder.setNegativeButton(getContext().getString(R.string.photo_delete_cancel),
                        (dialog, which) -> {

                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            });
        } else {
            isDeleteState = false;
            activity.setToolbarVisible(true, getContext().getString(R.string.album));
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holds paths and a parallel list of delete flags. add keeps both lists the same length, so
     * any position valid for itemList is also valid for deleteState.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;
        ArrayList<String> itemList = new ArrayList<String>();
        ArrayList<Boolean> deleteState = new ArrayList<>();

        public ImageAdapter(Fragment fragment) {
            mContext = fragment.getContext();
        }

        void add(String path) {
            itemList.add(path);
            deleteState.add(false);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public String getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All ids are 0; the grid is handled only by position.
            return 0;
        }

        private boolean getItemDeleteState(int position) {
            return deleteState.get(position);
        }

        private void setItemDeleteState(int position, boolean _deleteState) {
            deleteState.set(position, _deleteState);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout resultView;
            // Recycled views keep their old marker text and padding, so both are reset below from
            // this position's flag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                resultView = (RelativeLayout) inflater.inflate(R.layout.widget_photo_thumbnail, mGridView, false);
            } else {
                resultView = (RelativeLayout) convertView;
            }
            SquareSimpleDraweeView imageView = (SquareSimpleDraweeView) resultView.findViewById(R.id.draweeview_photo);
            ImageView movieCover = (ImageView) resultView.findViewById(R.id.imageview_movie_cover);
            TextView checkBox = (TextView) resultView.findViewById(R.id.checkBox);
            int padding = (int) getResources().getDimension(R.dimen.album_select_padding);
            if (deleteState.get(position)) {
                checkBox.setText("B");
                imageView.setPadding(padding, padding, padding, padding);
            } else {
                checkBox.setText("I");
                imageView.setPadding(0, 0, 0, 0);
            }
            // While selecting, the marker is made visible.
            if (isDeleteState) {
                checkBox.setVisibility(View.VISIBLE);
            }
            // The movie-cover overlay is shown for anything isVideo counts as a video.
            if (isVideo(itemList.get(position))) {
                movieCover.setVisibility(View.VISIBLE);
            } else {
                movieCover.setVisibility(View.INVISIBLE);
            }
            Uri uri = Uri.parse("file://" + itemList.get(position));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(imageView.getController())
                    .setImageRequest(request)
                    .build();
            imageView.setController(controller);
            return resultView;
        }
    }
}
