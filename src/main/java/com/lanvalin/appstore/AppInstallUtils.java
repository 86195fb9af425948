/*
 * Finds which installed package matches a store App and decides whether the store's version is
 * newer. resolveInstalledPackageInfo tries three lookups in turn: the App's declared package name,
 * the package name read from its downloaded APK, then a match on the app label, returning at the
 * first installed hit. isNewerVersion compares dotted version names segment by segment through
 * parseSegment. hasUpdate chains the two, so an App with no resolvable installed package never
 * reports an update.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

public final class AppInstallUtils {

    private AppInstallUtils() {
    }

    /**
     * Resolve installed package for an App. First by packageName, then by archive packageName,
     * then by app name matching.
     */
    @Nullable
    public static PackageInfo resolveInstalledPackageInfo(@Nullable Context context, @Nullable App app) {
        if (context == null || app == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        String packageName = app.getPackageName();
        // A blank package name skips straight to the APK lookup; trimming lets names with stray
        // spaces still match.
        if (packageName != null && !packageName.trim().isEmpty()) {
            PackageInfo info = getPackageInfoOrNull(pm, packageName.trim());
            if (info != null) {
                return info;
            }
        }

        // Any failure while locating or parsing the downloaded APK is swallowed, and lookup falls
        // through to label matching.
        try {
            String fileName = DownloadHelper.buildFileName(app);
            File apkFile = DownloadService.getDownloadedApkFile(context, fileName);
            if (apkFile != null) {
                // The archive's package name is only trusted once getPackageInfoOrNull confirms
                // that package is actually installed.
                PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                if (archiveInfo != null && archiveInfo.packageName != null
                        && !archiveInfo.packageName.isEmpty()) {
                    PackageInfo info = getPackageInfoOrNull(pm, archiveInfo.packageName);
                    if (info != null) {
                        return info;
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return findByLabel(pm, app.getName());
    }

    private static PackageInfo getPackageInfoOrNull(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns at once on an exact label match. Otherwise it keeps the first package whose label
     * contains the name or is contained in it, e.g. name "Maps" and label "Google Maps".
     * Unreadable labels and packages getPackageInfo cannot find are skipped.
     */
    @Nullable
    private static PackageInfo findByLabel(PackageManager pm, @Nullable String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String target = name.trim();
        PackageInfo fallback = null;
        try {
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo applicationInfo : apps) {
                String label;
                try {
                    CharSequence seq = pm.getApplicationLabel(applicationInfo);
                    if (seq == null) {
                        continue;
                    }
                    label = seq.toString().trim();
                } catch (Exception ignore) {
                    continue;
                }
                PackageInfo info = getPackageInfoOrNull(pm, applicationInfo.packageName);
                if (info == null) {
                    continue;
                }
                if (label.equals(target)) {
                    return info;
                }
                // A blank label is contained in every name, so it never serves as the fallback.
                if (fallback == null && !label.isEmpty() && (label.contains(target) || target.contains(label))) {
                    fallback = info;
                }
            }
        } catch (Exception e) {
        }
        // If the scan throws partway, a fallback found before the failure is still returned; null
        // means nothing matched.
        return fallback;
    }

    /**
     * Returns true when remote version is strictly newer than local version.
     */
    public static boolean isNewerVersion(@Nullable String remoteVersionName, @Nullable String localVersionName) {
        if (remoteVersionName == null || localVersionName == null) {
            return false;
        }
        String remote = remoteVersionName.trim();
        String local = localVersionName.trim();
        if (remote.isEmpty() || local.isEmpty() || remote.equals(local)) {
            return false;
        }
        // Example: remote "1.10.0" against local "1.9.3" gives 10 > 9 in the second segment, so
        // true; comparing numbers matters because "10" sorts before "9" as text.
        String[] remoteArr = remote.split("\\.");
        String[] localArr = local.split("\\.");
        int commonLen = Math.min(remoteArr.length, localArr.length);
        for (int i = 0; i < commonLen; i++) {
            int remoteNum = parseSegment(remoteArr[i]);
            int localNum = parseSegment(localArr[i]);
            if (remoteNum > localNum) {
                return true;
            }
            if (remoteNum < localNum) {
                return false;
            }
        }
        // Extra trailing segments of the remote version count only when non-zero.
        for (int i = commonLen; i < Math.max(remoteArr.length, localArr.length); i++) {
            int remoteNum = parseSegment(i < remoteArr.length ? remoteArr[i] : "0");
            // So "1.2.1" vs "1.2" is true, "1.2.0" vs "1.2" is false, and "1.2" vs "1.2.5" is
            // false because extra local segments are never examined.
            if (i < remoteArr.length && remoteNum > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the digits, so "3beta" reads as 3 and "rc" as 0; a digit run too large for an int
     * also reads as 0.
     */
    private static int parseSegment(String segment) {
        String numeric = segment.replaceAll("[^0-9]", "");
        if (numeric.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(numeric);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True if backend has an update (remote version > local installed); false if not installed or not newer.
     */
    public static boolean hasUpdate(@Nullable Context context, @Nullable App app) {
        PackageInfo info = resolveInstalledPackageInfo(context, app);
        // info is non-null only when app is non-null, so app.getVersion() below cannot see a null
        // app.
        if (info == null || info.versionName == null) {
            return false;
        }
        return isNewerVersion(app.getVersion(), info.versionName);
    }
}
