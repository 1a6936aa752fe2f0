/*
 * Shows one item's stage page and lets the user move from it to a tutorial, a knowledge page,
 * banner photo viewers or the camera. newInstance stores only the item's index; onCreate resolves
 * it to an Item through the parent StageFragment, and onViewCreated finds the views and hands off
 * to setElementContent, which fills them and wires every click. A nested GalleryAdapter lists the
 * photos and videos saved for this item, read from the activity's album helper, and updateGallery
 * re-reads that list on each resume so new captures appear. Analytics events go through
 * AmplitudeEventSender, and the "go to camera" session opened in onResume is closed by the action
 * button or the empty-gallery placeholder.
 */
package com.norlador.uhandy.stage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.models.Item;
import com.norlador.uhandy.photo.PhotoFragment;
import com.norlador.uhandy.utils.Utils;
import com.norlador.uhandy.widget.SquareSimpleDraweeView;
import com.norlador.uhandy.widget.TutorialHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ItemFragment extends Fragment {
    /**
     * Tag string kept as it stands; other fragments in this file are added under their own tags.
     */
    public static final String TAG = "PlaygroundFragment";

    private static final String PARAM_ITEM = "Param";

    /**
     * Item resolved in onCreate; setElementContent and onResume read it, so the argument bundle
     * must be present.
     */
    private Item mItem;

    // UI Controller
    private int id;
    private TextView mItemInfoTextView;
    private SimpleDraweeView mItemThumbDraweeView;
    private Button mTutorialButton;
    private Button mInfoButton;
    private SimpleDraweeView mBannerDraweeViewLeft;
    private SimpleDraweeView mBannerDraweeViewRight;
    private LinearLayout mGalleryPlaceholder;
    private Button mActionButton;

    /**
     * Built in setElementContent and refreshed through updateGallery.
     */
    private GalleryAdapter mGalleryAdapter;
    private RecyclerView mGalleryView;

    public ItemFragment() {}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param itemId The Item's order
     * @return A new instance of fragment ItemFragment.
     */
    public static ItemFragment newInstance(int itemId) {
        // The index is the only argument; the Item itself is looked up again from the parent
        // fragment on every onCreate.
        ItemFragment fragment = new ItemFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_ITEM, itemId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;

        id = args.getInt(PARAM_ITEM);
        // Requires this fragment to be a child of a StageFragment, since the cast fails otherwise.
        mItem = ((StageFragment) getParentFragment()).getItem(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playground, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mItemThumbDraweeView = view.findViewById(R.id.draweeView_image);
        mItemInfoTextView = view.findViewById(R.id.textView_info);
        mTutorialButton = view.findViewById(R.id.button_tutorial);
        mInfoButton = view.findViewById(R.id.button_info);
        mBannerDraweeViewLeft = view.findViewById(R.id.draweeView_banner_photo_left);
        mBannerDraweeViewRight = view.findViewById(R.id.draweeView_banner_photo_right);
        mGalleryView = view.findViewById(R.id.recyclerView_gallery);
        mGalleryPlaceholder = view.findViewById(R.id.linearLayout_gallery_placeholder);
        mActionButton = view.findViewById(R.id.button_stage_action);

        // Views must all be found before setElementContent runs, because it both fills them and
        // attaches listeners to them.
        setElementContent();
    }

    /**
     * Sets the text and images, then wires the tutorial, knowledge, banner, gallery and
     * action-button behaviour, and may start the first-run tutorial overlay. The tutorial and
     * knowledge buttons are only made visible here, so they keep their layout visibility when the
     * item lacks that content.
     */
    private void setElementContent() {
        final MainActivity activity = (MainActivity) getActivity();

        // BasicInfo
        mItemInfoTextView.setText(mItem.intro);
        // Image
        if (mItem.imgUrl != null && !mItem.imgUrl.equals("")) {
            Utils.setFrescoImage(mItemThumbDraweeView, Utils.getUriFromDataPack(mItem.imgUrl));
        }

        if (mItem.bannerUrl != null && mItem.bannerUrl.length > 0) {
            // Same rule as InfoFragment: one banner fills the left view, two are split with the
            // center padding on their inner edges; three or more match no case and the banner
            // views are left untouched.
            switch (mItem.bannerUrl.length) {
                case 1:
                    mBannerDraweeViewLeft.setVisibility(View.VISIBLE);
                    mBannerDraweeViewRight.setVisibility(View.GONE);
                    mBannerDraweeViewLeft.setPadding(0,0,0,0);
                    Utils.setFrescoImage(mBannerDraweeViewLeft, Utils.getUriFromDataPack(mItem.bannerUrl[0]));
                    break;
                case 2:
                    mBannerDraweeViewLeft.setVisibility(View.VISIBLE);
                    mBannerDraweeViewRight.setVisibility(View.VISIBLE);
                    mBannerDraweeViewLeft.setPadding(0,0,
                            getResources().getDimensionPixelSize(R.dimen.banner_photos_center_padding),0);
                    mBannerDraweeViewRight.setPadding(
                            getResources().getDimensionPixelSize(R.dimen.banner_photos_center_padding),0,0,0);
                    Utils.setFrescoImage(mBannerDraweeViewLeft, Utils.getUriFromDataPack(mItem.bannerUrl[0]));
                    Utils.setFrescoImage(mBannerDraweeViewRight, Utils.getUriFromDataPack(mItem.bannerUrl[1]));
                    break;
            }

        }
        // Tutorial
        if (mItem.tutorial != null) {
            // The tutorial type chooses the target: "article" opens TutorialFragment inside
            // stage_container, "url" opens the first entry of the tutorial content in another app,
            // and any other type does nothing after the event is sent.
            mTutorialButton.setVisibility(View.VISIBLE);
            mTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmplitudeEventSender.getInstance().sendEventOnly("playground: go to howto");
                    if (mItem.tutorial.type.equals("article")) {
                        TutorialFragment tutorialFragment = TutorialFragment.newInstance(id);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.stage_container, tutorialFragment, "TutorialFragment")
                                .addToBackStack(null)
                                .commit();
                    } else if (mItem.tutorial.type.equals("url")) {
                        // Uses content[0][0] as the link, so a "url" tutorial needs at least one
                        // row with one entry.
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mItem.tutorial.content[0][0].content));
                        startActivity(viewIntent);
                    }
                }
            });
        }
        // Knowledge
        if (mItem.knowledge != null && !mItem.knowledge.equals("")) {
            // Shown only when knowledge text exists; the knowledge page reuses the same image and
            // banner strings as this page.
            mInfoButton.setVisibility(View.VISIBLE);
            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmplitudeEventSender.getInstance().sendEventOnly("playground: go to knowledge");
                    // Added to the back stack under InfoFragment.TAG, so back returns to this
                    // page.
                    InfoFragment infoFragment = InfoFragment.newInstance(mItem.imgUrl, mItem.bannerUrl, mItem.knowledge);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.stage_container, infoFragment, InfoFragment.TAG)
                            .addToBackStack(InfoFragment.TAG)
                            .commit();
                }
            });
        }
        // ItemGallery
        mGalleryAdapter = new GalleryAdapter(activity, id);
        // Fixed size lets RecyclerView skip re-measuring itself when the photo set changes.
        mGalleryView.setAdapter(mGalleryAdapter);
        mGalleryView.setHasFixedSize(true);
        // Three columns, matching the divide-by-three cell size in onBindViewHolder.
        mGalleryView.setLayoutManager(new GridLayoutManager(activity, 3));

        // Shows or hides the empty-gallery placeholder right after the adapter is attached.
        updateGallery();

        // For sub-photo information
        mBannerDraweeViewLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check banner photo is set
                if (mItem.bannerUrl != null && mItem.bannerUrl.length > 0) {
                    // A fresh "view demo" session is started, tagged and sent in one go; the
                    // position is "single" with one banner and "left" with two.
                    AmplitudeEventSender.getInstance().startRecordSession("playground: view demo");
                    if (mItem.bannerUrl.length == 1) {
                        AmplitudeEventSender.getInstance().addSessionEventProperty("playground: view demo", "position", "single");
                    } else {
                        AmplitudeEventSender.getInstance().addSessionEventProperty("playground: view demo", "position", "left");
                    }
                    AmplitudeEventSender.getInstance().closeSessionAndSendEvent("playground: view demo");
                    // ControlMode.NONE opens the banner photo in the activity's
                    // fragment_container, above the whole stage, and back returns here.
                    PhotoFragment photoFragment
                            = PhotoFragment.newInstance(PhotoFragment.ControlMode.NONE,
                            Utils.getUriFromDataPack(mItem.bannerUrl[0]));
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, photoFragment, "PhotoFragment")
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
        // The right banner needs at least two entries before it reacts, since it shows
        // bannerUrl[1].
        mBannerDraweeViewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check banner photo is set
                if (mItem.bannerUrl != null && mItem.bannerUrl.length > 1) {
                    // Records the same "view demo" event with the position "right".
                    AmplitudeEventSender.getInstance().startRecordSession("playground: view demo");
                    AmplitudeEventSender.getInstance().addSessionEventProperty("playground: view demo", "position", "right");
                    AmplitudeEventSender.getInstance().closeSessionAndSendEvent("playground: view demo");
                    PhotoFragment photoFragment
                            = PhotoFragment.newInstance(PhotoFragment.ControlMode.NONE,
                            Utils.getUriFromDataPack(mItem.bannerUrl[1]));
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, photoFragment, "PhotoFragment")
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // Tutorial
        if (TutorialHelper.isFirstRun(getActivity(), this)) {
            // Two steps are chained: the tutorial button, then the action button found through the
            // activity; helper.start runs them after both are set.
            TutorialHelper helper = new TutorialHelper(getActivity(), this);
            helper.setTutorial(mTutorialButton, getContext().getString(R.string.tutorial_how_to_observe))
                    .setTutorial(getActivity().findViewById(R.id.button_stage_action), getContext().getString(R.string.tutorial_press_to_observe));
            helper.start();
        }

        // Set floating button
        Typeface icomoon = ResourcesCompat.getFont(getContext(), R.font.uhandy);
        mActionButton.setTypeface(icomoon);
        // Closes the "go to camera" session opened in onResume with "from" set to "floating", then
        // asks the activity to open the camera for this item's index.
        mActionButton.setOnClickListener(v -> {
            AmplitudeEventSender.getInstance().addSessionEventProperty("playground: go to camera", "from", "floating");
            AmplitudeEventSender.getInstance().closeSessionAndSendEvent("playground: go to camera");
            ((MainActivity) getActivity()).openCamera(String.valueOf(id));
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume resets the toolbar to show the item name and an up arrow, since other
        // fragments may have changed it.
        final MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarHomeAsUp(true);
        activity.setToolbarVisible(true, mItem.name);

        // Re-reads the album so photos taken while away from this page appear.
        updateGallery();

        // Set amplitude record session
        AmplitudeEventSender.getInstance().startRecordSession("playground: go to camera");
    }

    /**
     * It is a method can update gallery adapter and view.
     * This will be called in {@link ItemFragment#onResume()}
     * and when the content is first set up.
     */
    public void updateGallery() {
        // Re-queries the album before the count check, so the placeholder decision uses the fresh
        // list.
        mGalleryAdapter.notifyPhotoSetChanged();

        // While the gallery is empty, the placeholder opens the camera
        if (mGalleryAdapter.getItemCount() == 0) {
            // The placeholder and the action button both close the same "go to camera" session,
            // told apart by the "from" property.
            mGalleryPlaceholder.setVisibility(View.VISIBLE);
            mGalleryPlaceholder.setOnClickListener(v -> {
                AmplitudeEventSender.getInstance().addSessionEventProperty("playground: go to camera", "from", "placeholder");
                AmplitudeEventSender.getInstance().closeSessionAndSendEvent("playground: go to camera");
                ((MainActivity)getActivity()).openCamera(String.valueOf(id));
            });
        } else {
            // Once photos exist the placeholder is removed.
            mGalleryPlaceholder.setVisibility(View.GONE);
        }
    }

    // Tools
    private boolean isVideo(String uri) {
        // Anything that does not contain "jpg" is treated as a video
        Pattern pattern = Pattern.compile("jpg");
        // Matches "jpg" anywhere in the path, not only at the end, and is case-sensitive; for
        // example "a.jpg" is a photo while "a.JPG" and "a.mp4" count as videos.
        Matcher matcher = pattern.matcher(uri);
        if (matcher.find()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Display Adapter like native Google photo style
     */
    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
        /**
         * Holds the thumbnail cell: the layout being sized, the image view, and the play-icon
         * cover used for videos.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            SquareSimpleDraweeView imageView;
            ImageView cover;

            ViewHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout_thumbnail);
                imageView = view.findViewById(R.id.draweeview_photo);
                cover = view.findViewById(R.id.imageview_movie_cover);

                // Fade in loaded images
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mActivity.getResources())
                        .setFadeDuration(300)
                        .build();
                // A 300 ms fade replaces the view's hierarchy so loaded thumbnails fade in.
                imageView.setHierarchy(hierarchy);
            }
        }

        /**
         * Reached for the album helper, package name and package manager, so the activity passed
         * in must be a MainActivity.
         */
        private MainActivity mActivity;
        private int id;
        /**
         * File paths of saved media for this item, replaced as a whole by notifyPhotoSetChanged.
         */
        private ArrayList<String> mPhotos;

        /**
         * Display Adapter like native Google photo style
         * @param activity The activity object of owner
         * @param itemId The item observing id
         */
        GalleryAdapter(Activity activity, int itemId) {
            if (activity instanceof MainActivity) {
                mActivity = (MainActivity) activity;
            }
            id = itemId;
            // The album is keyed by the item index as a string, the same key openCamera receives.
            mPhotos = mActivity.mAlbumOpenHelper.query(String.valueOf(itemId));
        }

        @Override
        public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The thumbnail layout's root must be a RelativeLayout because of this cast.
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_photo_thumbnail, parent, false);
            return new ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Auto adjust item size
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Screen width is read on every bind to size the square cells.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            int padding = (int) getResources().getDimension(R.dimen.album_photo_offset);
            // Three cells per row share the width left after two offsets; for example 1080 px wide
            // with a 12 px offset gives (1080 - 24) / 3 = 352 px per side.
            int size = (displayMetrics.widthPixels - 2 * padding) / 3;

            // Both sides get the same size, so every cell is square.
            holder.layout.setLayoutParams(new RecyclerView.LayoutParams(size, size));

            // The image request needs the cell's measured size, so loading waits for the first
            // layout pass.
            holder.layout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The position is read again when layout happens, since the holder may
                            // have moved since binding.
                            int position = holder.getAdapterPosition();

                            // Removed on its first call, so each bind loads its image once.
                            holder.layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int dstWidth = holder.layout.getWidth();
                            int dstHeight = holder.layout.getHeight();

                            // Resize options decode the file at the cell's size instead of at full
                            // resolution.
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(mPhotos.get(position))))
                                    .setResizeOptions(new ResizeOptions(dstWidth, dstHeight))
                                    .build();
                            // Passing the old controller lets Fresco reuse it when the holder is
                            // recycled.
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(holder.imageView.getController())
                                    .setImageRequest(request)
                                    .build();
                            holder.imageView.setController(controller);

                            // The cover is set on each load because recycled holders keep the
                            // previous item's visibility.
                            if (isVideo(mPhotos.get(position))) {
                                // if it is video, show the video cover (play icon)
                                holder.cover.setVisibility(View.VISIBLE);
                            } else {
                                // if it is a photo, hide the video cover (play icon)
                                holder.cover.setVisibility(View.INVISIBLE);
                            }

                            // Photos open in PhotoFragment with ControlMode.VIEW over the whole
                            // screen; videos go to another app.
                            holder.imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Videos open in an external player as video/mp4, through
                                    // the app's fileprovider content URI as the album does. A
                                    // toast is shown when no app can handle the intent, because
                                    // startActivity would otherwise throw.
                                    if (isVideo(mPhotos.get(position))) {
                                        // Open the video in an external player
                                        Uri uri = Uri.parse("content://" + mActivity.getPackageName() + ".fileprovider/picturepaths/" + new File(mPhotos.get(position)).getName());
                                        // The content URI uses the file's name under picturepaths
                                        // in the app's fileprovider authority, so the file must
                                        // sit where that path maps.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // setDataAndType sets the URI again together with the MIME
                                        // type.
                                        intent.setDataAndType(uri, "video/mp4");
                                        // Grants the receiving app access to the content URI for
                                        // this intent.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(mActivity, "沒有適當的程式可顯示影片", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // The raw file path is passed here, whereas the banner
                                        // viewers pass a URI built by getUriFromDataPack.
                                        PhotoFragment photoFragment
                                                = PhotoFragment.newInstance(PhotoFragment.ControlMode.VIEW,
                                                mPhotos.get(position));
                                        getActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.fragment_container, photoFragment, "PhotoFragment")
                                                .addToBackStack(null)
                                                .commit();
                                    }

                                }
                            });
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // Zero items makes updateGallery show the placeholder.
            return mPhotos.size();
        }

        void notifyPhotoSetChanged() {
            // Re-reads the whole list and redraws every cell, since no finer change is tracked.
            mPhotos = mActivity.mAlbumOpenHelper.query(String.valueOf(id));
            notifyDataSetChanged();
        }

    }
}
