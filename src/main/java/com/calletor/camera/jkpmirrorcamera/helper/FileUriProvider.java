/*
 * Turns a File into a Uri for other apps: a FileProvider content URI on Android 7+, a file URI on
 * older versions.
 */
package com.calletor.camera.jkpmirrorcamera.helper;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriProvider {
    Activity activity;

    public Uri getUri(File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// android 7
            // Needs setActivity first; FileProvider throws if the file is outside the paths
            // configured for this authority.
            fileUri = FileProvider.getUriForFile(activity, "com.calletor.camera.jkpmirrorcamera.myfileprovider", file);
        } else {// <=android 6
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    public void release() {

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
