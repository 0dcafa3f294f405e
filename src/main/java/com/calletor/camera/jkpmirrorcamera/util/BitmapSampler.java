/*
 * Chooses a bitmap decode sample size from the source image's total pixel count, read from the
 * bounds already stored in the options.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.graphics.BitmapFactory;

public class BitmapSampler {

    /**
     * Only outWidth times outHeight decides the result, and it is always a power of two from 4 to
     * 64. The reqWidth and reqHeight arguments do not change it.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int totalPixels = options.outWidth * options.outHeight;
        final int TOTAL_PIXELS_2M = 2097152;
        int sampleSize;
        // The thresholds are multiples of 2097152 (2^21) pixels. For example, 4000x3000 =
        // 12,000,000 is above 8,388,608 but not above 33,554,432, so it gets 32. Any image at or
        // below 524,288 pixels gets 4.
        if (totalPixels > TOTAL_PIXELS_2M * 16) {
            sampleSize = 64;
        } else if (totalPixels > TOTAL_PIXELS_2M * 4) {
            sampleSize = 32;
        } else if (totalPixels > TOTAL_PIXELS_2M) {
            sampleSize = 16;
        } else if (totalPixels > TOTAL_PIXELS_2M / 4) {
            sampleSize = 8;
        } else {
            sampleSize = 4;
        }

        return sampleSize;
    }
}
