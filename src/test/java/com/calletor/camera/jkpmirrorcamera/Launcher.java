// The start: runs the app on the Robolectric host the way a phone's home screen starts it, then
// saves a picture of the screen to target/screenshot.png and prints what is on screen.
// Run with: mvn test -Dtest=Launcher
package com.calletor.camera.jkpmirrorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.camera.MySurfaceView;
import com.calletor.camera.jkpmirrorcamera.host.StandInCamera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on Robolectric so the Android classes in the app work on the plain JVM, with the host clock
 * driven by the Host calls below.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        // Every run starts with Host.prepare before the launch, the same order all tests in this
        // document keep.
        Host.prepare();
        MainActivity activity = Host.launch();
        // The preview gets its surface only here; before this call the camera is open but not
        // previewing, so the preview checks further down rely on it.
        Host.surfaceReady(activity);
        // Waits up to 5000 ms for background work started during launch, so the first picture
        // shows a settled screen.
        Host.waitForBackground(5000);
        // The first screen, with the start-up bars still shown.
        File first = Host.screenshot(activity,new File("target/screenshot-start.png"));
        System.out.println("---- screen at start, picture in " + first.getAbsolutePath());
        System.out.print(Host.describeScreen(activity));
        // As a person looking at the phone: give the start-up messages and animations 3 s.
        Host.letTimePass(3000);
        Host.waitForBackground(5000);

        assertTrue("MainActivity is resumed",activity.isResumed());
        assertFalse("MainActivity is not finishing",activity.isFinishing());
        // The cast to MySurfaceView reaches its camera field, which is null when the camera could
        // not be opened.
        MySurfaceView preview = (MySurfaceView) activity.findViewById(R.id.surface_camera);
        assertNotNull("the camera is open",preview.camera);
        // StandInCamera.of wraps the open camera so the test can ask whether its preview is
        // running.
        assertTrue("the camera preview runs",StandInCamera.of(preview.camera).isPreviewing());

        File png = new File("target/screenshot.png");
        Host.screenshot(activity,png);
        Bitmap shot = Host.drawScreen(activity);
        // The drawn bitmap must be as wide as the window's decor view, so the saved picture covers
        // the whole screen and not just one view.
        assertEquals(activity.getWindow().getDecorView().getWidth(),shot.getWidth());

        System.out.println("---- screen of " + activity.getClass().getSimpleName() + " (" + shot.getWidth() + "x"
            + shot.getHeight() + "), picture in " + png.getAbsolutePath());
        System.out.print(Host.describeScreen(activity));
        System.out.println("---- end of screen");
    }
}
