/*
 * Wraps one orientation string; the value can be null and is passed on unchecked.
 */
package com.calletor.camera.jkpmirrorcamera.exif;

public class ExifOrientationTag {
    private final String value;

    public ExifOrientationTag(String value) {
        this.value = value;
    }

    /**
     * The Orientation attribute as written in the file, or null when it has none.
     */
    public String getValue() {
        return value;
    }
}
