/*
 * Provides a single bind entry point that takes a MainActivity and has no effect on it and keeps
 * no state.
 */
package com.calletor.camera.jkpmirrorcamera.binder;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;

public class ActivityBinder {
    // Intentionally does nothing.
    public void bind(MainActivity activity) {
    }
}
