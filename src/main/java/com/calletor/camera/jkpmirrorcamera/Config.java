/*
 * Holds app-wide settings as mutable statics that other classes read directly. The two folder
 * paths are built from FileUtil once, when Config is first loaded, so a later change to what
 * FileUtil returns does not reach them. Every reader sees a reassignment at once.
 */
package com.calletor.camera.jkpmirrorcamera;

import com.calletor.camera.jkpmirrorcamera.activity.CameraMode;
import com.calletor.camera.jkpmirrorcamera.constants.Constants;
import com.calletor.camera.jkpmirrorcamera.util.FileUtil;

/**
 * Build settings. The fields are not final, so reassigning one affects every reader.
 */
public class Config
{
    // One of the Constants modes; Play Store mode has the purchase item and the rating and share prompts.
    public static int appMode = Constants.modePlayStore;
    // Which image files the camera folder view and the viewer list.
    public static int cameraMode = CameraMode.jpegOnly;
    // The new and the old default save folders.
    public static String cameraFolder = FileUtil.getDcimDirectory() + "/MirrorCamera";
    public static String backupFolder = FileUtil.getPicturesDirectory() + "/MirrorCamera";
}
