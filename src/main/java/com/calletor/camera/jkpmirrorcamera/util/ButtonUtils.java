/*
 * Sets a button's background drawable through whichever View method the running Android version
 * provides, so callers need no version check of their own.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Button;

public class ButtonUtils {
    /**
     * setBackground needs API 16; older versions use setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    public static void setDrawable(Button button, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            button.setBackground(drawable);
        else
            button.setBackgroundDrawable(drawable);
    }
}
