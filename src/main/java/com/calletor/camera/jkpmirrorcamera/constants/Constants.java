package com.calletor.camera.jkpmirrorcamera.constants;

/**
 * Modes 0 to 3; the fields are not final, so reassigning one affects every reader.
 */
public class Constants
{
    public static int modeNone = 0;
    public static int modeOne = 1;
    public static int modeTwo = 2;
    public static int modeThree = 3;
}
