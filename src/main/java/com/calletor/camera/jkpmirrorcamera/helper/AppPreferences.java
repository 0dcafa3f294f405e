/*
 * Holds the app's settings as public fields and moves them to and from several separate
 * SharedPreferences files, one file per group: ad-button counters, rating and share flags, save
 * folder, capture settings, usage and style, and the camera choice. setActivity must run first,
 * because every load and save opens its file through the activity as context. Each method reopens
 * its own file into the shared prefs field, so that field just points at whichever file was
 * touched last. Saves use commit, which writes synchronously before returning.
 */
package com.calletor.camera.jkpmirrorcamera.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.camera.CameraSetting;

public class AppPreferences {
    public String volumeKey;
    public boolean timerSoundEnabled;
    public boolean pausePreviewTimerEnabled;
    public boolean pausePreviewSoundEnabled;
    public boolean pausePreviewButtonEnabled;
    public boolean timerEnabled;
    public String countDownTime;
    public boolean captureSoundEnabled;
    public String capturePicture;
    public CameraSetting cameraChoice;
    public String saveFolderPath;

    /**
     * Counters and modes hold these defaults until a load method overwrites them; appUsedCount
     * starts at 1, matching the default read by loadNotCameraSettings.
     */
    public int playRatingFlag = 0;
    public int shareAppFlag = 0;
    public int appUsedCount = 1;
    public int colorStyle = 0;
    public int mirrorMode = 0;
    public int defaultQ = 1;

    public boolean recommendDialogHidden = false;
    /**
     * Set by loadCameraChoice and checked by saveCameraChoice, so a save before any load writes
     * nothing.
     */
    boolean cameraChoiceLoaded = false;

    public int adButtonClickCount = 0;
    public int adButtonClickTotalCount = 0;

    MainActivity activity;
    SharedPreferences prefs;
    Context context;

    public void loadAdInfo() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);
        // Both ad counters default to 0 when the file has never been written.
        adButtonClickCount = prefs.getInt("ad_rsm_btn_click_cnt", 0);
        adButtonClickTotalCount = prefs.getInt("ad_rsm_btn_click_tot_cnt", 0);
    }

    public void saveAdInfo() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ad_rsm_btn_click_cnt", adButtonClickCount);
        editor.putInt("ad_rsm_btn_click_tot_cnt", adButtonClickTotalCount);
        editor.commit();
    }

    public void setActivity(MainActivity mainActivity) {
        activity = mainActivity;
        context = mainActivity;
    }

    public void loadPhotoEditorTime() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", Context.MODE_PRIVATE);
        prefs.getLong("time_for_launch_ex_editor", 0);
    }

    public void loadPlayRating() {
        prefs = context.getSharedPreferences("JK.Fantasy_PlayRating", Context.MODE_PRIVATE);
        playRatingFlag = prefs.getInt("play_rating_flag", 0);
        shareAppFlag = prefs.getInt("share_app_flag", 0);
    }

    public void loadSaveFolder() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini", Context.MODE_PRIVATE);
        // The default applies only when no path was saved yet: "default_new" when the backup
        // folder holds nothing, "default_old" when it already holds files.
        // SaveFolderResolver.getFolderPath maps these markers to the camera or backup folder.
        if (activity.storagePaths.isDefaultFolderEmpty()) {
            saveFolderPath = prefs.getString("saveFolderPath", "default_new");
        } else saveFolderPath = prefs.getString("saveFolderPath", "default_old");
    }

    public void loadPhotoPreference() {
        prefs = context.getSharedPreferences("JK.Fantasy_SettingPhotoPreference", Context.MODE_PRIVATE);
        prefs.getString("pk_photo_viewer", "0");
    }

    public void loadSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_SettingPreference", Context.MODE_PRIVATE);

        // Countdown time, volume key and capture picture are stored as strings, with defaults "3",
        // "6" and "0"; the timer is off by default while every sound and pause-preview option
        // defaults to on.
        timerEnabled = prefs.getBoolean("pk_enable_timer", false);
        countDownTime = prefs.getString("pk_count_down_time", "3");
        timerSoundEnabled = prefs.getBoolean("pk_enable_timer_sound", true);
        captureSoundEnabled = prefs.getBoolean("pk_enable_capture_sound", true);
        pausePreviewSoundEnabled = prefs.getBoolean("pk_enable_pause_preview_sound", true);
        volumeKey = prefs.getString("pk_volume_key", "6");
        pausePreviewButtonEnabled = prefs.getBoolean("pk_enable_pause_preview_show_button", true);
        pausePreviewTimerEnabled = prefs.getBoolean("pk_enable_pause_preview_timer", true);
        capturePicture = prefs.getString("pk_capture_picture", "0");
    }

    public void loadNotCameraSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini", Context.MODE_PRIVATE);

        appUsedCount = prefs.getInt("app_used_count", 1);
        colorStyle = prefs.getInt("color_style", 0);
        recommendDialogHidden = prefs.getBoolean("recommend_dlg_dont_show", false);
    }

    /**
     * Reads only on the first call; later calls keep the in-memory choice. The default is "1", or
     * "0" when activity.hasBackCamera is set and activity.hasFrontCamera is not. cameraChoice must be
     * non-null.
     */
    public void loadCameraChoice() {
        if (!cameraChoiceLoaded) {
            prefs = context.getSharedPreferences("JK.Fantasy_ColorEffectCamera_V1.0.0.ini", Context.MODE_PRIVATE);
            if (activity.hasFrontCamera) {
                cameraChoice.value = prefs.getString("cameraChoice", String.valueOf(1));
            } else if (activity.hasBackCamera) {
                cameraChoice.value = prefs.getString("cameraChoice", String.valueOf(0));
            } else {
                cameraChoice.value = prefs.getString("cameraChoice", String.valueOf(1));
            }
        }
        cameraChoiceLoaded = true;
    }

    public void saveCameraChoice() {
        if (cameraChoiceLoaded) {
            prefs = context.getSharedPreferences("JK.Fantasy_ColorEffectCamera_V1.0.0.ini", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cameraChoice", cameraChoice.value);
            editor.commit();
        }
    }

    public void saveNotCameraSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Stores one more than the loaded count, so each load-then-save cycle advances it: a
        // loaded 1 is written as 2. The field itself is not changed, so saving twice without
        // reloading writes 2 both times.
        editor.putInt("app_used_count", appUsedCount + 1);
        editor.putInt("color_style", colorStyle);
        editor.putBoolean("recommend_dlg_dont_show", recommendDialogHidden);
        editor.commit();
    }

    public void saveSaveFolder() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the stored value as is, which may be one of the default markers rather than a
        // real path.
        editor.putString("saveFolderPath", saveFolderPath);
        editor.commit();
    }
}
