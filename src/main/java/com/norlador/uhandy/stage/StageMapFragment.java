/*
 * Shows one stage's map image at the height of its view inside a horizontal scroll view. It
 * overlays a Button for each task at that task's fractional position and paints connecting lines
 * between consecutive tasks onto the bitmap. The stage comes from the parent StageFragment's
 * mStages, using the index stored in the arguments. setBackgroundImage runs once per view, after
 * the first layout, because it needs the view height. Clicking a task sends a "map: enter task"
 * event and, for playground items, replaces the stage container with an ItemFragment. The scroll
 * offset is kept in scrollViewX so the map returns to the same place when its view is rebuilt.
 */
package com.norlador.uhandy.stage;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.models.Item;
import com.norlador.uhandy.models.Stage;
import com.norlador.uhandy.utils.Utils;
import com.norlador.uhandy.widget.TutorialHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StageMapFragment extends Fragment {
    public static final String TAG = "StageMapFragment";
    /**
     * Argument key for the stage index, resolved against the parent's mStages in onCreate.
     */
    private static final String PARAM_STAGE = "Param";
    // Item buttons is shown in a square. which is unified by circle in Task.position
    private static final int CIRCLE_SIZE_DP = 80;

    private Stage mStage;
    private ImageView mBackgroundImageView;
    private Bitmap mBackgroundBitmap;
    private RelativeLayout mRelativeLayout;
    private HorizontalScrollView mScrollViewMap;
    /**
     * Held by the fragment rather than the view, so it outlives onDestroyView and can be reapplied
     * when the map is rebuilt after coming back.
     */
    private int scrollViewX = 0;
    /**
     * Holds only the animators started for incomplete tasks, so onDestroyView can cancel every
     * running pulse.
     */
    private ArrayList<ValueAnimator> mAnimators = new ArrayList<>();

    /**
     * Only the index is stored; the Stage object itself is looked up from the parent in onCreate.
     */
    public static StageMapFragment newInstance(int stageIndex) {
        StageMapFragment fragment = new StageMapFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_STAGE, stageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public StageMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        Bundle args = getArguments();
        // Without arguments, mStage stays null.
        if(null == args) return;
        int index = args.getInt(PARAM_STAGE);
        // The parent fragment must be a StageFragment, and the index must lie within its mStages
        // array.
        mStage = ((StageFragment) getParentFragment()).mStages[index];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stage_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRelativeLayout = view.findViewById(R.id.relativeLayout_stage);
        mBackgroundImageView = view.findViewById(R.id.imageView_stage);
        mScrollViewMap = view.findViewById(R.id.scrollView_map);

        // The image view's height is only known after layout; the listener removes itself so the
        // map is built once for each created view.
        mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBackgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setBackgroundImage(mBackgroundImageView.getHeight());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Full-screen mode with no toolbar or footer; onPause turns full-screen off but does not
        // bring the toolbar or footer back.
        activity.setFullScreenDisplay(true);
        activity.setToolbarVisible(false, null);
        activity.setFooterVisibility(false);
    }

    @Override
    public void onPause(){
        MainActivity activity = (MainActivity) getActivity();
        activity.setFullScreenDisplay(false);
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        // The bitmap is recycled and the pulsing animators stopped with the view; setBackgroundImage
        // builds new ones next time the view is created.
        for(ValueAnimator animator : mAnimators) animator.cancel();
        mAnimators.clear();
        if(mBackgroundBitmap != null){
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        super.onDestroyView();
    }

    /**
     * to fit screen height
     * @param mapHeight mBackgroundImageView's height
     */
    private void setBackgroundImage(int mapHeight){
        // Measures the image, sizes the view to match, decodes a bitmap at that size, then adds
        // task buttons and paints lines onto the bitmap.
        Log.d("Morgan", "StageMap: " + mStage.imgUrl);
        try(InputStream is = Utils.getInputStreamFromDataPack(getContext(), mStage.imgUrl)){
            // to scale mBackgroundImageView's width by aspect-ratio
            Size bitmapSize = Utils.decodeBitmapBounds(is);
            // The width follows the image's aspect ratio at the view's height: a 1000x500 image
            // with mapHeight 1080 gives ratio 2.16 and mapWidth 2160.
            float ratio = mapHeight * 1.0f / bitmapSize.getHeight();
            int mapWidth = (int) (bitmapSize.getWidth() * ratio);
            // The image view gets the computed width so the horizontal scroll view has the full
            // map width to scroll across.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mapWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            mBackgroundImageView.setLayoutParams(lp);

            // to make mBackgroundBitmap 1:1 ratio for showing Task accurately
            mBackgroundBitmap = Utils.decodeBitmap(is, mapWidth, mapHeight);

            // draw task buttons and connecting lines
            Stage.Task[] tasks = mStage.tasks;
            // With no tasks, the map is shown with no buttons or lines.
            if(tasks != null) {
                Canvas canvas = new Canvas(mBackgroundBitmap);

                // Buttons are appended to mRelativeLayout in task order, which is why the tutorial
                // below takes child 1 as the first task's button.
                for(int i=0; i<tasks.length; i++) {
                    // draw task item
                    drawTaskButtons(tasks[i], mapWidth, mapHeight);

                    // Each task is joined only to the next one, so n tasks give n-1 lines and the
                    // last task starts none.
                    if(i+1 < tasks.length)
                        drawConnectLine(canvas, mapWidth, mapHeight, tasks[i], tasks[i+1]);
                }
            }
        } catch (IOException e) {
            // If an IOException is thrown, mBackgroundBitmap may still be null here, and
            // setImageBitmap below then shows no image.
            e.printStackTrace();
        }
        mBackgroundImageView.setImageBitmap(mBackgroundBitmap);

        // for the screen back then scroll to the same horizontal offset
        mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays attached until the view has a non-zero width, so the saved
                // offset is applied only once there is content to scroll into.
                if(mBackgroundImageView.getWidth() > 0) {
                    mBackgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mScrollViewMap.setScrollX(scrollViewX);
                }
            }
        });

        // The tutorial is shown only when TutorialHelper reports a first run for this fragment.
        if(TutorialHelper.isFirstRun(getActivity(), this)) {
            TutorialHelper tutor = new TutorialHelper(getActivity(), this);
            View firstTaskButton = mRelativeLayout.getChildAt(1);
            tutor.setTutorial(firstTaskButton,  getContext().getString(R.string.tutorial_first_task));
            tutor.start();
        }
    }

    /**
     * Creates one square Button of CIRCLE_SIZE_DP for a task, places it on the map, styles it by
     * completion state and wires its click.
     */
    private void drawTaskButtons(final Stage.Task task, int mapWidth, int mapHeight) {
        final MainActivity activity = (MainActivity) getActivity();
        float density = getResources().getDisplayMetrics().density;
        // 80 dp in pixels: at density 2.75 this is 220 px, with an offset of 110 px to centre the
        // button on the task point.
        float circleSize = CIRCLE_SIZE_DP * density;
        float circleOffset = circleSize/2;
        final Button button = new Button(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) circleSize, (int) circleSize);
        button.setLayoutParams(lp);
        // put the button on canvas
        button.setX(Math.max(0, Math.min(task.position.x * mapWidth - circleOffset, mapWidth - circleSize)));
        button.setY(Math.max(0, Math.min(task.position.y * mapHeight - circleOffset, mapHeight - circleSize)));
        // animation part begin
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1f, 0.4f);
        alphaAnimator.setDuration(500);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                button.setAlpha(value);
            }
        });
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.8f, 1f);
        scaleAnimator.setDuration(500);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                button.setScaleX(value);
                button.setScaleY(value);
            }
        });
        // The item id is compared as a string with the activity's completed items. Completed tasks
        // stay still; the others pulse, and their animators are registered for cleanup.
        if(activity.getCompleteItems().contains(String.valueOf(task.item))) { // complete
            button.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_story_item_complete));
        } else { // already unlocking
            button.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_story_item));
            alphaAnimator.start();
            scaleAnimator.start();
            mAnimators.add(alphaAnimator);
            mAnimators.add(scaleAnimator);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops this button's pulse; both animators stay in mAnimators, so cancelling them
                // again in onDestroyView does no harm.
                alphaAnimator.cancel();
                scaleAnimator.cancel();
                String sessName = "map: enter task";
                // Each click opens its own session, adds the task id to it, then closes it and
                // sends the event.
                AmplitudeEventSender.getInstance().startRecordSession(sessName);
                AmplitudeEventSender.getInstance().addSessionEventProperty(sessName, "task id", task.item);
                AmplitudeEventSender.getInstance().closeSessionAndSendEvent(sessName);
                StageFragment stage = (StageFragment) getParentFragment();
                Item item = stage.getItem(task.item);
                String type = item.type;
                // Only items of type "playground" open a screen; other types only send the event.
                // The ItemFragment goes on the back stack, so Back returns to this map, and
                // commitAllowingStateLoss allows the commit even after state has been saved.
                if("playground".equals(type)) {
                    ItemFragment playground = ItemFragment.newInstance(task.item);
                    getFragmentManager().beginTransaction()
                                        .replace(R.id.stage_container, playground, "PlaygroundFragment")
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                }
                // The offset is read at click time; the layout listener in setBackgroundImage
                // restores it when the map view is rebuilt.
                scrollViewX = mScrollViewMap.getScrollX();
            }
        });
        mRelativeLayout.addView(button);
    }

    /**
     * Paints one line between two task centres onto the map bitmap, trimmed by the button radius
     * at both ends so it runs from button edge to button edge. From (0,0) to (300,400) with radius
     * 110: length 500, trim (66,88), line (66,88) to (234,312).
     */
    private void drawConnectLine(Canvas canvas, int mapWidth, int mapHeight, Stage.Task thisTask, Stage.Task nextTask){
        // item buttons unified by circle
        float density= getResources().getDisplayMetrics().density;
        int circleRadius = (int) (CIRCLE_SIZE_DP * density / 2);
        int thisX = (int) (thisTask.position.x * mapWidth);
        int thisY = (int) (thisTask.position.y * mapHeight);
        int nextX = (int) (nextTask.position.x * mapWidth);
        int nextY = (int) (nextTask.position.y * mapHeight);
        int lineLen = (int) Math.sqrt(Math.pow(nextX - thisX, 2) + Math.pow(nextY - thisY, 2));
        int lineX,lineY;
        // Converts view coordinates to bitmap pixels; a 540 px tall bitmap on a 1080 px map gives
        // 0.5, and the stroke widths are scaled by the same factor.
        float bitmapScale = canvas.getHeight()/(float)mapHeight;
        // Two tasks at the same point give a length of zero; skipping the division leaves a
        // zero-length line.
        if(lineLen > 0) {
            lineX = circleRadius * (nextX - thisX) / lineLen;
            lineY = circleRadius * (nextY - thisY) / lineLen;
        } else {
            lineX = lineY = 0;
        }
        // A 14-wide white stroke is drawn first and a 7-wide accent stroke on top, leaving a white
        // border 3.5 wide on each side.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(14 * bitmapScale);
        paint.setColor(Color.WHITE);
        canvas.drawLine((thisX+lineX)* bitmapScale, (thisY+lineY)* bitmapScale, (nextX-lineX)* bitmapScale, (nextY-lineY)* bitmapScale, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(7 * bitmapScale);
        paint.setColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
        canvas.drawLine((thisX+lineX)* bitmapScale, (thisY+lineY)* bitmapScale, (nextX-lineX)* bitmapScale, (nextY-lineY)* bitmapScale, paint);
    }
}
