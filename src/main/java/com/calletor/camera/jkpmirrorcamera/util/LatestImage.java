package com.calletor.camera.jkpmirrorcamera.util;

/**
 * Holds the result of MediaQuery.queryLatestImage. The other fields describe an image only while
 * found is true.
 */
public class LatestImage {
    public String imageId;
    public String imagePath;
    public long dateModified;
    public boolean found;
}
