/*
 * Four integer mode codes numbered 0 through 3, shared as static fields.
 */
package com.calletor.camera.jkpmirrorcamera.constants;

public class Constants
{
    public static int modeNoPromotion = 0;
    public static int modeBilling = 1;
    public static int modePlayStore = 2;
    public static int modeAutoOrientation = 3;
}
