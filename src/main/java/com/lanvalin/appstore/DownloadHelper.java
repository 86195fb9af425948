/*
 * Builds file names, task IDs and download URLs for app packages. It hands each download to
 * DownloadService through an intent and later opens the finished APK in the system installer.
 * startDownload and startSelfUpdateDownload both go through startDownloadByUrl, which deletes any
 * old file of the same name before starting the service. Installing looks the file up by the same
 * name, so the name built at download time must match the one built at install time.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 下载、安装辅助类
 * 构造下载文件名 -> 调起 DownloadService -> 读取 APK -> 调起安装 Intent。
 */
public class DownloadHelper {

    private DownloadHelper() {}

    // ========== 文件名 / 任务标识 ==========

    /** 根据 App 生成下载文件名：${App名}_${版本}.apk */
    public static String buildFileName(App app) {
        // A null app gives "app_.apk"; an app named "Foo" at version "1.2" gives "Foo_1.2.apk".
        return buildFileName(app, app == null ? "" : app.getVersion());
    }

    /** 根据 App + 版本号生成下载文件名 */
    public static String buildFileName(App app, String version) {
        String name = (app != null && app.getName() != null && !app.getName().isEmpty())
                ? app.getName() : "app";
        String v = version == null ? "" : version;
        return name + "_" + v + ".apk";
    }

    /** 生成下载任务 ID（用于进度回调匹配） */
    public static String buildTaskId(App app) {
        // Same "{id}_{version}" format as the task ID built in startDownload, so both can match
        // the same progress callbacks. The app must not be null here.
        return app.getId() + "_" + (app.getVersion() == null ? "" : app.getVersion());
    }

    // ========== 下载 URL ==========

    /** 构造 App 安装包下载地址：从 ApiService.getBaseUrl() 截取根地址 + /download.php?id={appId} */
    public static String buildDownloadUrl(App app) {
        String baseUrl = ApiService.getBaseUrl();
        // Everything from "/api/" on is dropped, so a base of "X/api/v1" and app id 7 give
        // "X/download.php?id=7". A base without "/api/" is used whole.
        int idx = baseUrl.indexOf("/api/");
        String rootUrl = idx >= 0 ? baseUrl.substring(0, idx) : baseUrl;
        return rootUrl + "/download.php?id=" + app.getId();
    }

    // ========== 下载调度 ==========

    /** 清理旧文件 + 启动 DownloadService，返回任务 ID；失败返回 null */
    public static String startDownload(Context context, App app) {
        return startDownload(context, app, app == null ? "" : app.getVersion());
    }

    /** 启动下载（指定版本号） */
    public static String startDownload(Context context, App app, String version) {
        if (context == null || app == null) return null;
        String fileName = buildFileName(app, version);
        // Built by hand from the given version rather than by buildTaskId, which would use
        // app.getVersion().
        String appId = app.getId() + "_" + (version == null ? "" : version);
        String downloadUrl = buildDownloadUrl(app);
        return startDownloadByUrl(context, downloadUrl, fileName, appId);
    }

    /**
     * 低层下载启动：URL + 文件名 + 任务 ID。被 {@link #startDownload} 和
     * {@link #startSelfUpdateDownload} 调用。
     */
    public static String startDownloadByUrl(Context context, String downloadUrl, String fileName,
                                             String appId) {
        // A missing context, URL or file name starts nothing and returns null.
        if (context == null || downloadUrl == null || downloadUrl.isEmpty()
                || fileName == null || fileName.isEmpty()) {
            return null;
        }
        // Deletes any file left from an earlier attempt under the same name before the new
        // download begins.
        cleanupDownloadedFile(context, fileName);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_url", downloadUrl);
        intent.putExtra("file_name", fileName);
        intent.putExtra("app_id", appId);
        try {
            // From API 26 (O) on, a service started while the app may be in the background has to
            // be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // The returned task ID is the appId passed in, so callers can match progress updates
            // against it.
            return appId;
        } catch (Exception e) {
            Toast.makeText(context, "无法启动下载服务", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    // ========== 自身升级辅助 ==========

    /** 应用自身升级的下载文件名：应用市场_{version}.apk */
    public static String buildSelfUpdateFileName(String version) {
        String v = version == null ? "" : version;
        return "应用市场_" + v + ".apk";
    }

    /** 应用自身升级：固定任务 ID 前缀 self_ + 版本号 */
    public static String startSelfUpdateDownload(Context context, String apkUrl, String version) {
        String v = version == null ? "" : version;
        // A null version gives "" here, so the file is "应用市场_.apk" and the task ID is "self_".
        return startDownloadByUrl(context, apkUrl, buildSelfUpdateFileName(v), "self_" + v);
    }

    private static void cleanupDownloadedFile(Context context, String fileName) {
        try {
            // App-specific external Downloads directory. It is null when external storage is
            // unavailable, and then there is nothing to clean up.
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) return;
            File oldFile = new File(downloadDir, fileName);
            if (oldFile.exists()) oldFile.delete();
        } catch (Exception ignored) {}
    }

    // ========== 安装 ==========

    /** 安装已下载的 App APK */
    public static void installDownloaded(Context context, App app) {
        if (context == null || app == null) return;
        // The file name uses app.getVersion(), so a package downloaded through startDownload with
        // a different version is not found here.
        installByFileName(context, buildFileName(app));
    }

    /**
     * 安装已下载的 APK（按文件名）。
     */
    public static void installByFileName(Context context, String fileName) {
        if (context == null || fileName == null) return;
        File apkFile = DownloadService.getDownloadedApkFile(context, fileName);
        // A null result means no downloaded file exists for that name, so the installer is not
        // opened.
        if (apkFile == null) {
            Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context,
                    "com.lanvalin.appstore.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "无法打开安装包", Toast.LENGTH_SHORT).show();
        }
    }
}
