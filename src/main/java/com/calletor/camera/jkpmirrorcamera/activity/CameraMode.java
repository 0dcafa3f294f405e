/*
 * Plain int codes rather than an enum, so Config.cameraMode holds 0, 1 or 2.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

/**
 * Values of Config.cameraMode: the image files that are listed.
 */
public class CameraMode
{
    public static final int jpegOnly = 0;
    public static final int jpegAndPng = 1;
    public static final int allImageFormats = 2;
}
