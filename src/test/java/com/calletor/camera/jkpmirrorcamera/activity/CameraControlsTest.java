// Camera screen jobs 8-12 (issue "Main camera screen"): colour style, about dialog, bars on a
// tap, device rotation, idle close; and the rules under them: save-folder fallback, rotation
// codes, thumbnail sample sizes.
package com.calletor.camera.jkpmirrorcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.ExifInterface;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.Host;
import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.constants.Constants;
import com.calletor.camera.jkpmirrorcamera.util.BitmapSampler;
import com.calletor.camera.jkpmirrorcamera.util.HueMatrix;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test begins with Host.prepare and then drives time with Host.advance, Host.idle and
 * Host.waitForBackground.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest
{
    /** The start, then the start-up bars slide away (0.5 s + 0.3 s) and the controls come back. */
    private static ActivityController<MainActivity> start()
    {
        // A controller is returned instead of the activity so tests can pause, stop and destroy
        // it. The 1000 ms advance covers the 0.5 s wait and 0.3 s slide of the start-up bars with
        // some margin.
        ActivityController<MainActivity> controller = Host.launchController();
        Host.surfaceReady(controller.get());
        Host.advance(1000);
        return controller;
    }

    private static void menu(MainActivity activity,int item)
    {
        // Clicking btn_option shows the popup. Calling its click listener with the found item acts
        // as the user's pick, and Host.idle then runs whatever the pick posted.
        activity.findViewById(R.id.btn_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.idle();
    }

    /** Captures with the capture button and returns the new JPEG in folder. */
    private static File capture(MainActivity activity,File folder)
    {
        // The file list is taken before the click so that newFile can pick out the one added
        // photo. 10000 ms bounds the background save, and 1100 ms covers the second the controls
        // stay off after it.
        File[] before = folder.listFiles();
        activity.findViewById(R.id.btn_bot_bar_photocapture).performClick();
        Host.waitForBackground(10000);
        Host.advance(1100);
        return newFile(folder,before);
    }

    private static File newFile(File folder,File[] before)
    {
        // A null list, meaning no folder, counts as zero files, so the first photo in a fresh
        // folder passes with had 0 and one file after. The assert makes sure exactly one file was
        // added. For example, with 2 files before and 3 after, the loop returns the one file not
        // found in the earlier list.
        File[] after = folder.listFiles();
        int had = before == null ? 0 : before.length;
        assertEquals("one new photo in " + folder,had + 1,after == null ? 0 : after.length);
        for (File f : after)
            if (before == null || !Arrays.asList(before).contains(f))
                return f;
        throw new AssertionError();
    }

    private static String exifOrientation(File jpeg) throws Exception
    {
        // Returns the orientation tag as text, such as "6" or "1"; the tests compare strings, not
        // ints.
        return new ExifInterface(jpeg.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
    }

    private static OrientationEventListener handlerListener(MainActivity activity)
    {
        // Reads the orientationListener field of activity.orientationHandler by reflection, so
        // tests can feed sensor readings straight to it.
        return ReflectionHelpers.getField(activity.orientationHandler,"orientationListener");
    }

    private static float[] filterOf(View view)
    {
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) view.getBackground().getCurrent().getColorFilter()).getColorMatrix(m);
        return m.getArray();
    }

    // Job 8
    @Test
    public void colorStyleDialogRetintsControlsAndIsSavedOnExit()
    {
        Host.prepare();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        View capture = activity.findViewById(R.id.btn_bot_bar_photocapture);
        // The filter is recorded before any choice so the test can prove the pick changed it.
        float[] before = filterOf(capture);

        menu(activity,R.id.menu_color_style);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_color_style);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The grid offers 16 styles; position 4 (id 4) is clicked.
        assertEquals(16,grid.getAdapter().getCount());
        grid.performItemClick(null,4,4);

        float[] after = filterOf(capture);
        assertFalse("the capture button is re-tinted",Arrays.equals(before,after));
        ColorMatrix hue90 = new ColorMatrix();
        // Style 4 must give exactly the matrix HueMatrix builds for a 90 degree hue turn. Matching
        // btn_option shows that every control gets the same tint.
        HueMatrix.rotateHue(hue90,90f);
        assertTrue(Arrays.equals(hue90.getArray(),after));
        assertTrue(Arrays.equals(after,filterOf(activity.findViewById(R.id.btn_option))));

        // The preference is read only after destroy, which proves the choice is written by the
        // time the screen ends; -1 as the default makes a missing key fail.
        controller.pause().stop().destroy();
        assertEquals(4,RuntimeEnvironment.getApplication()
            .getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini",Context.MODE_PRIVATE).getInt("color_style",-1));
    }

    // Job 9
    @Test
    public void aboutMenuShowsAboutDialog()
    {
        Host.prepare();
        MainActivity activity = start().get();
        menu(activity,R.id.menu_about);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The about dialog's content view has the text view as its first child, and its text must
        // equal about_text.
        TextView text = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.about_text),text.getText().toString());
    }

    // Job 10
    @Test
    public void tapOnPreviewShowsAndHidesBottomBar()
    {
        Host.prepare();
        MainActivity activity = Host.launch();
        Host.surfaceReady(activity);
        View bar = activity.findViewById(R.id.layout_bot_bar);
        View preview = activity.findViewById(R.id.surface_camera);
        // Right after the surface is ready, no clock has moved, so the bars are still shown.
        assertEquals("bars shown at start",View.VISIBLE,bar.getVisibility());
        Host.advance(1000);
        assertEquals("bars slid away after 0.5 s",View.GONE,bar.getVisibility());
        assertTrue(preview.isEnabled());

        preview.performClick();
        Host.idle();
        assertEquals("a tap shows the bar",View.VISIBLE,bar.getVisibility());

        // A tap on the background starts the slide. During it the bar is still VISIBLE with an
        // animation attached, and the preview stays disabled until the slide ends.
        activity.findViewById(R.id.layout_background).performClick();
        assertNotNull("sliding",bar.getAnimation());
        assertEquals(View.VISIBLE,bar.getVisibility());
        assertFalse(preview.isEnabled());
        Host.idle();	// the slide runs to its end (Robolectric's frames move the clock)
        assertEquals("the next tap hides it after the slide",View.GONE,bar.getVisibility());
        assertTrue(preview.isEnabled());
    }

    // Job 11
    @Test
    public void rotationTurnsControlsAndSetsExifOrientation() throws Exception
    {
        Host.prepare();
        MainActivity activity = start().get();
        View captureButton = activity.findViewById(R.id.btn_bot_bar_photocapture);
        assertEquals(0f,captureButton.getRotation(),0f);

        // The controls turn against the sensor: with display rotation 0, reading 90 gives (720 -
        // 90) % 360 = 270 degrees, and reading 180 gives 180. The photo bar layout turns along
        // with the button.
        handlerListener(activity).onOrientationChanged(90);
        assertEquals(270f,captureButton.getRotation(),0f);
        handlerListener(activity).onOrientationChanged(180);
        assertEquals(180f,captureButton.getRotation(),0f);
        assertEquals(180f,activity.findViewById(R.id.layout_botbar_camera_photo).getRotation(),0f);

        // Code 8 (270°); the front camera's mirror turns it into 6.
        File photo = capture(activity,new File(Config.cameraFolder));
        // The test expects the EXIF tag of the saved JPEG to carry the mirrored code.
        assertEquals("6",exifOrientation(photo));
    }

    // Job 11, auto-orientation mode
    @Test
    public void autoOrientationModeSetsJpegRotation() throws Exception
    {
        // Config.appMode is static and shared by every later test, so it is saved here and put
        // back in finally even when an assert fails.
        int mode = Config.appMode;
        Config.appMode = Constants.modeAutoOrientation;
        try
        {
            Host.prepare();
            MainActivity activity = start().get();
            // In this mode the reading sets the JPEG "rotation" parameter of the camera: 100 gives
            // 180, and 350 gives 270. The ORIENTATION_UNKNOWN reading sent between them does not
            // stop the next real reading from setting it.
            activity.orientationListener.onOrientationChanged(100);
            assertEquals(180,activity.cameraView.camera.getParameters().getInt("rotation"));
            activity.orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
            activity.orientationListener.onOrientationChanged(350);
            assertEquals(270,activity.cameraView.camera.getParameters().getInt("rotation"));
        }
        finally
        {
            Config.appMode = mode;
        }
    }

    // Job 12
    @Test
    public void tenIdleMinutesCloseTheScreenAndATouchRestartsTheCount()
    {
        Host.prepare();
        MainActivity activity = start().get();
        // 590000 ms is ten seconds short of ten minutes. After the touch a further 590 s passes,
        // 1180 s after start, and the screen stays open, so the count restarted from the touch.
        // Ten more seconds make 600 s since the touch and close it.
        Host.advance(590000);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.surface_camera).performClick();
        Host.advance(590000);
        assertFalse("a touch restarted the countdown",activity.isFinishing());
        Host.advance(10000);
        assertTrue("ten minutes without a touch close the screen",activity.isFinishing());
    }

    // Rule: a chosen save folder that vanished falls back to a default folder, with a message
    @Test
    public void vanishedSaveFolderFallsBackToDefault() throws Exception
    {
        Host.prepare();
        // The chosen folder is stored in the folder preferences before start, so the launch reads
        // it. It is deleted only after start, so it vanishes between launch and capture.
        File chosen = new File(Host.externalStorage(),"Chosen");
        assertTrue(chosen.mkdirs());
        SharedPreferences folders = RuntimeEnvironment.getApplication()
            .getSharedPreferences("JK.Fantasy_ForSaveFolder.ini",Context.MODE_PRIVATE);
        folders.edit().putString("saveFolderPath",chosen.getPath()).commit();
        MainActivity activity = start().get();
        assertTrue(chosen.delete());

        // The photo lands in Config.cameraFolder. The alert names the vanished path in
        // parentheses, and the preference switches to "default_new".
        File photo = capture(activity,new File(Config.cameraFolder));
        assertTrue(photo.length() > 0);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message,message.startsWith(activity.getString(R.string.save_folder_notfound) + " (" + chosen.getPath() + ")"));
        assertEquals("default_new",folders.getString("saveFolderPath",null));

        // With photos in the old default folder, that one is the fallback.
        File old = new File(Config.backupFolder,"old.jpg");
        // A file in Config.backupFolder makes that older folder the fallback. The chosen folder is
        // recreated and picked again through the folder menu, then deleted, and the next capture
        // lands in backupFolder with "default_old" stored.
        assertTrue(old.createNewFile());
        assertTrue(chosen.mkdirs());
        Intent picked = new Intent().putExtra("folder_path",chosen.getPath());
        menu(activity,R.id.menu_folder_path);
        // Answers the activity the menu started with RESULT_OK and a folder_path extra, as if the
        // folder picker had returned.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,MainActivity.RESULT_OK,picked);
        assertTrue(chosen.delete());
        capture(activity,new File(Config.backupFolder));
        assertEquals("default_old",folders.getString("saveFolderPath",null));
    }

    // Rule: computeRotation's code cycle; each display rotation moves the code one step
    @Test
    public void rotationCodesFollowTheDisplayRotation()
    {
        // Display rotations 1 to 3 are tried, each on a fresh host and activity. For example, turn
        // 1 (90 degrees) and reading 90 give (720 - 90 - 90) % 360 = 180. Adding 720 keeps the
        // value positive, since the most subtracted is 270 + 270 = 540.
        for (int turn = 1; turn <= 3; turn++)
        {
            Host.prepare();
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(turn);	// Surface.ROTATION_90 ...
            ActivityController<MainActivity> controller = start();
            View captureButton = controller.get().findViewById(R.id.btn_bot_bar_photocapture);
            for (int reading = 0; reading < 360; reading += 90)
            {
                handlerListener(controller.get()).onOrientationChanged(reading);
                // The controls turn against the sensor reading and the display rotation.
                assertEquals("display " + turn * 90 + ", reading " + reading,
                    (720 - reading - turn * 90) % 360,captureButton.getRotation(),0f);
            }
            // Each round's activity is taken through to destroy before the next prepare starts a
            // new one.
            controller.pause().stop().destroy();
        }
    }

    // Rule: the EXIF step of the saved pause screen
    @Test
    public void savedPauseScreenStepsTheExifCode() throws Exception
    {
        Host.prepare();
        MainActivity activity = start().get();
        File folder = new File(Config.cameraFolder);
        int[] readings = { 0,90,180,270 };		// codes 6, 3, 8, 1
        // Each saved code is one step back in the cycle 1, 6, 3, 8 from the reading's own code.
        // For example, reading 0, whose code is 6, saves "1".
        String[] saved = { "1","6","3","8" };
        for (int i = 0; i < readings.length; i++)
        {
            handlerListener(activity).onOrientationChanged(readings[i]);
            activity.findViewById(R.id.btn_bot_bar_pause_preview).performClick();
            // 100 ms lets the paused screen appear. The save is checked right after the click with
            // no waiting, so it must write the file before the click returns. Resume then gets 400
            // ms before the next round.
            Host.advance(100);
            assertEquals(View.VISIBLE,activity.findViewById(R.id.layout_paused_screen).getVisibility());
            File[] before = folder.listFiles();
            activity.findViewById(R.id.btn_bot_bar_save_preview).performClick();
            assertEquals("reading " + readings[i],saved[i],exifOrientation(newFile(folder,before)));
            activity.findViewById(R.id.btn_bot_bar_resume_preview).performClick();
            Host.advance(400);
        }
    }

    // Rule: thumbnail sample sizes at the tier boundaries
    @Test
    public void sampleSizeTiers()
    {
        // The pixel count is set as width times a height of 1. The expected size doubles at each
        // tier, and each boundary belongs to the lower tier: m2 / 4 gives 4 but one pixel more
        // gives 8, m2 gives 8 but m2 + 1 gives 16, and so on up to 64 above m2 * 16. The requested
        // size is 64 by 64.
        int m2 = 2097152;
        int[] pixels = { m2 / 4,m2 / 4 + 1,m2,m2 + 1,m2 * 4,m2 * 4 + 1,m2 * 16,m2 * 16 + 1 };
        int[] sizes = { 4,8,8,16,16,32,32,64 };
        for (int i = 0; i < pixels.length; i++)
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.outWidth = pixels[i];
            o.outHeight = 1;
            assertEquals(pixels[i] + " pixels",sizes[i],BitmapSampler.calculateSampleSize(o,64,64));
        }
    }
}
