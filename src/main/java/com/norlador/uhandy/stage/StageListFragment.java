/*
 * Shows the stage list screen: a RecyclerView whose first row is a header (latest album photo,
 * photo count, overall star progress) and whose other rows are stage cards. Stage data, item ids
 * and the readiness flag come from the parent StageFragment, while completed item ids come from
 * MainActivity's set. A loading overlay covers the list until the parent reports the data ready;
 * notifyDataSetProcessing moves its bar and notifyDataSetChanged hides it and refreshes the stars
 * and rows. Card images are requested only after the first card has been laid out and its pixel
 * size recorded, so each image is decoded at card size.
 */
package com.norlador.uhandy.stage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlador.uhandy.AlbumFragment;
import com.norlador.uhandy.AlbumOpenHelper;
import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.models.Stage;
import com.norlador.uhandy.models.StageTag;
import com.norlador.uhandy.uHandyApplication;
import com.norlador.uhandy.utils.Utils;
import com.norlador.uhandy.widget.SquareSimpleDraweeView;
import com.norlador.uhandy.widget.TutorialHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

//用來顯示Stage list的頁面

public class StageListFragment extends Fragment {
    public static final String TAG = "StageListFragment";
    //處理StageList與RecyclerView以及Adapter
    private static final int STAR_WIDTH_DP = 30;
    /**
     * Null until onViewCreated runs, which is why notifyDataSetChanged checks it before use.
     */
    private StageListAdapter mAdapter;
    /**
     * Header widgets below are looked up once in inflateHeaderView and reused, because the adapter
     * shows a single header view instance.
     */
    private RelativeLayout mAlbumRelativeLayout;
    private RelativeLayout mAchievementLayout;
    private TextView mTotalPhotoTextView;
    private TextView mAlbumPhotoCountTextView;
    private SquareSimpleDraweeView mAlbumThumbDraweeView;
    private ProgressBar mStarProgressBar;
    private TextView mStarProgressTextView;

    /**
     * An empty public constructor lets the framework recreate the fragment after a configuration
     * change.
     */
    public StageListFragment() {
    }


    public static StageListFragment newInstance() {
        return new StageListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_stagelist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_stage_list);
        MainActivity activity = (MainActivity) getActivity();

        int orientation = getResources().getConfiguration().orientation;

        LinearLayoutManager layoutManager;

        // Landscape shows two cards per row; GridLayoutManager extends LinearLayoutManager, so
        // both fit the same variable.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(activity, 2);
        } else {
            layoutManager = new LinearLayoutManager(activity);
        }

        // Tells RecyclerView that adapter changes never resize the RecyclerView itself, so it can
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The parent must be a StageFragment or this cast throws; the adapter reads stages and
        // readiness from it on every bind.
        StageFragment fragment = (StageFragment) getParentFragment();
        mAdapter = new StageListAdapter(fragment ,activity.getCompleteItems());

        // The header is set before the adapter is attached, so the notifyItemInserted(0) inside
        // setHeaderView reaches no observer yet.
        View headerView = inflateHeaderView(recyclerView);
        mAdapter.setHeaderView(headerView);
        recyclerView.setAdapter(mAdapter);
        // When the parent already holds its data, for example when returning through the back
        // stack, rows are refreshed at once; otherwise getItemCount counts only the header until
        // notifyDataSetChanged arrives.
        if(fragment.isStageDataReady())
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the header against the RecyclerView for correct layout params without attaching it,
     * stores its widgets in the fields and wires the album tap.
     */
    private View inflateHeaderView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.adapter_stage_header, parent, false);

        mAlbumRelativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_album);
        mAlbumPhotoCountTextView = (TextView) view.findViewById(R.id.textView_album_number);
        mAlbumThumbDraweeView = (SquareSimpleDraweeView) view.findViewById(R.id.draweeView_album);
        mStarProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_star);
        mStarProgressTextView = (TextView) view.findViewById(R.id.textView_star);
        mTotalPhotoTextView = (TextView) view.findViewById(R.id.textView_total_photo);
        mAchievementLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_achievement);

        // Reuses an AlbumFragment already registered under the tag and sets its footer flag;
        // otherwise builds a new one with true. The replace is added to the back stack so Back
        // returns to this list.
        mAlbumRelativeLayout.setOnClickListener(v -> {
            AmplitudeEventSender.getInstance().sendEventOnly("stages: enter album");

            Fragment fragment = getFragmentManager().findFragmentByTag("AlbumFragment");
            if (fragment != null) {
                ((AlbumFragment)fragment).isFooterVisible = true;
            } else {
                fragment = AlbumFragment.newInstance(true);
            }
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, "AlbumFragment")
                    .addToBackStack(null)
                    .commit();
        });
        return view;
    }

    /**
     * Runs on every return to the screen: restores toolbar and footer, shows or hides the loading
     * overlay by parent readiness, refreshes album info and may start the first-run tutorial.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarVisible(true, getString(R.string.app_title));
        activity.setToolbarHomeAsUp(false);
        activity.setFooterVisibility(true);

        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout_loading);
        // Stars are refreshed only when data is ready; otherwise updateAchievement would read an
        // incomplete item list.
        if (((StageFragment) getParentFragment()).isStageDataReady()) {
            linearLayout.setVisibility(View.GONE);
            updateAchievement();
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }

        updateAlbumInfo();
        // Show tutorials on first run.
        if (TutorialHelper.isFirstRun(activity, this)) {
            RecyclerView stageListView = (RecyclerView) getView().findViewById(R.id.recyclerView_stage_list);
            final StageListFragment fragment = this;
            stageListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (stageListView.getHeight() > 0 && stageListView.findViewHolderForLayoutPosition(1) != null) {
                        stageListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        TutorialHelper tutorialHelper = new TutorialHelper(activity, fragment);
                        // Highlight sizes are derived from the target views' dimensions
                        double width = stageListView.findViewHolderForLayoutPosition(1).itemView.getWidth();
                        double height = stageListView.findViewHolderForLayoutPosition(1).itemView.getHeight();
                        // Diagonal of the first card in pixels; a 1000 x 400 card gives about
                        // 1077.
                        double hypotenuse = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

                        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                        // Each size is a pixel length divided by 2.5 and then by xdpi/160 to scale
                        // it by screen density; a 600 px achievement layout at xdpi 320 gives 600
                        // / 2.5 / 2 = 120, and the 1077 diagonal, truncated to a long first, gives
                        // 1077 / 2.5 / 2 ≈ 215.
                        tutorialHelper.setTutorial(mAchievementLayout, getContext().getString(R.string.tutorial_no_star_now), Math.round((mAchievementLayout.getWidth() / 2.5f) / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)))
                                .setTutorial(stageListView.findViewHolderForLayoutPosition(1).itemView, getContext().getString(R.string.tutorial_press_first_stage), Math.round((long) hypotenuse /2.5f / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)));
                        tutorialHelper.start();

                    }
                }
            });
        }
    }

    /**
     * Progress is truncated, so 42.9 shows as 42; the view must exist, since getView() is
     * dereferenced directly.
     */
    public void notifyDataSetProcessing(float progress) {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar_loading);
        progressBar.setProgress((int) progress);
    }
    /**
     * Called once data is ready: hides the loading overlay, recomputes the star header and, if the
     * adapter exists, rebinds all rows so stage cards appear.
     */
    public void notifyDataSetChanged() {
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout_loading);
        linearLayout.setVisibility(View.GONE);
        updateAchievement();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Without storage read permission it returns early, leaving the header counts and thumbnail as
     * they were and skipping the adapter refresh at the end.
     */
    private void updateAlbumInfo() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long photoCount = new AlbumOpenHelper(getContext(), getString(R.string.app_name)).numberOfAllPhotos();
        mAlbumPhotoCountTextView.setText("(" + photoCount + ")");
        mTotalPhotoTextView.setText(String.valueOf(photoCount));
        File[] files = uHandyApplication.getPublicAlbumStorageDir().listFiles();
        if (files == null || photoCount == 0 || files.length == 0) {
            // Do nothing
        } else {
            // File.compareTo orders by path name, so after sorting the last entry is the file
            // whose name sorts highest, used as the thumbnail.
            Arrays.sort(files);
            // 40 dp converted to pixels, e.g. 120 px at density 3.0, so Fresco decodes a small
            // bitmap instead of the full photo.
            int size = (int) (40 * getResources().getDisplayMetrics().density);

            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.fromFile(files[files.length - 1]))
                    .setResizeOptions(new ResizeOptions(size, size))
                    .build();
            // Passing the old controller lets Fresco reuse it rather than allocate a new one each
            // resume.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(mAlbumThumbDraweeView.getController())
                    .setImageRequest(request)
                    .build();
            mAlbumThumbDraweeView.setController(controller);
        }
        // Rebinds the list so cards reflect completion changes made while the screen was hidden.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the header star bar with how many item ids appear in the activity's completed set.
     */
    private void updateAchievement() {
        MainActivity activity = (MainActivity) getActivity();
        StageFragment fragment = (StageFragment) getParentFragment();
        // Counts ids listed by the parent that are also in the activity's completed set; with 10
        // items and 3 completed, the bar gets max 10, progress 3 and the text "3/10".
        int itemCount = fragment.getItems().size();
        // With no items, the bar and text keep their current values instead of showing 0/0.
        if (itemCount == 0) {
            return;
        }
        Set<String> completeSet = activity.getCompleteItems();
        int completeCount = 0;

        for (String itemId : fragment.getItems()) {
            if (completeSet.contains(itemId)) {
                ++completeCount;
            }
        }
        mStarProgressBar.setMax(itemCount);
        mStarProgressBar.setProgress(completeCount);
        mStarProgressTextView.setText(completeCount + "/" + itemCount);
    }

    /**
     * Position 0 holds the header when one is set and stage i sits at position i + 1. Card pixel
     * size is measured once from the first inflated card, and bind requests images only after
     * that.
     */
    private class StageListAdapter extends RecyclerView.Adapter<StageListAdapter.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_NORMAL = 1;
        private View mHeaderView;
        private StageFragment mFragment;
        private Set<String> mCompleteItems;
        /**
         * Stay 0 until the first card's global layout reports its size; while 0, onBindViewHolder
         * requests no image.
         */
        private int viewWidth;
        private int viewHeight;
        /**
         * Orientation and both landscape sizes are written by the ViewHolder constructor each time
         * a card holder is built, so they stay 0 before the first card holder exists.
         */
        private int orientation;
        private int landScapeLayoutWidth;
        private int landScapeLayoutHeight;

        private StageListAdapter(StageFragment fragment, Set<String> completeItems) {
            mFragment = fragment;
            mCompleteItems = completeItems;
        }

        /**
         * Applies landscape layout params only when orientation has already been recorded by a
         * card holder.
         */
        private void setHeaderView(View headerView) {
            mHeaderView = headerView;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                headerView.setLayoutParams(new LinearLayout.LayoutParams(landScapeLayoutWidth,landScapeLayoutHeight));
            }
            // Announces the header as a new row at position 0 so observers shift stage rows by
            // one.
            notifyItemInserted(0);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be the header, and only when a header view has been set.
            if (mHeaderView != null && position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_NORMAL;
            }
        }

        @Override
        public StageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == TYPE_HEADER) {
                return new StageListAdapter.ViewHolder(mHeaderView);
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final CardView view = (CardView) inflater.inflate(R.layout.adapter_stage, parent, false);
                final StageListAdapter.ViewHolder holder = new StageListAdapter.ViewHolder(view);
                // Every card created while the size is still unknown registers its own listener;
                // after layout, each records the card's width and height and rebinds all rows so
                // images load at that size.
                if (viewWidth == 0 || viewHeight == 0) {
                    if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        view.setLayoutParams(new RecyclerView.LayoutParams(landScapeLayoutWidth,landScapeLayoutHeight));
                    }
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    // A dead observer throws on addOnGlobalLayoutListener, so registration is
                    // skipped in that case.
                    if (observer.isAlive()) {
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                viewWidth = view.getWidth();
                                viewHeight = view.getHeight();
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(StageListAdapter.ViewHolder holder, int position) {
            if(getItemViewType(position) == TYPE_HEADER)
                return;

            // Before data is ready getItemCount returns only the header, so this guard covers a
            // rebind that happens during loading.
            if (!mFragment.isStageDataReady())
                return;

            // Removes the header offset; with a header, position 3 maps to mStages[2].
            int stagePosition = position - (mHeaderView == null ? 0 : 1);
            Stage stage = mFragment.mStages[stagePosition];
            StageTag[] stageTags = mFragment.getStageTag(stage.tag);
            // A card has three tag views, so getStageTag must return at most three tags. Each
            // color is stored without "#", so "ff8800" becomes "#ff8800"; Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            for (int i = 0; i < stageTags.length; i++) {
                holder.mStageTagTextView[i].setText(stageTags[i].name);
                holder.mStageTagTextView[i].setBackgroundColor(Color.parseColor("#" + stageTags[i].color));
                holder.mStageTagTextView[i].setVisibility(View.VISIBLE);
            }
            // Unused tag slots are INVISIBLE rather than GONE, so the tags keep the same place on
            // every card.
            for (int i = stageTags.length; i < 3; i++) {
                holder.mStageTagTextView[i].setVisibility(View.INVISIBLE);
            }
            if (viewWidth > 0 && viewHeight > 0) {
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Utils.getUriFromDataPack(stage.imgUrl))
                        .setResizeOptions(new ResizeOptions(viewWidth, viewHeight))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.mThumbDraweeView.getController())
                        .setImageRequest(request)
                        .build();
                holder.mThumbDraweeView.setController(controller);
            }

            holder.mStageNameTextView.setText(stage.name);

            // The bar's max and its width both scale with the task count, so each task takes one
            // 30 dp segment.
            holder.mCompleteProgressBar.setMax(stage.getTaskCount());

            float density = StageListFragment.this.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams layoutParams = holder.mCompleteProgressBar.getLayoutParams();
            layoutParams.width = (int) (STAR_WIDTH_DP * stage.getTaskCount() * density) ;
            holder.mCompleteProgressBar.setLayoutParams(layoutParams);

            // Counts tasks whose item id, as a string, is in the completed set; 5 tasks with 2
            // completed show "2/5" and fill two segments.
            int completedTaskCount = 0;
            if (stage.getTaskCount() != 0) {
                for (Stage.Task task : stage.tasks) {
                    if (mCompleteItems.contains(String.valueOf(task.item))) {
                        ++completedTaskCount;
                    }
                }
            }

            holder.mCompleteTaskTextView.setText(completedTaskCount + "/" + stage.getTaskCount());
            holder.mCompleteProgressBar.setProgress(completedTaskCount);

            holder.itemView.setClickable(true);

            // Index into mStages without the header offset, captured so the click opens the stage
            // this row was bound to.
            final int stageId = stagePosition;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmplitudeEventSender.getInstance().startRecordSession("stages: select stage");
                    AmplitudeEventSender.getInstance().closeSessionAndSendEvent("stages: select stage");
                    // Replaces the content of stage_container and adds the change to the back
                    // stack, so Back returns to this list.
                    Fragment fragment = StageMapFragment.newInstance(stageId);
                    StageListFragment.this.getFragmentManager().beginTransaction()
                            .replace(R.id.stage_container, fragment, "StageMapFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row for the header, if any, plus one per stage once the parent's data is ready.
            int itemCount = (mHeaderView == null) ? 0 : 1;
            return mFragment.isStageDataReady() ? itemCount + mFragment.mStages.length : itemCount;
        }

        /**
         * Returns false at the first task of any listed stage whose item is not completed; an
         * empty index array returns true.
         */
        private boolean isStagePassed(int[] stageIndexes) {
            for (int stageIndex : stageIndexes) {
                for (Stage.Task task : mFragment.mStages[stageIndex].tasks) {
                    if (!mCompleteItems.contains(String.valueOf(task.item))) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * A holder for the header skips all lookups. A card holder looks up its widgets, gives the
         * thumbnail a 50 ms fade with a progress bar, and records landscape card size and
         * orientation in the adapter's fields.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView[] mStageTagTextView;
            private TextView mStageNameTextView;
            private TextView mCompleteTaskTextView;
            private ProgressBar mCompleteProgressBar;
            private SimpleDraweeView mThumbDraweeView;

            private ViewHolder(View itemView) {
                super(itemView);
                if (itemView == mHeaderView) {
                    return;
                }

                mStageTagTextView = new TextView[3];
                mStageTagTextView[0] = (TextView) itemView.findViewById(R.id.textView_stage_tag1);
                mStageTagTextView[1] = (TextView) itemView.findViewById(R.id.textView_stage_tag2);
                mStageTagTextView[2] = (TextView) itemView.findViewById(R.id.textView_stage_tag3);
                mStageNameTextView = (TextView) itemView.findViewById(R.id.textView_stage_name);
                mCompleteTaskTextView = (TextView) itemView.findViewById(R.id.textView_stage_task);
                mCompleteProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar_stage_task);
                mThumbDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.draweeView_stage_thumb);

                GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(
                        StageListFragment.this.getContext().getResources());
                GenericDraweeHierarchy hierarchy = hierarchyBuilder
                        .setFadeDuration(50)
                        .setProgressBarImage(new ProgressBarDrawable())
                        .build();
                mThumbDraweeView.setHierarchy(hierarchy);

                //get screen size
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(displayMetrics);

                //get landscape size
                int offset = (int) StageListFragment.this.getResources().getDimension(R.dimen.stage_list_card_offset_landscape);
                int padding = (int) StageListFragment.this.getResources().getDimension(R.dimen.stage_list_recycler_view_padding);
                // Two cards share the width left after the offset and the padding on both sides;
                // 1920 px with offset 32 and padding 16 gives (1920 - 32 - 32) / 2 = 928.
                landScapeLayoutWidth = (displayMetrics.widthPixels - offset - (padding * 2)) / 2;
                landScapeLayoutHeight = (int) StageListFragment.this.getResources().getDimension(R.dimen.stage_list_card_height);

                // Read here so setHeaderView and onCreateViewHolder can apply landscape params
                // after the first card holder is built.
                orientation = StageListFragment.this.getContext().getResources().getConfiguration().orientation;
            }
        }
    }
}
