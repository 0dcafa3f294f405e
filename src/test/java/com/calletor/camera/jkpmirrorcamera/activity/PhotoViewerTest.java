// The photo viewer, opened from the camera screen's thumbnail: browse, rows, select, delete,
// share, edit, bars and the storage permission.
package com.calletor.camera.jkpmirrorcamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.Host;
import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.fragment.PhotoPageFragment;
import com.calletor.camera.jkpmirrorcamera.observer.MediaChangeObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the photo viewer end to end under Robolectric. Each test resets the device with prepare
 * and writes scanned JPEGs with photo. It then reaches the viewer the way a user does: it starts
 * the camera screen and taps its thumbnail, so the viewer receives the camera screen's real
 * intent. The fields main, mainController and opened carry that camera screen and its pending
 * request from tapThumbnail through openViewer to closeViewer, so closeViewer needs an earlier
 * tapThumbnail in the same test. Background and main-looper work is always waited out with Host's
 * waitUntil, waitForBackground, advance or idle before anything is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest
{
    /**
     * The file provider authority that every shared or edited content URI must carry; the tests
     * only compare it with Uri.getAuthority.
     */
    private static final String AUTHORITY = "com.calletor.camera.jkpmirrorcamera.myfileprovider";
    /**
     * Ten minutes in the past, so photos dated base plus a few seconds sort by their offsets and
     * are all older than the editor results, which are dated into the future.
     */
    private final long base = System.currentTimeMillis() - 600_000;
    /**
     * The camera's save folder, set by prepare; photo and paths build their files inside it.
     */
    private File folder;
    /**
     * Null until the first tapThumbnail of a test; later openings in the same test reuse this
     * camera screen.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The camera screen's latest request for the viewer; closeViewer hands the viewer's result
     * back against its intent.
     */
    private ShadowActivity.IntentForResult opened;

    @Test
    public void browseListsTheFolderNewestFirstTurnedByExif() throws Exception
    {
        prepare();
        // Modification times make p0 the newest (+20 s), p2 next (+10 s) and p1 the oldest, hence
        // the expected order p0, p2, p1 whatever the names say; only p0 is the large landscape
        // 2560x1440 file.
        photo("p0.jpg",Color.RED,"6",base + 20_000,2560,1440);
        photo("p1.jpg",Color.GREEN,null,base);
        // Orientation 1 is the EXIF value for an unturned image, so p2 is listed and shown as
        // stored.
        photo("p2.jpg",Color.BLUE,"1",base + 10_000);
        ActivityController<PhotoViewerActivity> controller = openViewer(3);
        PhotoViewerActivity viewer = controller.get();

        // Pager and thumbnail strip are fed from the same listing, so both must count all three
        // files.
        assertEquals(3,viewer.pagerAdapter.getCount());
        assertEquals(3,viewer.thumbnailFragment.adapter.getItemCount());
        assertEquals(paths("p0.jpg","p2.jpg","p1.jpg"),listed(viewer));
        // The newest photo, a landscape file with Orientation 6, is shown turned upright, as sharp
        // as the 720x1280 screen.
        Bitmap first = shownBitmap(viewer);
        // Turned, the 2560x1440 file is 1440x2560, so any decode that keeps at least screen
        // sharpness has height >= 1280 and width >= 720; the actual size goes into the failure
        // message.
        assertTrue(first.getWidth() + "x" + first.getHeight(),first.getHeight() >= 1280 && first.getWidth() >= 720);
        Bitmap firstThumb = ((BitmapDrawable) ((ImageView) thumb(viewer,0).findViewById(R.id.iv_thumb)).getDrawable()).getBitmap();
        // The thumbnail is turned too, so it comes out taller than wide.
        assertTrue(firstThumb.getHeight() > firstThumb.getWidth());
        // A tap on the last thumbnail shows the oldest photo, which has no Orientation: as stored.
        thumb(viewer,2).performClick();
        // Gives the pager 100 ms to settle on the tapped page before it is read.
        Host.advance(100);
        assertEquals(2,viewer.pager.getCurrentItem());
        Bitmap last = shownBitmap(viewer);
        assertTrue(last.getWidth() + "x" + last.getHeight(),last.getWidth() > last.getHeight());
        // p1 was filled with green, so a pixel near the corner keeps a strong green channel after
        // JPEG compression; its hex value is shown on failure.
        assertTrue(Integer.toHexString(last.getPixel(5,5)),Color.green(last.getPixel(5,5)) > 200);
        // Closed, the viewer leaves no media observer behind.
        closeViewer(controller);
        // Any MediaChangeObserver still registered on the images URI here would have outlived the
        // destroyed viewer.
        for (ContentObserver o : shadowOf(main.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
            assertFalse("no media observer left",o instanceof MediaChangeObserver);
    }

    @Test
    public void rowButtonCyclesOneTwoThreeRowsAndKeepsTheChoice() throws Exception
    {
        prepare();
        photo("p0.jpg",Color.RED,null,base);
        ActivityController<PhotoViewerActivity> controller = openViewer(1);
        PhotoViewerActivity viewer = controller.get();
        View rows = viewer.findViewById(R.id.btn_number_row);
        // A first opening shows a single row.
        assertEquals(1,rows(viewer));
        rows.performClick();
        assertEquals(2,rows(viewer));
        rows.performClick();
        assertEquals(3,rows(viewer));
        closeViewer(controller);
        // The last choice is stored in the viewer's preference file by the time it closes; the
        // default of -1 makes an absent key fail.
        assertEquals(3,viewer.getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini",0).getInt("number_row",-1));

        // The next opening starts with three rows; the next click goes back to one.
        viewer = openViewer(1).get();
        assertEquals(3,rows(viewer));
        viewer.findViewById(R.id.btn_number_row).performClick();
        // The cycle wraps: after three rows comes one, not four.
        assertEquals(1,rows(viewer));
    }

    @Test
    public void longPressSelectsAndSelectAllTogglesEveryPhoto() throws Exception
    {
        prepare();
        for (int i = 0; i < 3; i++)
            photo("p" + i + ".jpg",Color.GRAY,null,base + i * 10_000);
        PhotoViewerActivity viewer = openViewer(3).get();
        CheckBox all = (CheckBox) viewer.findViewById(R.id.cb_toggle_select_all);
        // The select-all box only appears in selection mode.
        assertEquals(View.GONE,all.getVisibility());

        // performLongClick returns true only when a listener consumed the press.
        assertTrue(thumb(viewer,1).performLongClick());
        Host.advance(50);
        assertEquals(View.VISIBLE,all.getVisibility());
        // The box's text counts selected over total, here one of three.
        assertEquals("1/3",all.getText().toString());
        // Edit is withheld while selecting.
        assertEquals(View.GONE,viewer.findViewById(R.id.btn_edit).getVisibility());
        // Only the long-pressed thumbnail shows its selection mark.
        assertEquals(View.VISIBLE,mark(viewer,1));
        assertEquals(View.GONE,mark(viewer,0));
        // In selection mode a tap selects instead of showing the photo.
        thumb(viewer,2).performClick();
        Host.advance(50);
        assertEquals("2/3",all.getText().toString());
        // The pager stays on position 0, so the tap did not navigate.
        assertEquals(0,viewer.pager.getCurrentItem());

        // With two of three selected, a click selects every photo rather than clearing.
        all.performClick();
        Host.advance(50);
        assertEquals("3/3",all.getText().toString());
        assertTrue(all.isChecked());
        for (int i = 0; i < 3; i++)
            assertEquals(View.VISIBLE,mark(viewer,i));
        // A second click with all selected clears every selection yet stays in selection mode,
        // showing 0/3.
        all.performClick();
        Host.advance(50);
        assertEquals("0/3",all.getText().toString());
        // With nothing selected, Share and Delete are hidden.
        assertEquals(View.GONE,viewer.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.GONE,viewer.findViewById(R.id.btn_delete).getVisibility());

        // Back leaves selection mode, a second Back leaves the viewer.
        back(viewer);
        assertFalse(viewer.isFinishing());
        assertEquals(View.GONE,all.getVisibility());
        assertEquals(View.VISIBLE,viewer.findViewById(R.id.btn_edit).getVisibility());
        back(viewer);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deleteRemovesTheCurrentPhotoThenTheSelectionAfterConfirming() throws Exception
    {
        prepare();
        File p0 = photo("p0.jpg",Color.RED,null,base);
        File p1 = photo("p1.jpg",Color.GREEN,null,base + 10_000);
        // p2 is the newest, so it is the shown photo when the viewer opens.
        File p2 = photo("p2.jpg",Color.BLUE,null,base + 20_000);
        PhotoViewerActivity viewer = openViewer(3).get();

        // Outside selection mode Delete acts on the shown photo alone, so the dialog counts one.
        viewer.findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 1 photo?",shadowOf(confirm).getMessage().toString());
        // Nothing is removed before the positive button is pressed.
        assertTrue(p2.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the relisting has settled at two entries.
        waitForList(viewer,2);
        assertFalse(p2.exists());
        // Both the file and its MediaStore row are gone.
        assertEquals(0,rowsFor(p2));
        assertEquals(paths("p1.jpg","p0.jpg"),listed(viewer));

        // The long press selects one photo, and the box then selects both, so the message counts
        // two and uses the plural.
        thumb(viewer,0).performLongClick();
        ((CheckBox) viewer.findViewById(R.id.cb_toggle_select_all)).performClick();
        viewer.findViewById(R.id.btn_delete).performClick();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 photos?",shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The emptied folder: the viewer says so and closes.
        Host.waitUntil("the viewer closes",viewer::isFinishing,5000);
        assertFalse(p0.exists() || p1.exists());
        assertEquals(0,rowsFor(p0) + rowsFor(p1));
        // The toast is what the viewer says when its list is empty.
        assertEquals("The photo was not found.",ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentPhotoOrUpToTwentySelectedAsContentUris() throws Exception
    {
        prepare();
        for (int i = 0; i < 21; i++)
            photo(String.format("p%02d.jpg",i),Color.GRAY,null,base + i * 10_000);
        PhotoViewerActivity viewer = openViewer(21).get();

        // Without a selection Share sends just the shown photo, still as ACTION_SEND_MULTIPLE,
        // which shared checks.
        viewer.findViewById(R.id.btn_share).performClick();
        List<Uri> one = shared(viewer);
        assertEquals(1,one.size());
        assertEquals("content",one.get(0).getScheme());
        assertEquals(AUTHORITY,one.get(0).getAuthority());
        // It reads as the newest photo.
        byte[] expected = Files.readAllBytes(new File(folder,"p20.jpg").toPath());
        // One spare byte means a stream longer than the file would give n beyond the expected
        // length and fail the comparison.
        byte[] got = new byte[expected.length + 1];
        InputStream in = viewer.getContentResolver().openInputStream(one.get(0));
        // A single read suffices for this small file; n is the number of bytes actually read.
        int n = in.read(got);
        in.close();
        assertArrayEquals(expected,Arrays.copyOf(got,n));

        // All 21 selected: Share is withheld, and its handler would only give the limit message.
        thumb(viewer,0).performLongClick();
        ((CheckBox) viewer.findViewById(R.id.cb_toggle_select_all)).performClick();
        View share = viewer.findViewById(R.id.btn_share);
        assertEquals(View.GONE,share.getVisibility());
        // Clicking the hidden button still reaches its handler, which answers 21 with the limit
        // dialog and starts nothing.
        share.performClick();
        assertEquals("You can share at most 20 photos at a time.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(viewer).getNextStartedActivityForResult());

        // 20 selected (the newest unselected): one ACTION_SEND_MULTIPLE with all 20.
        thumb(viewer,0).performClick();
        assertEquals(View.VISIBLE,share.getVisibility());
        share.performClick();
        Set<String> names = new HashSet<String>();
        for (Uri uri : shared(viewer))
        {
            assertEquals(AUTHORITY,uri.getAuthority());
            // Each URI's last path segment is the file name, so the set can be compared with p00
            // to p19.
            names.add(uri.getLastPathSegment());
        }
        Set<String> want = new HashSet<String>();
        for (int i = 0; i < 20; i++)
            want.add(String.format("p%02d.jpg",i));
        assertEquals(want,names);
    }

    @Test
    public void editSavesTheEditorsResultIntoTheFolder() throws Exception
    {
        // A build whose viewer lists PNG too: there an editor's PNG can come back.
        int mode = Config.cameraMode;
        // Config.cameraMode is static and shared by every test, so the old value is kept and
        // restored in finally even when an assertion fails.
        Config.cameraMode = CameraMode.jpegAndPng;
        try
        {
            prepare();
            photo("p0.jpg",Color.RED,null,base);
            photo("p1.jpg",Color.GREEN,null,base + 10_000);
            // p1 is the newer photo, so it is the one Edit works on.
            ActivityController<PhotoViewerActivity> controller = openViewer(2);
            PhotoViewerActivity viewer = controller.get();
            ComponentName editor = new ComponentName("org.example.editor","org.example.editor.EditActivity");
            // Registers an activity answering ACTION_EDIT for image/jpeg, so the viewer finds an
            // editor to start.
            shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(editor);
            IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/jpeg");
            shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(editor,filter);
            // Pure yellow, which assertEdited recognizes after compression.
            Bitmap yellow = Bitmap.createBitmap(300,300,Bitmap.Config.ARGB_8888);
            yellow.eraseColor(Color.YELLOW);

            // The editor writes its result into the copy it was given (after the launch).
            Intent edit = startEditor(controller);
            Uri uri = edit.getData();
            assertEquals(AUTHORITY,uri.getAuthority());
            assertEquals(uri,edit.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            // Writing through the content URI plays the editor's part while the viewer is stopped.
            OutputStream out = viewer.getContentResolver().openOutputStream(uri);
            yellow.compress(Bitmap.CompressFormat.JPEG,90,out);
            out.close();
            // getLastSharedPath gives the file behind that URI, so its time can be changed.
            File copy = new File(viewer.externalEditor.getLastSharedPath());
            // Dated 3 s ahead, so the copy's modification time is later than the editor's launch.
            copy.setLastModified(System.currentTimeMillis() + 3000);
            returnFromEditor(controller,edit);
            waitForList(viewer,3);
            // The saved result takes p1's name with a -0 suffix and, being the newest, comes
            // first.
            assertEquals(paths("p1-0.jpg","p1.jpg","p0.jpg"),listed(viewer));
            assertEdited(new File(folder,"p1-0.jpg"));
            // The result is scanned: exactly one MediaStore row.
            assertEquals(1,rowsFor(new File(folder,"p1-0.jpg")));
            // The copy's folder is left empty once the result is saved.
            assertEquals(0,copy.getParentFile().list().length);

            // The editor saves a PNG in its own folder instead: copy, move or cancel; Move.
            edit = startEditor(controller);
            File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"Editor/edited.png");
            png.getParentFile().mkdirs();
            out = new FileOutputStream(png);
            yellow.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();
            // Three seconds ahead, newer than the launch.
            png.setLastModified(System.currentTimeMillis() + 3000);
            MediaScannerConnection.scanFile(viewer,new String[]{ png.getPath() },null,null);
            returnFromEditor(controller,edit);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The viewer asks what to do with that file and names its path.
            assertTrue(((TextView) dialog.findViewById(R.id.tv_desciption)).getText().toString().contains(png.getPath()));
            for (int id : new int[]{ R.id.btn_copy,R.id.btn_move,R.id.btn_cancel })
                assertEquals(View.VISIBLE,dialog.findViewById(id).getVisibility());
            // Move brings the result into the folder as a JPEG under the PNG's base name and
            // removes the PNG and its MediaStore row.
            dialog.findViewById(R.id.btn_move).performClick();
            waitForList(viewer,4);
            assertFalse(dialog.isShowing());
            // The moved result is the newest, so it is listed first.
            assertEquals(new File(folder,"edited.jpg").getPath(),listed(viewer).get(0));
            assertEdited(new File(folder,"edited.jpg"));
            assertFalse(png.exists() || new File(folder,"edited.png").exists());
            assertEquals(0,rowsFor(png));
        }
        finally
        {
            // Runs whether or not the test passed, so later tests see the usual mode.
            Config.cameraMode = mode;
        }
    }

    @Test
    public void aTapOnThePhotoHidesTheBarsAndASecondShowsThem() throws Exception
    {
        prepare();
        photo("p0.jpg",Color.RED,null,base);
        PhotoViewerActivity viewer = openViewer(1).get();
        View top = viewer.findViewById(R.id.layout_top_bar);
        View strip = viewer.findViewById(R.id.recycleview_container);
        // The page's image view is what receives the tap that toggles the bars.
        View photo = page(viewer).imageView;

        photo.performClick();
        // The bars slide out (300 ms) and are then gone.
        assertEquals(View.VISIBLE,top.getVisibility());
        // 400 ms covers the 300 ms slide.
        Host.advance(400);
        assertEquals(View.GONE,top.getVisibility());
        assertEquals(View.GONE,strip.getVisibility());

        // The second tap brings both bars back after the same delay.
        photo.performClick();
        Host.advance(400);
        assertEquals(View.VISIBLE,top.getVisibility());
        assertEquals(View.VISIBLE,strip.getVisibility());
    }

    @Test
    public void theViewerRebuiltByTheSystemShowsItsPhotoAgain() throws Exception
    {
        prepare();
        photo("p0.jpg",Color.RED,null,base);
        ActivityController<PhotoViewerActivity> controller = openViewer(1);
        // Robolectric destroys the activity and builds a new one from the saved bundle, as the
        // system does after a configuration change.
        controller.saveInstanceState(new android.os.Bundle()).recreate();
        // controller.get() now returns the rebuilt viewer, which must list the folder again.
        waitForList(controller.get(),1);
        Bitmap shown = shownBitmap(controller.get());
        // p0 is red, so the rebuilt page shows a strong red channel.
        assertTrue(Integer.toHexString(shown.getPixel(5,5)),Color.red(shown.getPixel(5,5)) > 200);
    }

    @Test
    public void withoutStoragePermissionTheViewerClosesAndTheCameraAsksAgain() throws Exception
    {
        prepare();
        photo("p0.jpg",Color.RED,null,base);
        // The intent is taken first, while the permission is still granted and the camera screen
        // can work.
        Intent intent = tapThumbnail();
        // Denied only now, so the denial affects just the viewer about to be built.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class,intent).setup().get();
        // setup runs create through resume, during which the viewer finishes.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED,shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        // The result carries the boolean extra WriteStoragePermissionDeny set to true alongside
        // RESULT_CANCELED.
        assertTrue(result.getBooleanExtra("WriteStoragePermissionDeny",false));
        // The camera screen has asked for nothing before it receives the result.
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Handing back the result is what makes the camera screen request WRITE_EXTERNAL_STORAGE.
        shadowOf(main).receiveResult(intent,Activity.RESULT_CANCELED,result);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull("the camera screen asks for the permission again",asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    // ---------------------------------------------------------------- helpers

    /** A fresh phone; the camera's save folder (the default new folder) is made. */
    private void prepare()
    {
        Host.prepare();
        folder = new File(Config.cameraFolder);
        // photo writes into this folder, so it must exist first.
        folder.mkdirs();
    }

    /** A JPEG (400x200 unless given) in the save folder with EXIF Orientation (or none) and Make/Model, scanned. */
    private File photo(String name,int color,String orientation,long mtime) throws Exception
    {
        // The default 400x200 size is landscape, so an unturned photo is wider than tall.
        return photo(name,color,orientation,mtime,400,200);
    }

    private File photo(String name,int color,String orientation,long mtime,int width,int height) throws Exception
    {
        File f = new File(folder,name);
        Bitmap b = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        // A single colour, compressed at quality 95, keeps every pixel close to that colour.
        b.eraseColor(color);
        OutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG,95,out);
        out.close();
        // EXIF is written after the JPEG; saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(f.getPath());
        // A null orientation leaves the tag out altogether.
        if (orientation != null)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,orientation);
        exif.setAttribute(ExifInterface.TAG_MAKE,"Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL,"Model 1");
        exif.saveAttributes();
        // The time is set after saveAttributes, which rewrites the file and would otherwise change
        // it.
        f.setLastModified(mtime);
        // Scanning gives the file a MediaStore row under its path, which rowsFor counts.
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(),new String[]{ f.getPath() },null,null);
        return f;
    }

    /** Taps the camera screen's last-photo thumbnail (starting the camera screen first) and returns the viewer's intent. */
    private Intent tapThumbnail()
    {
        if (mainController == null)
        {
            mainController = Host.launchController();
            main = mainController.get();
            Host.surfaceReady(main);
            // The camera screen must save into the same folder the tests fill.
            assertEquals(Config.cameraFolder,main.storagePaths.getFolderPath());
        }
        main.findViewById(R.id.layout_botbar_camera_photo).performClick();
        // The viewer must be started for a result, with request code 106 and the folder path as an
        // extra.
        opened = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the thumbnail opens the viewer",opened);
        assertEquals(106,opened.requestCode);
        assertEquals(Config.cameraFolder,opened.intent.getStringExtra("folder_path"));
        // The camera screen goes to the background behind the viewer; closeViewer restarts it.
        mainController.pause().stop();
        return opened.intent;
    }

    private ActivityController<PhotoViewerActivity> openViewer(int count)
    {
        // setup drives the viewer through create, start and resume.
        ActivityController<PhotoViewerActivity> controller = Robolectric.buildActivity(PhotoViewerActivity.class,tapThumbnail()).setup();
        waitForList(controller.get(),count);
        return controller;
    }

    /** Back out of the viewer; the camera screen gets the result and comes back. */
    private void closeViewer(ActivityController<PhotoViewerActivity> controller)
    {
        PhotoViewerActivity viewer = controller.get();
        back(viewer);
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();
        // Delivers the viewer's own result code and intent to the camera screen under the original
        // request.
        shadowOf(main).receiveResult(opened.intent,shadowOf(viewer).getResultCode(),shadowOf(viewer).getResultIntent());
        // The camera screen comes back to the foreground, and idle runs what its resume posted.
        mainController.restart().resume();
        Host.idle();
    }

    private static void waitForList(final PhotoViewerActivity viewer,final int count)
    {
        // loadDone alone is not enough: the count must match too, which also covers relisting
        // after a delete or edit.
        Host.waitUntil(count + " photos listed",() -> viewer.loadDone && viewer.displayedPhotos.size() == count,5000);
        // Then background decoding is waited out, and 150 ms of main-looper time lets posted view
        // updates land.
        Host.waitForBackground(5000);
        Host.advance(150);
    }

    private static void back(Activity activity)
    {
        // A full press, down then up, like a real key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private List<String> paths(String... names)
    {
        List<String> out = new ArrayList<String>();
        for (String n : names)
            out.add(new File(folder,n).getPath());
        return out;
    }

    private static List<String> listed(PhotoViewerActivity viewer)
    {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < viewer.displayedPhotos.size(); i++)
            out.add(viewer.displayedPhotos.get(i).getPath());
        return out;
    }

    private static int rowsFor(File file)
    {
        // Counts image rows whose _data column equals the path; 0 means the file is no longer
        // indexed.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null,"_data=?",new String[]{ file.getPath() },null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static int rows(PhotoViewerActivity viewer)
    {
        // The row count is the grid layout manager's span count.
        return ((GridLayoutManager) viewer.thumbnailFragment.recyclerView.getLayoutManager()).getSpanCount();
    }

    private static View thumb(PhotoViewerActivity viewer,int position)
    {
        Host.advance(20); // the next frame lays the strip out after a change
        // findViewHolderForAdapterPosition returns null for positions not laid out, so only
        // visible positions are used.
        return viewer.thumbnailFragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int mark(PhotoViewerActivity viewer,int position)
    {
        return thumb(viewer,position).findViewById(R.id.v_thumb_mark).getVisibility();
    }

    /** The pager's current page (the adapter hands back the page it made for it). */
    private static PhotoPageFragment page(PhotoViewerActivity viewer)
    {
        // The cast holds only if every page the adapter makes is a PhotoPageFragment.
        return (PhotoPageFragment) viewer.pagerAdapter.instantiateItem(viewer.pager,viewer.pager.getCurrentItem());
    }

    private static Bitmap shownBitmap(PhotoViewerActivity viewer)
    {
        // A null drawable fails with a named message; a drawable of another kind fails the cast.
        BitmapDrawable d = (BitmapDrawable) page(viewer).imageView.getDrawable();
        assertNotNull("the shown page has its photo",d);
        return d.getBitmap();
    }

    /** The editor's picture (yellow) as a JPEG, with the original's Make and Model. */
    private static void assertEdited(File file) throws Exception
    {
        // The Options object receives the decoded MIME type, showing the file is a JPEG whatever
        // it was saved from.
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeFile(file.getPath(),o);
        assertEquals("image/jpeg",o.outMimeType);
        int p = b.getPixel(b.getWidth() / 2,b.getHeight() / 2);
        // Yellow has high red and green and almost no blue; the thresholds leave room for
        // compression.
        assertTrue(Integer.toHexString(p),Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 60);
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals("Maker",exif.getAttribute(ExifInterface.TAG_MAKE));
        // Make and Model carried over from p1, which photo wrote.
        assertEquals("Model 1",exif.getAttribute(ExifInterface.TAG_MODEL));
    }

    /** Taps Edit; the viewer goes to the background behind the editor. Returns the editor's intent. */
    private static Intent startEditor(ActivityController<PhotoViewerActivity> controller)
    {
        PhotoViewerActivity viewer = controller.get();
        viewer.findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertNotNull("Edit starts the editor",started);
        // The editor must be started for a result with request code 105 and ACTION_EDIT.
        assertEquals(105,started.requestCode);
        assertEquals(Intent.ACTION_EDIT,started.intent.getAction());
        // The viewer is paused and stopped as it would be behind the editor, so returnFromEditor
        // can restart it.
        controller.pause().stop();
        return started.intent;
    }

    private static void returnFromEditor(ActivityController<PhotoViewerActivity> controller,Intent edit)
    {
        // RESULT_OK with no data intent, so the outcome rests only on the files the editor left.
        shadowOf(controller.get()).receiveResult(edit,Activity.RESULT_OK,null);
        // Restart and resume, then idle runs whatever the return posted.
        controller.restart().resume();
        Host.idle();
    }

    /** The URIs of the one ACTION_SEND_MULTIPLE the viewer started. */
    private static List<Uri> shared(PhotoViewerActivity viewer)
    {
        Intent send = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE,send.getAction());
        assertEquals("image/jpeg",send.getType());
        // The read grant lets the receiver open the provider's URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A second started activity would mean Share started more than one.
        assertNull(shadowOf(viewer).getNextStartedActivityForResult());
        return send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}
