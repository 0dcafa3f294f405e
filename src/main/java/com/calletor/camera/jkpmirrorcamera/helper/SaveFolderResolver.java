/*
 * Resolves the stored save-folder setting to a real directory and manages the two built-in
 * folders, the camera folder and the backup folder. The stored value is read from
 * activity.appSettings, so setActivity must be called first.
 */
package com.calletor.camera.jkpmirrorcamera.helper;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.util.FileUtil;

import java.io.File;

public class SaveFolderResolver {
    MainActivity activity;

    public String getFolderPath() {
        String actualPath;
        boolean fixDefaultNew = false;
        boolean fixDefaultOld = false;
        String rawSaveFolderPath = activity.appSettings.saveFolderPath;

        final String defaultNew = "default_new";
        final String defaultOld = "default_old";
        // Markers match case-insensitively; any other value is a user-chosen path, used only while
        // it is a writable directory, else resolved like a first run: camera folder if the backup
        // folder is empty, backup folder otherwise. The stored setting is not rewritten.
        if (rawSaveFolderPath.compareToIgnoreCase(defaultNew) == 0) {
            // 使用新default path
            fixDefaultNew = true;
        } else if (rawSaveFolderPath.compareToIgnoreCase(defaultOld) == 0) {
            // 使用旧default path
            fixDefaultOld = true;
        } else {
            boolean isWritable = FileUtil.isWritableDirectory(new File(rawSaveFolderPath));
            if (!isWritable) {
                // 之前选择的路径已失效
                if (isDefaultFolderEmpty())
                    fixDefaultNew = true;
                else
                    fixDefaultOld = true;
            }
        }

        if (fixDefaultNew) {
            actualPath = FileUtil.getCameraFolder();
        } else if (fixDefaultOld) {
            actualPath = FileUtil.getBackupFolder();
        } else {
            // 使用用户选择的路径
            actualPath = rawSaveFolderPath;
        }
        return actualPath;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isDefaultFolderEmpty() {
        File oldDefaultFolder = new File(FileUtil.getBackupFolder());
        File[] files = oldDefaultFolder.listFiles();
        // A missing folder or failed listing gives null, counted as empty.
        return files == null || files.length <= 0;
    }

    public boolean ensureFolders() {
        String path = FileUtil.getBackupFolder();
        File folder = new File(path);
        if (!folder.exists()) folder.mkdirs();

        path = FileUtil.getCameraFolder();
        folder = new File(path);
        if (!folder.exists()) folder.mkdirs();

        // Returns true whether or not mkdirs succeeded.
        return true;
    }
}
