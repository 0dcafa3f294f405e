/*
 * Turns device orientation readings into rotation calls on MainActivity, firing only when the
 * reading enters a different band. setActivity must precede createListener, which must precede
 * startListening and stopListening. startListening resets both regions, so the first reading
 * inside a band after each start always reapplies its rotation.
 */
package com.calletor.camera.jkpmirrorcamera.orientation;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.view.OrientationEventListener;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;

public class OrientationHandler
{
    private OrientationEventListener orientationListener;
    Context context;
    OrientationRegion currentRegion = OrientationRegion._NOT_IN_REGION;
    OrientationRegion lastRegion = OrientationRegion._NOT_IN_REGION;
    MainActivity activity;

    public void createListener(){
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings in the gaps between bands, such as 31 to 59, and the unknown value -1
                // leave currentRegion as it was, which keeps the rotation from flipping back and
                // forth near a boundary. Example: 10 selects the first band and applies ROTATE_90,
                // 45 changes nothing, 70 applies ROTATE_180.
                if((orientation >= 0 && orientation <= 30) || (orientation <= 359 && orientation >= 329)) {
                    currentRegion = OrientationRegion._329_to_30;
                } else if(orientation >= 60 && orientation <= 120) {
                    currentRegion = OrientationRegion._60_to_120;
                } else if(orientation >= 150 && orientation <= 210) {
                    currentRegion = OrientationRegion._150_to_210;
                } else if(orientation >= 240 && orientation <= 300) {
                    currentRegion = OrientationRegion._240_to_300;
                }
                // A reading in a gap right after start leaves both regions at _NOT_IN_REGION, so
                // no rotation is applied until a band is reached.
                if(currentRegion != lastRegion) {
                    if(currentRegion == OrientationRegion._329_to_30) {
                        activity.applyRotation(ExifInterface.ORIENTATION_ROTATE_90);
                    } else if(currentRegion == OrientationRegion._60_to_120) {
                        activity.applyRotation(ExifInterface.ORIENTATION_ROTATE_180);
                    } else if(currentRegion == OrientationRegion._150_to_210) {
                        activity.applyRotation(ExifInterface.ORIENTATION_ROTATE_270);
                    } else if(currentRegion == OrientationRegion._240_to_300) {
                        activity.applyRotation(ExifInterface.ORIENTATION_NORMAL);
                    }
                }
                lastRegion = currentRegion;
            }
        };
    }

    public void setActivity(MainActivity mainActivity){
        activity = mainActivity;
        context = mainActivity;
    }

    public void stopListening(){
        orientationListener.disable();
    }

    public void startListening(){
        currentRegion = OrientationRegion._NOT_IN_REGION;
        lastRegion = OrientationRegion._NOT_IN_REGION;
        orientationListener.enable();
    }
}
