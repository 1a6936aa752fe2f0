/*
 * Shows an item's tutorial as a vertical list with one row per step. Each row is built from typed
 * components: a numbered title, centred description text, or an image sized from its file. The
 * item is looked up from the parent StageFragment using the id in the arguments. Its name fills
 * the toolbar title in onResume, and its tutorial content feeds TutorialAdapter.
 */
package com.norlador.uhandy.stage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.models.Item;
import com.norlador.uhandy.utils.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imageutils.BitmapUtil;

import java.io.InputStream;

/**
 * This is Tutorial Screen.
 */
public class TutorialFragment extends Fragment {
    public static final String TAG = "TutorialFragment";
    /**
     * Argument key for the item id passed to StageFragment.getItem.
     */
    private static final String PARAM_ITEM = "Param";

    /**
     * The item name, kept for the toolbar title set in onResume.
     */
    private String mName;
    private Item.Tutorial mTutorial;
    private TutorialAdapter mAdapter;

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment TutorialFragment.
     */
    public static TutorialFragment newInstance(int itemId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_ITEM, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    public TutorialFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, mName and mTutorial stay null.
        if(null == args) return;
        // The parent fragment must be a StageFragment.
        StageFragment stage = (StageFragment) getParentFragment();
        Item item = stage.getItem(args.getInt(PARAM_ITEM));
        mName = item.name;
        mTutorial = item.tutorial;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvTutorialView = view.findViewById(R.id.recyclerView_tutorial);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Only the RecyclerView's own size is declared fixed; its rows still vary in height.
        rvTutorialView.setHasFixedSize(true);
        rvTutorialView.setLayoutManager(layoutManager);
        // The adapter shows one row for each entry in mTutorial.content.
        mAdapter = new TutorialAdapter(getContext(), mTutorial.content);
        rvTutorialView.setAdapter(mAdapter);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The "xxx" placeholder in the title string is replaced by the item name.
        String title = getString(R.string.tutorial_title).replace("xxx", mName);
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarVisible(true, title);
    }

    // inner class for show tutorial content
    // mContents is a 2-Dimension array of Tutorial's components, one row per step
    class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {
        private Context mContext;
        private Item.Component[][] mContents;
        /**
         * Read once here for addMarginTop; render reads the density again into a local variable.
         */
        private float density;

        TutorialAdapter(Context context, Item.Component[][] contents){
            mContext = context;
            mContents = contents;
            density = getResources().getDisplayMetrics().density;
        }

        /**
         * Wraps the row's LinearLayout, which is refilled with component views on each bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout mContentLayout;
            ViewHolder(ViewGroup view){
                super(view);
                mContentLayout = view.findViewById(R.id.linearLayout_content);
            }
        }

        @Override
        public TutorialAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of adapter_tutorial must be a LinearLayout, or this cast fails.
            ViewGroup v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_tutorial, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Item.Component[] components = mContents[position];
            // Holders are recycled, so the views from the step shown before must be cleared, or
            // components would pile up.
            holder.mContentLayout.removeAllViews();
            // Components are added in array order, so a step's title, text and images appear top
            // to bottom as listed.
            for(Item.Component com: components) {
                View view =  render(com, position);
                holder.mContentLayout.addView(view);
            }
        }

        @Override
        public int getItemCount() {
            return mContents.length;
        }

        /**
         * Builds the view for one component according to its type; stepIndex is the 0-based row
         * position, used only by titles.
         */
        private View render(Item.Component com,int stepIndex) {
            View view = null;
            switch(com.type){
                // The bullet shows the 1-based step number. The title reads the step label,
                // "n/total：", then the content; position 1 of 5 rows gives "2/5：".
                case "title":
                    view = LayoutInflater.from(mContext).inflate(R.layout.tutorial_title, null);
                    ((TextView) view.findViewById(R.id.textView_bullet)).setText(String.valueOf(stepIndex + 1));
                    ((TextView) view.findViewById(R.id.textView_title)).setText(mContext.getString(R.string.step) + String.valueOf(stepIndex + 1) + "/"+mContents.length+"："+com.content);
                    break;
                case "description":
                    TextView textViewDesc = new TextView(mContext);
                    textViewDesc.setText(com.content);
                    textViewDesc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textViewDesc.setGravity(Gravity.CENTER);
                    // This local variable shadows the adapter's density field.
                    float density = getResources().getDisplayMetrics().density;
                    // Adds 10 dp of extra spacing between lines, with the multiplier left at 1.
                    textViewDesc.setLineSpacing((int) (10 * density),1);
                    textViewDesc.setTextColor(getResources().getColor(R.color.LightItem));
                    int padding = (int) (5 * density);
                    textViewDesc.setPadding(padding, padding, padding, padding);
                    view = textViewDesc;
                    break;
                case "image":
                    SimpleDraweeView draweeView = new SimpleDraweeView(mContext);
                    // read the image dimensions to size the view
                    try(InputStream is = Utils.getInputStreamFromDataPack(getContext(), com.content)){
                        Pair<Integer, Integer> pair = BitmapUtil.decodeDimensions(is);
                        density = getResources().getDisplayMetrics().density;
                        // The width is fixed at 250 dp and the height keeps the aspect ratio: at
                        // density 2, w is 500, and a 1000x600 image gives ratio 0.5 and h 300.
                        int w = (int)(250 * density);
                        float ratio =w*1.0f/pair.first;
                        int h = (int)(pair.second*ratio);
                        // Sets the width and height of the view
                        draweeView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                                .setFadeDuration(50)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .build();

                        draweeView.setHierarchy(hierarchy);

                        // ResizeOptions asks Fresco to decode at about the view's size rather than
                        // at full resolution.
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Utils.getUriFromDataPack(com.content))
                                .setResizeOptions(new ResizeOptions(w, h))
                                .build();

                        // Passing the old controller lets Fresco reuse it instead of building one
                        // from scratch.
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setOldController(draweeView.getController())
                                .setImageRequest(request)
                                .build();
                        draweeView.setController(controller);
                    }
                    catch(Exception e ){
                        // On any failure the draweeView is still returned, but with no size,
                        // hierarchy or image request set.
                        e.printStackTrace();
                    }
                    view = draweeView;



                    break;
                // Component types other than title, description and image produce no view.
                default:
                    view = null;
                    break;
            }
            return view;
        }

        /**
         * Sets a 10 dp top margin; the view must already carry LinearLayout.LayoutParams, or the
         * cast fails.
         */
        private void addMarginTop(View view){
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.setMargins(0, (int)(density*10), 0, 0);
            view.setLayoutParams(lp);
        }
    }
}
