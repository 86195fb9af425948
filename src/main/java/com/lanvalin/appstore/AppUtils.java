/*
 * Reads this app's own version from PackageManager. Both public getters share selfInfo, which
 * looks up the running package and yields null if the lookup fails, so callers get 0 or an empty
 * string rather than an exception.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 本应用自身的版本信息
 */
public final class AppUtils {

    private AppUtils() {}

    public static int getVersionCode(Context context) {
        PackageInfo info = selfInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = selfInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo selfInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
