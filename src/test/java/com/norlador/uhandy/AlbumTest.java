/*
 * Drives the album through MainActivity under Robolectric, checking the grid, the app's album
 * table, the media store and the album folder after each user action. The helpers share the
 * activity field: start or a test sets it, openAlbum must run before the grid helpers, and each
 * action helper calls Launch.settle(1) before anything is asserted. The grid lists media newest
 * first, so the last media passed to start is cell 0.
 */
package com.norlador.uhandy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.norlador.uhandy.models.Photo;
import com.norlador.uhandy.photo.PhotoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Album grid, lightbox and default-camera capture, driven from the stage list as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AlbumTest {

    /**
     * Every helper reads views, the fragment manager and mAlbumOpenHelper from this activity, so
     * it must be set before any of them runs.
     */
    private MainActivity activity;

    /** Default camera, stage list first; the given media stored oldest first, a second apart. */
    private void start(Photo... media) throws Exception {
        activity = Launch.main(true, true).get();
        for (int i = 0; i < media.length; i++) {
            // Without the gap, two rows could share a time, and their newest-first order in the
            // grid would not be fixed.
            if (i > 0) Thread.sleep(1100); // TIME has one-second steps
            // Every media path gets a file so the deletion checks can see it vanish from the
            // folder; only .jpg paths get image bytes, and a .mp4 stays empty.
            try (OutputStream out = new FileOutputStream(media[i].path)) {
                if (media[i].path.endsWith("jpg")) jpeg(out);
            }
            // Each media is recorded both in the app's album table and in the media store, so a
            // delete must clear both.
            activity.mAlbumOpenHelper.insert(media[i]);
            ContentValues entry = new ContentValues(); // as the camera files it in the media store
            entry.put("_data", media[i].path);
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry);
        }
    }

    /**
     * File names of every row in the external files collection, so they compare with names such as
     * MICRO_a.jpg rather than full paths.
     */
    private List<String> inMediaStore() {
        List<String> names = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_data"}, null, null, null)) {
            while (c.moveToNext()) names.add(new File(c.getString(0)).getName());
        }
        return names;
    }

    /**
     * File.list gives no fixed order, so this is compared only when at most one file is left.
     */
    private static List<String> onDisk() {
        return Arrays.asList(uHandyApplication.getPublicAlbumStorageDir().list());
    }

    /**
     * Test media differ only in file name and lens; every other Photo argument is the same.
     */
    private static Photo media(String name, Photo.Lens lens) {
        return new Photo("untitled", "", 0, 0, 0, new File(uHandyApplication.getPublicAlbumStorageDir(), name).getPath(), lens);
    }

    /**
     * A small solid 64 by 48 JPEG at quality 90, a real image rather than empty bytes.
     */
    private static void jpeg(OutputStream out) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fails at once when the album did not come up, before a grid helper meets a missing grid.
     */
    private void openAlbum() {
        activity.findViewById(R.id.relativeLayout_album).performClick();
        Launch.settle(1);
        assertTrue(top() instanceof AlbumFragment);
    }

    /**
     * Reads the adapter rather than the laid-out children, so every item counts; each item is a
     * path, cut to its file name.
     */
    private List<String> shown() {
        GridView grid = activity.findViewById(R.id.photo_grid);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) paths.add(new File((String) grid.getAdapter().getItem(i)).getName());
        return paths;
    }

    /**
     * getChildAt counts laid-out children, so a position matches the adapter position only while
     * the grid is not scrolled.
     */
    private void tap(int position) {
        GridView grid = activity.findViewById(R.id.photo_grid);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        Launch.settle(1);
    }

    private View cell(int position) {
        return ((GridView) activity.findViewById(R.id.photo_grid)).getChildAt(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Launch.settle(1);
    }

    /**
     * Asserting that the dialog shows makes a dismissed dialog fail rather than a stale button
     * being clicked.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Launch.settle(1);
    }

    @Test
    public void defaultCameraCaptureFromItemShowsInGalleryAndAlbum() throws Exception {
        // Opening the stage item at position 1, its second child and then the stage action must
        // start the system camera for a result.
        ActivityController<MainActivity> controller = Launch.main(true, true);
        activity = controller.get();
        RecyclerView stages = activity.findViewById(R.id.recyclerView_stage_list);
        stages.findViewHolderForLayoutPosition(1).itemView.performClick();
        Launch.settle(1);
        ((ViewGroup) activity.findViewById(R.id.relativeLayout_stage)).getChildAt(1).performClick();
        Launch.settle(1);
        click(R.id.button_stage_action);

        // The output must be a provider content URI named like MICRO_20190131_235959_123.jpg, the
        // form Utils.getOutputMediaFile gives a photo.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = started.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().matches(
                "content://com\\.norlador\\.uhandy\\.fileprovider/picturepaths/MICRO_[0-9_]+\\.jpg"));

        // The camera app writes the photo through the provider's URI, then answers OK; meanwhile
        // the system has recreated the activity.
        controller.pause().stop();
        // Writing through the provider must land in the album folder under the URI's last path
        // segment, as the size check confirms.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            jpeg(out);
        }
        File written = new File(uHandyApplication.getPublicAlbumStorageDir(), output.getLastPathSegment());
        assertTrue(written.length() > 0);
        // The recreated activity gets the result with null data, so it must find the output file
        // from state it kept across recreation.
        activity = controller.recreate().get();
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        controller.restart().resume();
        Launch.settle(1);

        // One row for exactly the written file, and the gallery shows one item with its
        // placeholder hidden.
        assertEquals(Arrays.asList(written.getPath()), activity.mAlbumOpenHelper.query("1"));
        RecyclerView gallery = activity.findViewById(R.id.recyclerView_gallery);
        assertEquals(1, gallery.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_gallery_placeholder).getVisibility());

        // After two back presses, the album must list the same file.
        activity.onBackPressed();
        Launch.settle(1);
        activity.onBackPressed();
        Launch.settle(1);
        openAlbum();
        assertEquals(Arrays.asList(written.getName()), shown());
    }

    @Test
    public void albumListsNewestFirstAndFiltersByLens() throws Exception {
        // Stored hi, lo, then clip, so newest first they appear reversed, and cell 0, the .mp4,
        // shows the movie cover.
        start(media("MICRO_hi.jpg", Photo.Lens.HIGH), media("MICRO_lo.jpg", Photo.Lens.LOW),
                media("MICRO_clip.mp4", Photo.Lens.UNDEFINED));
        openAlbum();
        assertEquals(Arrays.asList("MICRO_clip.mp4", "MICRO_lo.jpg", "MICRO_hi.jpg"), shown());
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.imageview_movie_cover).getVisibility());

        // Each lens filter keeps only matching media; the UNDEFINED-lens clip appears only under
        // all.
        click(R.id.radioButton_lens_hi);
        assertEquals(Arrays.asList("MICRO_hi.jpg"), shown());
        click(R.id.radioButton_lens_lo);
        assertEquals(Arrays.asList("MICRO_lo.jpg"), shown());
        click(R.id.radioButton_lens_all);
        assertEquals(3, shown().size());
    }

    @Test
    public void albumOpensPhotoInLightboxAndVideoInPlayer() throws Exception {
        start(media("MICRO_a.jpg", Photo.Lens.HIGH), media("MICRO_b.mp4", Photo.Lens.HIGH));
        openAlbum();

        // Cell 0 is the video; with no activity that views video/mp4, the tap shows a toast and
        // starts nothing.
        tap(0);
        assertEquals("No proper video player", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once an activity handles ACTION_VIEW of video/mp4, the same tap starts it with the
        // provider URI and the video type.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/mp4");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        tap(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content://com.norlador.uhandy.fileprovider/picturepaths/MICRO_b.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());

        tap(1);
        assertTrue(top() instanceof PhotoFragment);
        assertNotNull(activity.findViewById(R.id.layout_tabbar_lightbox));
    }

    @Test
    public void albumSelectsAndDeletesAfterConfirmation() throws Exception {
        // Newest first, cells 0, 1 and 2 are MICRO_c.mp4, MICRO_b.jpg and MICRO_a.jpg.
        start(media("MICRO_a.jpg", Photo.Lens.HIGH), media("MICRO_b.jpg", Photo.Lens.LOW), media("MICRO_c.mp4", Photo.Lens.LOW));
        openAlbum();
        View delete = activity.findViewById(R.id.toolbar_deleteButton);
        TextView title = activity.findViewById(R.id.toolbar_title);

        // A long press enters selection mode: the delete button shows and the title becomes the
        // delete text.
        cell(0).performLongClick();
        Launch.settle(1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(activity.getString(R.string.photo_delete), title.getText().toString());
        tap(2);
        activity.onBackPressed(); // cancels the selection, marks and all
        Launch.settle(1);
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(top() instanceof AlbumFragment);
        assertEquals(0, cell(2).findViewById(R.id.draweeview_photo).getPaddingLeft());
        assertNotEquals(View.VISIBLE, cell(2).findViewById(R.id.checkBox).getVisibility());

        // Taps toggle marks, so cells 0 and 1 end up marked and cell 2, tapped twice, does not;
        // only MICRO_a.jpg may survive.
        cell(0).performLongClick();
        Launch.settle(1);
        tap(0);
        tap(1);
        tap(2);
        tap(2); // a second tap unmarks
        assertTrue(cell(1).findViewById(R.id.draweeview_photo).getPaddingLeft() > 0); // marked: inset
        assertEquals(0, cell(2).findViewById(R.id.draweeview_photo).getPaddingLeft());
        click(R.id.toolbar_deleteButton);
        // Declining the confirmation leaves all three media in the table and the media store.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, activity.mAlbumOpenHelper.queryAllPath(null).size());
        assertEquals(3, inMediaStore().size());

        click(R.id.toolbar_deleteButton);
        // Confirming removes the marked media from the grid, table, media store and folder, and
        // ends selection mode.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("MICRO_a.jpg"), shown());
        assertEquals(1, activity.mAlbumOpenHelper.queryAllPath(null).size());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(Arrays.asList("MICRO_a.jpg"), inMediaStore());
        assertEquals(Arrays.asList("MICRO_a.jpg"), onDisk());
    }

    @Test
    public void lightboxBacksSharesAndDeletes() throws Exception {
        start(media("MICRO_a.jpg", Photo.Lens.HIGH));
        openAlbum();
        tap(0);
        click(R.id.button_lightbox_cancel);
        assertTrue(top() instanceof AlbumFragment);

        tap(0);
        // Sharing wraps an ACTION_SEND of the photo's provider URI in a chooser.
        click(R.id.button_lightbox_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.norlador.uhandy.fileprovider/picturepaths/MICRO_a.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Confirmed trash deletes the only photo everywhere and returns to an empty album.
        click(R.id.textView_lightbox_trash);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof AlbumFragment);
        assertEquals(0, activity.mAlbumOpenHelper.queryAllPath(null).size());
        assertEquals(0, shown().size());
        assertEquals(0, onDisk().size());
    }
}
