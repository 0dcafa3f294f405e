/*
 * Reports whether a store app is installed by scanning the PackageManager's package list for
 * either of two store package names.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class MarketChecker {

    public static boolean hasMarketApp(Activity activity) {
        PackageManager pack_mgr = activity.getApplication().getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but whose data was
        // kept, so those count as well.
        List<PackageInfo> list = pack_mgr.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo info : list) {
            if (info.packageName.equals("com.google.market") || info.packageName.equals("com.android.vending"))
                return true;
        }

        return false;
    }
}
