/*
 * Copies files so they can be handed to other apps and keeps the history of those copies.
 * shareFile copies into an app-specific "shared" folder on external storage on Android 7 and
 * later, or next to the original on older versions, and returns a URI for the copy; each success
 * appends the original and copy paths to two parallel lists, which getLastSharedPath and
 * getLastModified read from the end. clear empties the lists without touching files, and
 * deleteSharedFiles removes files from the shared folder without touching the lists. setActivity
 * must be called before sharing or deleting.
 */
package com.calletor.camera.jkpmirrorcamera.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.calletor.camera.jkpmirrorcamera.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SharedFileManager {
    private Activity activity;
    private ArrayList<String> originalPaths = new ArrayList<>();
    private ArrayList<String> sharedPaths = new ArrayList<>();

    public static File getFirstExternalDir(Context context) {
        File[] paths = ContextCompat.getExternalFilesDirs(context, null);
        if (paths.length > 0) return paths[0];
        return null;
    }

    private File getSharedDir() {
        return new File(getFirstExternalDir(activity), "shared");
    }

    public Uri shareFile(File originalFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// android 7
            File sharedDir = getSharedDir();
            if (!sharedDir.exists()) sharedDir.mkdirs();
            String fileName = originalFile.getName();
            String path = FileUtil.uniqueFileName(sharedDir.getAbsolutePath() + "/" + fileName);
            File destFile = new File(path);
            // A failed copy returns null and records nothing.
            try {
                if (!FileUtil.copyFile(originalFile, destFile)) return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            originalPaths.add(originalFile.getAbsolutePath());
            sharedPaths.add(destFile.getAbsolutePath());
            // The content URI points at the copy, not the original, so later changes to the
            // original do not reach the receiving app.
            return FileProvider.getUriForFile(activity, "com.calletor.camera.jkpmirrorcamera.myfileprovider", destFile);
        } else {// <=android 6
            // Before Android 7 the copy goes into the original's own folder, so deleteSharedFiles
            // never removes these copies.
            String sharedPath = originalFile.getParent();
            if (sharedPath == null) return null;
            File sharedDir = new File(sharedPath);
            if (!sharedDir.exists()) sharedDir.mkdirs();
            String fileName = originalFile.getName();
            String path = FileUtil.uniqueFileName(sharedDir.getAbsolutePath() + "/" + fileName);
            File destFile = new File(path);
            try {
                if (!FileUtil.copyFile(originalFile, destFile)) return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            originalPaths.add(originalFile.getAbsolutePath());
            sharedPaths.add(destFile.getAbsolutePath());
            return Uri.fromFile(destFile);
        }
    }

    public void clear() {
        originalPaths.clear();
        sharedPaths.clear();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void deleteSharedFiles() {
        File sharedDir = new File(getFirstExternalDir(activity), "shared");
        File[] sharedFiles = sharedDir.listFiles();
        if (sharedFiles == null) return;
        if (sharedFiles.length == 0) return;
        for (int i = 0; i < sharedFiles.length; i++) {
            // Only plain files are deleted; subfolders and their contents stay, and the recorded
            // paths remain in the lists even after their files are gone.
            if (!sharedFiles[i].isDirectory()) {
                // is a file:
                sharedFiles[i].delete();
            }
        }
    }


    public String getLastSharedPath() {
        if (sharedPaths.size() > 0) {
            return sharedPaths.get(sharedPaths.size() - 1);
        } else {
            return null;
        }
    }

    public long getLastModified() {
        if (sharedPaths.size() > 0) {
            String lastSharedPath = sharedPaths.get(sharedPaths.size() - 1);
            File lastSharedFile = new File(lastSharedPath);
            // lastModified gives 0 for a missing file, so 0 means either nothing was shared or the
            // last copy was deleted.
            return lastSharedFile.lastModified();
        } else {
            return 0;
        }
    }

}
