// Main camera screen, jobs 1-7 of the issue "Main camera screen".
package com.calletor.camera.jkpmirrorcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.Host;
import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.host.StandInCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts with Host.prepare, launches through the start helper or Host, and checks
 * MainActivity's views and camera against what StandInCamera reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest
{
    // Job 1: the front camera opens, its preview starts on the surface; permission and busy camera.
    @Test
    public void launchOpensFrontCameraAndPreview()
    {
        Host.prepare();
        // The camera is opened during launch; camera id 0 is asserted to be the front one.
        ActivityController<MainActivity> c = Host.launchController();
        MainActivity a = c.get();
        StandInCamera cam = StandInCamera.of(a.cameraView.camera);
        assertEquals("the front camera",0,cam.getCameraId());
        assertFalse("no preview before the surface exists",cam.isPreviewing());
        Host.surfaceReady(a);
        assertTrue(cam.isPreviewing());
        // The preview draws into the view's own SurfaceTexture with display orientation 90. Of the
        // preview sizes, 1920x1080 is chosen for the 16:9 screen.
        assertSame(a.cameraView.getSurfaceTexture(),cam.getPreviewTexture());
        assertEquals(90,cam.getDisplayOrientation());
        Camera.Size size = a.cameraView.camera.getParameters().getPreviewSize();
        assertEquals("16:9 preview for the 16:9 screen","1920x1080",size.width + "x" + size.height);
        c.pause().stop().destroy();
        // An empty openCameras list after destroy shows that the screen gave up its camera.
        assertTrue("camera released",StandInCamera.openCameras().isEmpty());

        // Without the camera permission it is asked for, then explained once a rationale is due.
        Application app = RuntimeEnvironment.getApplication();
        // With CAMERA denied, the launch opens no camera and asks for CAMERA alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        c = Host.launchController();
        a = c.get();
        assertTrue(StandInCamera.openCameras().isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),Arrays.asList(asked.requestedPermissions));
        // Denied for good (no rationale due): the next resume explains instead of asking again.
        a.onRequestPermissionsResult(asked.requestCode,asked.requestedPermissions,new int[]{ PackageManager.PERMISSION_DENIED });
        c.pause().resume();
        assertSame("not asked again",asked,shadowOf(a).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once a rationale is due, the dialog shows RequestPermission_Camera_Msg0. Its yes button
        // opens the app's details page in system settings, using a package: URI with the app's
        // package name.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA,true);
        c.pause().resume();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.RequestPermission_Camera_Msg0),
            ((TextView) dialog.findViewById(R.id.tv_alert_message0)).getText().toString());
        tap(dialog.findViewById(R.id.bt_alert_yes));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,settings.getAction());
        assertEquals("package:" + a.getPackageName(),settings.getDataString());
        // Granted in the settings; back in the app the camera opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        c.pause().resume();
        Host.surfaceReady(a);
        assertTrue(StandInCamera.of(a.cameraView.camera).isPreviewing());
        c.pause().stop().destroy();

        // A camera held by another app: a toast and the screen closes.
        Camera other = Camera.open(0);
        a = Host.launch();
        assertEquals(a.getString(R.string.camera_used_by_other_app),ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertNull(a.cameraView.camera);
        other.release();
    }

    // Job 2: capture button, volume keys (modes 6 and 1) and the camera key save a photo.
    @Test
    public void captureSavesPhotoFromCamera() throws Exception
    {
        Host.prepare();
        // The scene is what the camera returns, in sensor layout with red, green, blue and yellow
        // quadrants read as RGBY.
        StandInCamera.setScene(quadrants());
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertNull(a.lastPhotoBitmap);
        // The clock reading taken before the tap and the one after the wait bound the times the
        // file name may hold.
        long t0 = System.currentTimeMillis();
        tap(a.captureButton);
        // While capturing, the capture button is disabled and the progress circle shows.
        assertFalse("controls off while capturing",a.captureButton.isEnabled());
        assertEquals(View.VISIBLE,a.progressCircleLayout.getVisibility());
        Host.waitForBackground(20000);
        File photo = only(a,1)[0];
        assertTrue(photo.getName(),expectedNames(t0,System.currentTimeMillis()).contains(photo.getName()));
        // After the save the controls stay off for one more second, so advance(1000) is what
        // brings them back.
        assertFalse("controls come back a second later",a.captureButton.isEnabled());
        Host.advance(1000);
        assertTrue(a.captureButton.isEnabled());
        assertEquals(View.GONE,a.progressCircleLayout.getVisibility());
        assertTrue("preview runs again",StandInCamera.of(a.cameraView.camera).isPreviewing());

        // The JPEG keeps the sensor layout (RGBY) and marks it with EXIF rotate 270. The
        // thumbnail, by contrast, is already turned and mirrored to GYRB like the preview. The
        // MediaStore query on the file's path checks that exactly one media row was added.
        assertEquals("RGBY",quads(BitmapFactory.decodeFile(photo.getPath())));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270,
            new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,0));
        try (Cursor row = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null,"_data=?",
            new String[]{ photo.getPath() },null))
        {
            assertEquals("media row",1,row.getCount());
        }
        assertSame(a.lastPhotoBitmap,((BitmapDrawable) a.lastPhotoView.getDrawable()).getBitmap());
        assertEquals("thumbnail upright like the preview","GYRB",quads(a.lastPhotoBitmap));

        // Mode 6 (default): volume up captures, volume down pauses; the camera key captures.
        capture(a,() -> key(a,KeyEvent.KEYCODE_VOLUME_UP),2);
        capture(a,() -> key(a,KeyEvent.KEYCODE_CAMERA),3);
        key(a,KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(a.previewPaused);
        assertEquals(3,StandInCamera.of(a.cameraView.camera).getPicturesTaken());
        c.pause().stop().destroy();

        // Mode 1: both volume keys capture.
        prefs().edit().putString("pk_volume_key","1").commit();
        MainActivity b = start().get();
        capture(b,() -> key(b,KeyEvent.KEYCODE_VOLUME_DOWN),4);
        capture(b,() -> key(b,KeyEvent.KEYCODE_VOLUME_UP),5);
    }

    // Job 3: with the timer on, the digits count down and the capture follows.
    @Test
    public void timerCountsDownThenCaptures()
    {
        Host.prepare();
        // Timer on with a 2 s countdown: digit 2 shows at the tap and 1 after a second. At 2000 ms
        // the digit hides and exactly one picture has been taken.
        prefs().edit().putBoolean("pk_enable_timer",true).putString("pk_count_down_time","2").commit();
        MainActivity a = start().get();
        StandInCamera cam = StandInCamera.of(a.cameraView.camera);
        tap(a.captureButton);
        assertDigit(a,R.drawable.num_2_128x128);
        Host.advance(1000);
        assertDigit(a,R.drawable.num_1_128x128);
        assertEquals(0,cam.getPicturesTaken());
        Host.advance(1000);
        assertEquals(View.GONE,a.countdownNumView.getVisibility());
        assertEquals(1,cam.getPicturesTaken());
        Host.waitForBackground(20000);
        only(a,1);
        Host.advance(1000);

        // The pause waits for the same countdown.
        tap(a.pausePreviewButton);
        assertDigit(a,R.drawable.num_2_128x128);
        Host.advance(1000);
        assertEquals(View.GONE,a.pausedScreenLayout.getVisibility());
        Host.advance(1010);
        assertEquals(View.VISIBLE,a.pausedScreenLayout.getVisibility());
        assertEquals(1,cam.getFramesDelivered());
    }

    // Job 4: pause freezes the frame, a tap toggles the pause bar, save writes it, resume goes live.
    @Test
    public void pauseFreezesFrameSavesAndResumes() throws Exception
    {
        Host.prepare();
        // Volume mode "5" is set now so the keys can pause and resume at the end.
        prefs().edit().putString("pk_volume_key","5").commit();
        StandInCamera.setScene(quadrants());
        MainActivity a = start().get();
        // On screen the sensor's RGBY shows as GYRB, and the frozen frame matches it in portrait
        // 1080x1920 after 20 ms.
        assertEquals("GYRB",quads(Host.drawScreen(a)));
        tap(a.pausePreviewButton);
        Host.advance(20);
        assertEquals(View.VISIBLE,a.pausedScreenLayout.getVisibility());
        Bitmap frozen = ((BitmapDrawable) a.pausedImageView.getDrawable()).getBitmap();
        assertEquals("1080x1920",frozen.getWidth() + "x" + frozen.getHeight());
        assertEquals("GYRB",quads(frozen));
        assertEquals(View.GONE,a.bottomBar.getVisibility());
        assertEquals(View.VISIBLE,a.pauseBottomBar.getVisibility());
        assertFalse(a.captureButton.isEnabled());

        // A single tap hides the pause bar, another brings it back.
        touch(a);
        assertEquals(View.GONE,a.pauseBottomBar.getVisibility());
        touch(a);
        assertEquals(View.VISIBLE,a.pauseBottomBar.getVisibility());

        // Saving writes the frozen frame as shown (GYRB), unlike a capture, which keeps the sensor
        // layout. It also shows the Saved toast and uses the same bitmap object for the thumbnail.
        tap(a.savePreviewButton);
        File saved = only(a,1)[0];
        assertEquals(a.getString(R.string.Saved),ShadowToast.getTextOfLatestToast());
        assertEquals("GYRB",quads(BitmapFactory.decodeFile(saved.getPath())));
        assertSame(a.lastPhotoBitmap,((BitmapDrawable) a.lastPhotoView.getDrawable()).getBitmap());

        tap(a.resumePreviewButton);
        // After 400 ms the paused layout is gone. Its image view keeps a drawable whose bitmap is
        // null, and the live preview, bottom bar and capture button are back.
        Host.advance(400);
        assertEquals(View.GONE,a.pausedScreenLayout.getVisibility());
        assertNull(((BitmapDrawable) a.pausedImageView.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE,a.bottomBar.getVisibility());
        assertTrue(a.captureButton.isEnabled());
        assertTrue(StandInCamera.of(a.cameraView.camera).isPreviewing());

        // Volume mode 5: either key pauses, either key resumes.
        key(a,KeyEvent.KEYCODE_VOLUME_UP);
        Host.advance(20);
        assertEquals(View.VISIBLE,a.pausedScreenLayout.getVisibility());
        key(a,KeyEvent.KEYCODE_VOLUME_DOWN);
        Host.advance(400);
        assertEquals(View.GONE,a.pausedScreenLayout.getVisibility());
        assertFalse(a.previewPaused);
    }

    // Job 5: mirror toggles the preview transform and the toast; only mirrored captures are flipped.
    @Test
    public void mirrorTogglesPreviewAndCapture()
    {
        Host.prepare();
        StandInCamera.setScene(quadrants());
        MainActivity a = start().get();
        // The preview starts with a non-identity transform. Mirror on makes it identity, swapping
        // the screen's halves from GYRB to YGBR.
        Matrix flip = a.cameraView.getTransform(null);
        assertFalse(flip.isIdentity());
        tap(a.mirrorButton);
        assertEquals(a.getString(R.string.mirror_mode_on),ShadowToast.getTextOfLatestToast());
        assertTrue(a.cameraView.getTransform(null).isIdentity());
        assertEquals(R.drawable.selector_btn_mirror_on,shadowOf(a.mirrorButton.getBackground()).getCreatedFromResId());
        assertEquals("YGBR",quads(Host.drawScreen(a)));
        // A mirrored capture saves BYRG, where an unmirrored one saves RGBY. The thumbnail and the
        // frozen frame follow the preview's YGBR.
        assertEquals("saved mirrored","BYRG",quads(BitmapFactory.decodeFile(capture(a,() -> tap(a.captureButton),1).getPath())));
        assertEquals("thumbnail as the preview","YGBR",quads(a.lastPhotoBitmap));
        tap(a.pausePreviewButton);
        Host.advance(20);
        assertEquals("frozen frame mirrored too","YGBR",quads(((BitmapDrawable) a.pausedImageView.getDrawable()).getBitmap()));
        tap(a.resumePreviewButton);
        Host.advance(400);

        tap(a.mirrorButton);
        assertEquals(a.getString(R.string.mirror_mode_off),ShadowToast.getTextOfLatestToast());
        // Turning mirror off must bring back exactly the first transform matrix.
        assertTrue(a.cameraView.getTransform(null).equals(flip));
        assertEquals("GYRB",quads(Host.drawScreen(a)));
        assertEquals("RGBY",quads(BitmapFactory.decodeFile(capture(a,() -> tap(a.captureButton),2).getPath())));
    }

    // Job 6: bulb mode lights the screen white around a 3/4 preview.
    @Test
    public void bulbModeWhiteBackgroundSmallerPreview()
    {
        Host.prepare();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        tap(a.bulbButton);
        // Bulb on sets a white background and shrinks the preview and paused layouts from 720x1280
        // to 540x960. A pause and resume keeps that state, and a second tap restores the black
        // 720x1280 layout.
        assertBulb(a,true,540,960);
        c.pause().resume();
        Host.idle();
        assertBulb(a,true,540,960);
        tap(a.bulbButton);
        assertBulb(a,false,720,1280);
    }

    // Job 7: brightness, exposure and zoom bars, and volume-key modes 2 (zoom), 3 and 4.
    @Test
    public void barsAndVolumeKeysSetBrightnessExposureZoom()
    {
        Host.prepare();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // Brightness starts at 0.6. The panel bar goes in steps of 0.1 from 0.2 at 0 to 1.0 at 8,
        // since 0.2 + 8 x 0.1 = 1.0. Exposure progress p gives compensation p - 6, so 0..12 maps
        // to -6..6, and zoom progress maps one to one up to 10.
        assertEquals(0.6f,a.getWindow().getAttributes().screenBrightness,0.001f);
        assertEquals(12,a.exposureSeekBar.getMax());
        assertEquals(0,a.cameraView.camera.getParameters().getExposureCompensation());
        assertEquals(10,a.zoomSeekBar.getMax());
        a.panelSeekBar.setProgress(8);
        assertEquals(1.0f,a.getWindow().getAttributes().screenBrightness,0.001f);
        a.panelSeekBar.setProgress(0);
        assertEquals(0.2f,a.getWindow().getAttributes().screenBrightness,0.001f);
        a.exposureSeekBar.setProgress(0);
        assertEquals(-6,a.cameraView.camera.getParameters().getExposureCompensation());
        a.exposureSeekBar.setProgress(12);
        assertEquals(6,a.cameraView.camera.getParameters().getExposureCompensation());
        a.zoomSeekBar.setProgress(10);
        assertEquals(10,a.cameraView.camera.getParameters().getZoom());
        c.pause().stop().destroy();

        String[] modes = { "2","3","4" };
        // Row m of range matches the value lambda: index 0 reads zoom for mode 2, index 1
        // brightness for mode 3, and index 2 exposure for mode 4. Fifteen presses are more than
        // any range has steps, so each value must stop at its end.
        double[][] range = { { 0,10 },{ 0.2,1.0 },{ -6,6 } };
        for (int m = 0; m < 3; m++)
        {
            prefs().edit().putString("pk_volume_key",modes[m]).commit();
            c = start();
            final MainActivity b = c.get();
            final int mode = m;
            DoubleSupplier value = () -> mode == 1 ? b.getWindow().getAttributes().screenBrightness
                : mode == 0 ? b.cameraView.camera.getParameters().getZoom()
                : b.cameraView.camera.getParameters().getExposureCompensation();
            for (int i = 0; i < 15; i++)
                key(b,KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals("mode " + modes[m] + " top",range[m][1],value.getAsDouble(),0.001);
            for (int i = 0; i < 15; i++)
                key(b,KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals("mode " + modes[m] + " bottom",range[m][0],value.getAsDouble(),0.001);
            c.pause().stop().destroy();
        }
    }

    // ---------------------------------------------------------------- steps a user takes

    /** Launches, gives the preview its surface, waits for the bars to slide away and taps them back. */
    static ActivityController<MainActivity> start()
    {
        // After the start-up bars slide away, a tap on the preview brings them back and 400 ms
        // lets them settle. Tests therefore begin with the controls shown, which tap requires.
        ActivityController<MainActivity> c = Host.launchController();
        Host.surfaceReady(c.get());
        Host.advance(1000);
        tap(c.get().cameraView);
        Host.advance(400);
        return c;
    }

    static void tap(View v)
    {
        // Fails with the view's resource name unless it is shown and enabled, so a click only
        // happens where a user could tap.
        assertTrue(v.getResources().getResourceEntryName(v.getId()) + " shown and enabled",v.isShown() && v.isEnabled());
        v.performClick();
        Host.idle();
    }

    static void key(Activity a,int code)
    {
        // A full press is a down and an up event. Host.idle then runs what the key posted.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,code));
        Host.idle();
    }

    /** A single tap on the middle of the paused screen, then the toggle's fade. */
    static void touch(Activity a)
    {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at (360, 640) make a single tap in the middle. Advancing 800 ms
        // lets the toggle's fade finish.
        a.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_DOWN,360,640,0));
        a.dispatchTouchEvent(MotionEvent.obtain(t,t + 50,MotionEvent.ACTION_UP,360,640,0));
        Host.advance(800);
    }

    /** Does the action, waits for the save and the controls; returns the newest of count photos. */
    static File capture(MainActivity a,Runnable action,int count)
    {
        action.run();
        // The wait covers the background save, and the 1000 ms covers the second the controls stay
        // off. The newest photo is the last of count files.
        Host.waitForBackground(20000);
        Host.advance(1000);
        assertTrue(a.captureButton.isEnabled());
        return only(a,count)[count - 1];
    }

    // ---------------------------------------------------------------- what is seen

    static File[] only(MainActivity a,int count)
    {
        // Asserts the exact number of files in the save folder, then sorts them oldest first by
        // modification time.
        File[] files = new File(a.storagePaths.getFolderPath()).listFiles();
        assertEquals("photos in the save folder",count,files.length);
        Arrays.sort(files,Comparator.comparingLong(File::lastModified));
        return files;
    }

    /** The names a photo taken between the two times can have: <yyyyMMdd>_<kkmmss>-0.jpg. */
    static List<String> expectedNames(long from,long to)
    {
        List<String> names = new ArrayList<String>();
        // Stepping 500 ms from 1 s before to 1 s after yields every whole second in range. For
        // example, from 10:00:00.2 to 10:00:02.9 it lists names from 09:59:59 to 10:00:03.
        // Repeated names do no harm since only contains is used.
        for (long t = from - 1000; t <= to + 1000; t += 500)
            names.add(DateFormat.format("yyyyMMdd_kkmmss",t) + "-0.jpg");
        return names;
    }

    static SharedPreferences prefs()
    {
        // Mode 0 is MODE_PRIVATE; these are the settings the activity reads for the timer and the
        // volume-key mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_SettingPreference",0);
    }

    static void assertDigit(MainActivity a,int digit)
    {
        assertEquals(View.VISIBLE,a.countdownNumView.getVisibility());
        // The countdown background must match the decoded digit resource pixel for pixel through
        // sameAs.
        assertTrue(((BitmapDrawable) a.countdownNumView.getBackground()).getBitmap()
            .sameAs(BitmapFactory.decodeResource(a.getResources(),digit)));
    }

    static void assertBulb(MainActivity a,boolean on,int w,int h)
    {
        assertEquals(on ? Color.WHITE : Color.BLACK,((ColorDrawable) a.backgroundLayout.getBackground()).getColor());
        ViewGroup.LayoutParams lp = a.cameraView.getLayoutParams();
        assertEquals(w + "x" + h,lp.width + "x" + lp.height);
        lp = a.pausedScreenLayout.getLayoutParams();
        assertEquals(w + "x" + h,lp.width + "x" + lp.height);
        assertEquals(on ? R.drawable.selector_btn_bulb_on : R.drawable.selector_btn_bulb_off,
            shadowOf(a.bulbButton.getBackground()).getCreatedFromResId());
        // The preview is mirrored about its own middle.
        float[] p = { 0,0 };
        // A flip about the preview's own middle maps x to w - x, so the origin lands at x = w. The
        // pixel at (10, 640), near the left edge beside the preview, is white only when bulb is
        // on.
        a.cameraView.getTransform(null).mapPoints(p);
        assertEquals(w,p[0],0.5f);
        assertEquals("white around the preview",on,"W".equals(name(Host.drawScreen(a).getPixel(10,640))));
    }

    /** Sensor-space scene: red, green / blue, yellow quadrants. */
    static Bitmap quadrants()
    {
        // Each quadrant is 640x480: i % 2 picks the column and i / 2 the row. For example, i = 3
        // fills yellow from (640, 480) to (1280, 960).
        Bitmap b = Bitmap.createBitmap(1280,960,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint p = new Paint();
        int[] colors = { Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW };
        for (int i = 0; i < 4; i++)
        {
            p.setColor(colors[i]);
            canvas.drawRect(i % 2 * 640,i / 2 * 480,i % 2 * 640 + 640,i / 2 * 480 + 480,p);
        }
        return b;
    }

    /** The colours at the centres of the four quadrants: top-left, top-right, bottom-left, bottom-right. */
    static String quads(Bitmap b)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++)
            sb.append(name(b.getPixel(b.getWidth() * (1 + 2 * (i % 2)) / 4,b.getHeight() * (1 + 2 * (i / 2)) / 4)));
        return sb.toString();
    }

    static String name(int c)
    {
        // Picks the nearest reference colour by squared RGB distance; ties keep the earlier one.
        // The letters run R, G, B, Y, W, and K for black.
        int[] refs = { Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW,Color.WHITE,Color.BLACK };
        int best = 0;
        for (int i = 1; i < refs.length; i++)
            if (distance(c,refs[i]) < distance(c,refs[best]))
                best = i;
        return "RGBYWK".substring(best,best + 1);
    }

    static int distance(int x,int y)
    {
        // The squared distance is at most 3 x 255 x 255 = 195075, well within int.
        int r = Color.red(x) - Color.red(y), g = Color.green(x) - Color.green(y), b = Color.blue(x) - Color.blue(y);
        return r * r + g * g + b * b;
    }
}
