/*
 * Mutable state shared by the viewer and the grid, changed in place.
 */
package com.calletor.camera.jkpmirrorcamera.activity.model;

public class PhotoViewState {
    // Index of the shown photo in displayedPhotos, -1 when there is none.
    public int index = 0;
    /**
     * Set true by a long press in PhotoGridFragment.
     */
    public boolean selectionMode = false;
}
