/*
 * Copies three shot tags from the file set by setPath() into an edited file, then saves the edited
 * file. setPath() must be called before track(). Tags the original lacks are left as they are in
 * the edited file.
 */
package com.calletor.camera.jkpmirrorcamera.exif;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Carries the original photo's description of the shot over to the file an editor returned.
 */
public class EditedImageTracker {
    private static final String[] SHOT_TAGS = {
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL
    };
    private String originalPath;

    public void setPath(String originalPath) {
        this.originalPath = originalPath;
    }

    /**
     * Returns false when either file's EXIF cannot be read or the edited file's cannot be written.
     */
    public boolean track(String editedPath) {
        try {
            ExifInterface original = new ExifInterface(originalPath);
            ExifInterface edited = new ExifInterface(editedPath);
            for (String tag : SHOT_TAGS) {
                String value = original.getAttribute(tag);
                // Skipping null values keeps any tag the edited file already has when the original
                // has none.
                if (value != null)
                    edited.setAttribute(tag, value);
            }
            // Rewrites the edited file's EXIF in place.
            edited.saveAttributes();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
