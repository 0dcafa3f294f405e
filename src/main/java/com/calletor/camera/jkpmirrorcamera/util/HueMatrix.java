/*
 * Appends a luminance-preserving hue rotation to an Android ColorMatrix, so colors turn around the
 * gray axis while neutral grays stay fixed.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.graphics.ColorMatrix;

/**
 * 指定した角度の色相回転をColorMatrixに連結する。
 */
public class HueMatrix {

    /**
     * Limits value to the range [-maxValue, maxValue]. For example, clamp(200, 180) = 180 and
     * clamp(-200, 180) = -180.
     */
    private static float clamp(float value, float maxValue) {
        return Math.min(maxValue, Math.max(-1f * maxValue, value));
    }

    public static void rotateHue(ColorMatrix cm, float value) {
        // Clamp value between ±180°
        float finalDegrees = (value > 180) ? value - 360 : value;
        // Values above 180 are first shifted down one full turn, so 270 becomes -90. Only inputs
        // above 540 or below -180 are actually cut by the clamp.
        float clampedValue = clamp(finalDegrees, 180f);

        // then convert from degrees to radians
        float radianAngle = (clampedValue / 180f) * (float) Math.PI;

        if (radianAngle != 0) {  // Only if there is an actual visible change
            float cosVal = (float) Math.cos(radianAngle);
            float sinVal = (float) Math.sin(radianAngle);

            // These weights add up to exactly 1, which makes every row of the matrix sum to 1 at
            // any angle. Grays (equal R, G and B) therefore pass through unchanged.
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            float[] mat = new float[]{
                (lumR) + (cosVal * (1f - lumR)) + (sinVal * (-lumR)), (lumG) + (cosVal * (-lumG)) + (sinVal * (-lumG)), (lumB) + (cosVal * (-lumB)) + (sinVal * (1f - lumB)), 0f, 0f,
                (lumR) + (cosVal * (-lumR)) + (sinVal * 0.143f), (lumG) + (cosVal * (1f - lumG)) + (sinVal * 0.140f), (lumB) + (cosVal * (-lumB)) + (sinVal * (-0.283f)), 0f, 0f,
                (lumR) + (cosVal * (-lumR)) + (sinVal * (-(1f - lumR))), (lumG) + (cosVal * (-lumG)) + (sinVal * lumG), (lumB) + (cosVal * (1f - lumB)) + (sinVal * lumB), 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
                0f, 0f, 0f, 0f, 1f
            };

            // postConcat applies this rotation after whatever cm already does. The offsets stay 0
            // and alpha passes through untouched.
            cm.postConcat(new ColorMatrix(mat));
        }
    }
}
