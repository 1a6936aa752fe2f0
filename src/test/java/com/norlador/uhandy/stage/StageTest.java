/*
 * Walks a launched MainActivity through the stage list, a stage's map, an item's screen with its
 * how-to, knowledge and banners, an item's completion and the first-run tutorials. The data pack
 * is loaded on a separate thread that needs the application's AssetManager lock. Tests therefore
 * either wait with waitForData or hold that lock to see the loading state. Screens are found by
 * tag in the StageFragment's child manager. List cards start at adapter position 1, and a map's
 * children are the image followed by its task buttons.
 */
package com.norlador.uhandy.stage;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.norlador.uhandy.Launch;
import com.norlador.uhandy.MainActivity;
import com.norlador.uhandy.R;
import com.norlador.uhandy.uHandyApplication;
import com.norlador.uhandy.camera.CameraController;
import com.norlador.uhandy.models.CaptureTask;
import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.photo.PhotoFragment;
import com.norlador.uhandy.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stage screens as a user goes through them, with the default camera chosen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StageTest {

    /**
     * Each test sets it, directly or through start, before the helpers that read it run.
     */
    private MainActivity activity;

    @Test
    public void stageListShowsLoadingThenCardsAndHeader() {
        // The loader thread waits for the data pack while the test holds the assets' lock.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            // Launched with the lock held, the data cannot arrive yet. The loading view shows and
            // the adapter holds a single item, the header.
            activity = Launch.main(true, true).get();
            assertEquals(View.VISIBLE, find(stage(), R.id.linearLayout_loading).getVisibility());
            assertEquals(1, list().getAdapter().getItemCount());
        }
        // Leaving the synchronized block lets the loader run.
        waitForData();
        assertEquals("0/2", text(list().getChildAt(0), R.id.textView_star));
        assertEquals(2, ((ProgressBar) find(list().getChildAt(0), R.id.progressBar_star)).getMax());
        assertCard(0, "Garden Walk", "0/2", "Plants");
        assertCard(1, "Kitchen Table", "0/1", "Plants", "Easy", "Outdoor");
        TextView easy = find(card(1), R.id.textView_stage_tag2);
        // The second card's second tag, "Easy", has a ColorDrawable background of 0xFF1565C0.
        assertEquals(0xFF1565C0, ((ColorDrawable) easy.getBackground()).getColor());
        // A card with one tag hides its second tag view as INVISIBLE, so it still takes its space.
        assertEquals(View.INVISIBLE, find(card(0), R.id.textView_stage_tag2).getVisibility());
    }

    @Test
    @Config(qualifiers = "fr-w411dp-h731dp-xhdpi")
    public void languageWithoutItsOwnFileLoadsEnglish() {
        // Under the fr qualifier the default locale is French, yet the first card shows the
        // English text.
        activity = start(true);
        assertEquals("fr", java.util.Locale.getDefault().getLanguage());
        assertCard(0, "Garden Walk", "0/2", "Plants");
    }

    @Test
    public void stageMapShowsScaledImageAndTaskButtonsAndBackReturns() {
        activity = start(true);
        // The image is as high as its view and twice as wide, and the bitmap's width matches the
        // view's width.
        ViewGroup map = openMap(0);
        ImageView image = find(map, R.id.imageView_stage);
        int h = image.getHeight();
        assertTrue(h > 0);
        Bitmap bg = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(2 * h, image.getWidth());
        assertEquals(2 * h, bg.getWidth());
        assertEquals(3, map.getChildCount());
        // Task buttons have a 40 dp radius, 80 px at xhdpi's density of 2. The first button's left
        // edge is a quarter of the image width minus the radius, which puts its center at that
        // quarter. For example, h = 300 gives 600 × 0.25 − 80 = 70.
        float radius = 40 * activity.getResources().getDisplayMetrics().density;
        assertEquals(0.25f * 2 * h - radius, map.getChildAt(1).getX(), 1);
        // Both task buttons share the fill 0xFFFFBF3F while no task is completed.
        assertEquals(0xFFFFBF3F, fill(map.getChildAt(1)));
        assertEquals(0xFFFFBF3F, fill(map.getChildAt(2)));
        // Back pops the map and resumes the list.
        activity.onBackPressed();
        Launch.settle(1);
        assertTrue(child("StageListFragment").isResumed());
        assertNull(child("StageMapFragment"));
    }

    @Test
    public void itemScreensShowBannersHowToAndKnowledge() throws Exception {
        activity = start(true);
        View item = openTask(openMap(0), 1);
        assertEquals("Look at a green leaf up close.", text(item, R.id.textView_info));
        assertEquals(View.VISIBLE, find(item, R.id.draweeView_banner_photo_left).getVisibility());
        assertEquals(View.VISIBLE, find(item, R.id.draweeView_banner_photo_right).getVisibility());
        assertEquals(View.VISIBLE, find(item, R.id.button_info).getVisibility());

        // Article how-to: three steps of title, description and image (none on the last).
        find(item, R.id.button_tutorial).performClick();
        Launch.settle(1);
        assertEquals("How to observe Leaf", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        RecyclerView steps = find(child("TutorialFragment").getView(), R.id.recyclerView_tutorial);
        assertEquals(3, steps.getAdapter().getItemCount());
        ViewGroup step1 = find(steps.getChildAt(0), R.id.linearLayout_content);
        // Each step title is prefixed "Step n/total" with a full-width colon. The first step's
        // children are the title, the description and an image sized 500 × 375 px.
        assertEquals("Step 1/3：Pick a leaf", text(step1, R.id.textView_title));
        assertEquals("Choose a fresh, flat leaf.", ((TextView) step1.getChildAt(1)).getText().toString());
        assertEquals(500, step1.getChildAt(2).getLayoutParams().width);
        assertEquals(375, step1.getChildAt(2).getLayoutParams().height);
        // The third step has only two children and no image view.
        assertEquals(2, ((ViewGroup) find(steps.getChildAt(2), R.id.linearLayout_content)).getChildCount());

        // Knowledge text.
        activity.onBackPressed();
        Launch.settle(1);
        // Back returns to the item screen, where the knowledge button opens the fragment tagged
        // InfoFragment.TAG.
        find(child("PlaygroundFragment").getView(), R.id.button_info).performClick();
        Launch.settle(1);
        assertTrue(text(child(InfoFragment.TAG).getView(), R.id.textView_info).startsWith("Leaves are made"));

        // A banner opens the photo viewer with that banner.
        activity.onBackPressed();
        Launch.settle(1);
        find(child("PlaygroundFragment").getView(), R.id.draweeView_banner_photo_right).performClick();
        Launch.settle(1);
        Fragment photo = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(photo instanceof PhotoFragment);
        Bitmap shown = ((BitmapDrawable) ((ImageView) find(photo.getView(), R.id.ZoomableImageView)).getDrawable()).getBitmap();
        // The viewer's bitmap is compared with the asset it came from, by width and by one pixel
        // at (160, 90).
        try (InputStream is = activity.getAssets().open("datapack/item1_banner2.png")) {
            Bitmap banner = BitmapFactory.decodeStream(is);
            assertEquals(banner.getWidth(), shown.getWidth());
            assertEquals(banner.getPixel(160, 90), shown.getPixel(160, 90));
        }

        // Item 2: one banner, no knowledge, a "url" how-to opens the browser.
        activity.onBackPressed();
        activity.onBackPressed();
        Launch.settle(1);
        // The map is read again from the StageMapFragment now shown.
        item = openTask(find(child("StageMapFragment").getView(), R.id.relativeLayout_stage), 2);
        assertEquals(View.VISIBLE, find(item, R.id.draweeView_banner_photo_left).getVisibility());
        assertEquals(View.GONE, find(item, R.id.draweeView_banner_photo_right).getVisibility());
        assertEquals(View.GONE, find(item, R.id.button_info).getVisibility());
        // Here the click starts a VIEW intent carrying the link, and no tutorial fragment is
        // checked.
        find(item, R.id.button_tutorial).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/howto/salt", view.getDataString());
    }

    @Test
    public void completedItemShowsStarsEverywhereAndPersists() throws Exception {
        ActivityController<MainActivity> controller = Launch.main(true, true);
        activity = controller.get();
        waitForData();
        openTask(openMap(0), 1);
        // A photo capture tagged "1" from the rear camera. Its path is set to a real 8 × 8 JPEG
        // written where Utils.getOutputMediaFile(1) points.
        CaptureTask capture = new CaptureTask(CaptureTask.MediaType.PHOTO, "1", Photo.Lens.UNDEFINED, 0,
                null, null, CameraController.Facing.REAR, null);
        File file = Utils.getOutputMediaFile(1);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        capture.path = file.getPath();
        // Confirming the capture and completing item 1 shows the completion dialog tagged
        // "dialog", which is gone two seconds later.
        activity.onCaptureConfirmed(capture);
        activity.completeItem(1);
        Launch.settle(1);
        MainActivity.CompleteDialogFragment star =
                (MainActivity.CompleteDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(star.getDialog().isShowing());
        Launch.settle(2);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        activity.onBackPressed();
        Launch.settle(1);
        ViewGroup map = find(child("StageMapFragment").getView(), R.id.relativeLayout_stage);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        // The completed task's button takes the primary color, while task 2 keeps the uncompleted
        // fill.
        assertEquals(primary, fill(map.getChildAt(1)));
        assertEquals(0xFFFFBF3F, fill(map.getChildAt(2)));
        activity.onBackPressed();
        Launch.settle(1);
        // The list header's stars read 1/2 and its photo count reads (1).
        assertListCounts("1/2", "(1)");

        // A new activity, started after the first is destroyed, must show the same counts.
        // Completion and the photo record therefore outlive the activity.
        controller.pause().stop().destroy();
        activity = start(true);
        assertListCounts("1/2", "(1)");
    }

    @Test
    public void firstRunTutorialsShowOnceOnListMapAndItem() {
        // The tutorial flags are not written, so each screen adds its TapTargetView the first
        // time: one on the list, one more on the map, one more on the item.
        ActivityController<MainActivity> controller = Launch.main(true, false);
        activity = controller.get();
        waitForData();
        Launch.settle(1);
        assertEquals(1, tapTargets());
        ViewGroup map = openMap(0);
        assertEquals(2, tapTargets());
        openTask(map, 1);
        assertEquals(3, tapTargets());

        controller.pause().stop().destroy();
        // Relaunched without rewriting the flags. The first run has marked them, so no overlay
        // appears.
        activity = start(false);
        Launch.settle(1);
        openTask(openMap(0), 1);
        assertEquals(0, tapTargets());
    }

    @Test
    @Config(qualifiers = "fr-w411dp-h731dp-xhdpi")
    public void leavingWhileDataLoadsDoesNotCrash() throws Exception {
        // A one-slot array lets the handler lambda store the uncaught exception from any thread.
        Throwable[] crash = new Throwable[1];
        StageFragment stage;
        synchronized (RuntimeEnvironment.getApplication().getAssets()) { // the loader waits for it
            ActivityController<MainActivity> controller = Launch.main(true, true);
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            stage = (StageFragment) controller.get().getSupportFragmentManager().findFragmentByTag("StageFragment");
            // The activity is destroyed while the loader is still blocked on the assets' lock.
            controller.pause().stop().destroy();
        }
        // Waits up to 500 × 20 ms, about 10 s of wall time, for the loader to finish or a crash to
        // be caught.
        for (int i = 0; i < 500 && !stage.isStageDataReady() && crash[0] == null; i++) Thread.sleep(20);
        Launch.settle(1);
        assertNull(crash[0]);
        // The destroyed fragment still receives its data, and no exception is raised.
        assertTrue(stage.isStageDataReady());
    }

    @Test
    public void itemGalleryOpensVideoInPlayerAndShowsPlaceholderOnceEmpty() throws Exception {
        ActivityController<MainActivity> controller = Launch.main(true, true);
        activity = controller.get();
        waitForData();
        // An empty file named like a video, plus a database record for item 1, gives the gallery
        // one entry to click.
        File clip = new File(uHandyApplication.getPublicAlbumStorageDir(), "MICRO_clip.mp4");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        activity.mAlbumOpenHelper.insert(new Photo("1", "", 0, 0, 0, clip.getPath(), Photo.Lens.HIGH));
        RecyclerView gallery = find(openTask(openMap(0), 1), R.id.recyclerView_gallery);
        // A player activity is registered with a VIEW filter for content URIs of type video/mp4,
        // so the click's intent resolves to it.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("video/mp4");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        gallery.getChildAt(0).findViewById(R.id.draweeview_photo).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The started intent carries a FileProvider content URI under picturepaths with the file
        // name, and the video/mp4 type.
        assertEquals("content://com.norlador.uhandy.fileprovider/picturepaths/MICRO_clip.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());

        // The clip is deleted elsewhere while the app is in the background.
        View item = child("PlaygroundFragment").getView();
        assertEquals(View.GONE, find(item, R.id.linearLayout_gallery_placeholder).getVisibility());
        // The clip is deleted between stop and start. On resume the gallery must refresh and, with
        // no files left, show its placeholder.
        controller.pause().stop();
        clip.delete();
        controller.start().resume();
        Launch.settle(1);
        assertEquals(View.VISIBLE, find(item, R.id.linearLayout_gallery_placeholder).getVisibility());
    }

    /**
     * Launches with the default camera, then blocks until the data has reached the list.
     */
    private MainActivity start(boolean tutorialsSeen) {
        activity = Launch.main(true, tutorialsSeen).get();
        waitForData();
        return activity;
    }

    /** Runs the main looper until the loader thread's result has reached the list. */
    private void waitForData() {
        // Polls up to 500 times, idling the main looper and sleeping 20 ms each time, because the
        // loader runs on its own thread. After about 10 s the final assertion fails.
        for (int i = 0; i < 500 && find(stage(), R.id.linearLayout_loading).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more second lets the views built from the data settle.
        Launch.settle(1);
        assertEquals(View.GONE, find(stage(), R.id.linearLayout_loading).getVisibility());
    }

    private ViewGroup openMap(int stage) {
        // Clicking a card replaces the list with that stage's map in the StageFragment's child
        // manager.
        card(stage).performClick();
        Launch.settle(1);
        return find(child("StageMapFragment").getView(), R.id.relativeLayout_stage);
    }

    private View openTask(ViewGroup map, int task) {
        // Child 0 is the stage image, so task n is child n.
        map.getChildAt(task).performClick();
        Launch.settle(1);
        return child("PlaygroundFragment").getView();
    }

    /**
     * Holds the expected values once item 1 is completed: the first card at 1/2 and the second
     * card unchanged.
     */
    private void assertListCounts(String stars, String photos) {
        assertEquals(stars, text(list().getChildAt(0), R.id.textView_star));
        assertEquals(photos, text(list().getChildAt(0), R.id.textView_album_number));
        assertCard(0, "Garden Walk", "1/2", "Plants");
        assertCard(1, "Kitchen Table", "0/1", "Plants", "Easy", "Outdoor");
    }

    /**
     * Only as many tag views as tags passed are checked. For example, one tag checks tag1 only.
     */
    private void assertCard(int index, String name, String progress, String... tags) {
        View card = card(index);
        assertEquals(name, text(card, R.id.textView_stage_name));
        assertEquals(progress, text(card, R.id.textView_stage_task));
        int[] ids = {R.id.textView_stage_tag1, R.id.textView_stage_tag2, R.id.textView_stage_tag3};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], text(card, ids[i]));
        }
    }

    /**
     * Counts only direct children of the decor view, where TapTargetView adds its overlay.
     */
    private int tapTargets() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int n = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            n += decor.getChildAt(i) instanceof TapTargetView ? 1 : 0;
        }
        return n;
    }

    private View stage() {
        return activity.getSupportFragmentManager().findFragmentByTag("StageFragment").getView();
    }

    private Fragment child(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag("StageFragment")
                .getChildFragmentManager().findFragmentByTag(tag);
    }

    private RecyclerView list() {
        return find(child("StageListFragment").getView(), R.id.recyclerView_stage_list);
    }

    private View card(int index) {
        // Adapter position 0 is the header, so card i sits at position i + 1. The holder must
        // already be laid out, or reading itemView throws.
        return list().findViewHolderForAdapterPosition(index + 1).itemView;
    }

    private static int fill(View button) {
        // Reads the default color of a GradientDrawable background. Any other background type
        // throws ClassCastException.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View parent, int id) {
        // The cast is unchecked: the caller's expected type decides it, and a wrong type fails
        // only where the result is used.
        return (T) parent.findViewById(id);
    }
}
