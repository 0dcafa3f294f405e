/*
 * Reads a file's EXIF once, in the constructor. A failed read leaves exif null, and every getter
 * tolerates that.
 */
package com.calletor.camera.jkpmirrorcamera.exif;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifReader {
    private ExifInterface exif;

    /**
     * A file whose EXIF cannot be read leaves getExif() null.
     */
    public ExifReader(String path) {
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            exif = null;
        }
    }

    public ExifInterface getExif() {
        return exif;
    }

    public ExifOrientationTag getOrientationTag() {
        // Never returns null itself; only the wrapped value can be null.
        return new ExifOrientationTag(exif == null ? null : exif.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    public void release() {
        // Drops the reference; later tag reads give a null value.
        exif = null;
    }
}
