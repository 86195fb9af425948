/*
 * Shows one app's details, downloads its APK through the background DownloadService and installs
 * the downloaded file. onCreate registers a receiver for download complete and failed broadcasts,
 * then loads the detail by id through ApiService. showAppDetail fills the views, chooses an icon
 * and builds the version list. The button click installs, warns or starts a download based on the
 * shared fields isDownloading, downloadingFileName and downloadedFileName. The receiver,
 * checkDownloadedApk and installApk change those fields, and updateButtonState reads them back
 * into the button; a download that needs storage permission is stashed and resumed in
 * onRequestPermissionsResult.
 */
package com.lanvalin.appstore;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * 应用详情页Activity
 */
public class AppDetailActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to resume a stashed download.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;

    private ImageView ivIcon;
    private TextView tvName, tvCategory, tvVersion, tvSize, tvDownloads, tvDescription;
    private Button btnDownload;
    private RecyclerView rvVersions;

    private App currentApp;
    private List<App> versions;
    private VersionAdapter versionAdapter;

    /**
     * startDownload sets these two download fields and the receiver clears them;
     * downloadedFileName is set by the receiver or checkDownloadedApk and cleared when installApk
     * rejects the file.
     */
    private boolean isDownloading = false;
    private String downloadingFileName = null;
    private String downloadedFileName = null;
    // 等待存储权限的下载（可能是版本列表里选的旧版本）
    private String pendingDownloadUrl = null;
    /**
     * Paired with pendingDownloadUrl so the permission callback downloads the same file, for
     * example an older version's name, instead of the current one.
     */
    private String pendingFileName = null;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if ("com.example.appstore.DOWNLOAD_COMPLETE".equals(action)) {
                String completedFileName = intent.getStringExtra("completed_filename");
                String completedAppId = intent.getStringExtra("completed_app_id");

                // Broadcasts for other apps are ignored, and so is any result that arrives before
                // the detail has loaded, because currentApp is still null then.
                if (currentApp != null && String.valueOf(currentApp.getId()).equals(completedAppId)) {
                    isDownloading = false;
                    downloadingFileName = null;
                    // Keeps the name the service actually wrote, which may be a versioned name
                    // such as Foo_v1.2.apk, so the install button points at that file.
                    downloadedFileName = completedFileName;
                    updateButtonState();

                    // 重新加载图标为真实图标
                    File apkFile = DownloadService.getDownloadedApkFile(AppDetailActivity.this, completedFileName);
                    if (apkFile != null) {
                        Drawable icon = extractIconFromApk(apkFile);
                        if (icon != null) {
                            ivIcon.setImageDrawable(icon);
                        }
                    }

                    Toast.makeText(AppDetailActivity.this, "下载完成，点击安装", Toast.LENGTH_SHORT).show();
                }
            } else if ("com.example.appstore.DOWNLOAD_FAILED".equals(action)) {
                // Failure broadcasts carry the app id under the same extra key as completion
                // broadcasts.
                String failedAppId = intent.getStringExtra("completed_app_id");
                String errorMsg = intent.getStringExtra("error_message");

                if (currentApp != null && String.valueOf(currentApp.getId()).equals(failedAppId)) {
                    isDownloading = false;
                    downloadingFileName = null;
                    updateButtonState();
                    Toast.makeText(AppDetailActivity.this, "下载失败: " + errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        // 获取传递的appId和appName
        Intent intent = getIntent();
        // A missing extra falls back to id 0, which is still sent to the detail request.
        int appId = intent.getIntExtra("appId", 0);
        String appName = intent.getStringExtra("appName");

        initViews();
        // 注册广播接收器（到页面销毁为止，页面在后台时也能收到下载结果）
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.appstore.DOWNLOAD_COMPLETE");
        filter.addAction("com.example.appstore.DOWNLOAD_FAILED");
        // Registered before the detail request and kept until onDestroy, so results still arrive
        // while the page is in the background; not exported, so other apps cannot send to it.
        ContextCompat.registerReceiver(this, downloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        loadAppDetail(appId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查是否有已下载的APK文件
        checkDownloadedApk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps that
            // from failing onDestroy.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            // 忽略
        }
    }

    private void initViews() {
        ivIcon = findViewById(R.id.ivIcon);
        tvName = findViewById(R.id.tvName);
        tvCategory = findViewById(R.id.tvCategory);
        tvVersion = findViewById(R.id.tvVersion);
        tvSize = findViewById(R.id.tvSize);
        tvDownloads = findViewById(R.id.tvDownloads);
        tvDescription = findViewById(R.id.tvDescription);
        btnDownload = findViewById(R.id.btnDownload);
        rvVersions = findViewById(R.id.rvVersions);

        rvVersions.setLayoutManager(new LinearLayoutManager(this));

        // 返回按钮
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 下载按钮/安装按钮
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the detail loads are ignored.
                if (currentApp == null) return;

                String currentFileName = getApkFileName(currentApp);
                // A file recorded by the receiver, possibly an older version, wins over the
                // current version's file name.
                File apkFile = DownloadService.getDownloadedApkFile(AppDetailActivity.this,
                        downloadedFileName != null ? downloadedFileName : currentFileName);

                if (apkFile != null) {
                    // 已下载，点击安装
                    installApk(apkFile);
                } else if (isDownloading && currentFileName.equals(downloadingFileName)) {
                    // 正在下载
                    Toast.makeText(AppDetailActivity.this, "正在下载中，请稍候...", Toast.LENGTH_SHORT).show();
                } else {
                    // 开始下载
                    startDownload(currentApp.getDownloadUrl(), currentFileName, String.valueOf(currentApp.getId()));
                }
            }
        });
    }

    /**
     * 检查是否有已下载的APK，显示真实图标
     */
    private void checkDownloadedApk() {
        if (currentApp == null) return;

        // Only the current version's file name is checked, so a versioned file is found only
        // through the receiver.
        String fileName = getApkFileName(currentApp);
        File apkFile = DownloadService.getDownloadedApkFile(this, fileName);
        if (apkFile != null) {
            downloadedFileName = fileName;
            updateButtonState();

            // 显示真实APK图标
            Drawable realIcon = extractIconFromApk(apkFile);
            if (realIcon != null) {
                ivIcon.setImageDrawable(realIcon);
            }
        }
    }

    /**
     * 更新按钮状态
     */
    private void updateButtonState() {
        // The installed state is checked first, so a file on disk shows install even while
        // isDownloading is true; a recorded name whose file has gone falls through to the other
        // states.
        if (downloadedFileName != null) {
            File apkFile = DownloadService.getDownloadedApkFile(this, downloadedFileName);
            if (apkFile != null && apkFile.exists()) {
                btnDownload.setText("立即安装");
                btnDownload.setEnabled(true);
                btnDownload.setBackgroundResource(R.drawable.bg_button_accent);
                return;
            }
        }

        // The downloading state leaves the background unchanged from the last state.
        if (isDownloading) {
            btnDownload.setText("下载中...");
            btnDownload.setEnabled(false);
        } else {
            btnDownload.setText("立即下载");
            btnDownload.setEnabled(true);
            btnDownload.setBackgroundResource(R.drawable.bg_button_primary);
        }
    }

    /**
     * 开始下载（使用后台服务）
     */
    private void startDownload(String url, String fileName, String appId) {
        // A null or empty URL stops here without changing any download state.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingDownloadUrl = url;
                pendingFileName = fileName;
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
                return;
            }
        }

        // The state is set before the service starts, so the button disables at once and a second
        // click cannot start a duplicate download.
        isDownloading = true;
        downloadingFileName = fileName;
        updateButtonState();
        Toast.makeText(this, "开始下载，可在通知栏查看进度", Toast.LENGTH_SHORT).show();

        // 启动后台下载服务
        Intent serviceIntent = new Intent(this, DownloadService.class);
        serviceIntent.putExtra("download_url", url);
        serviceIntent.putExtra("file_name", fileName);
        serviceIntent.putExtra("app_id", appId);

        // From API 26 a background start must go through startForegroundService, and the service
        // must then promote itself to the foreground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * 获取APK文件名
     */
    private String getApkFileName(App app) {
        // Null or empty names become "app.apk"; otherwise every character outside ASCII letters,
        // digits, dot, underscore, hyphen and the CJK range becomes an underscore, so "My App!"
        // gives "My_App_.apk", and two apps with the same name share one file.
        String safeName = app.getName();
        if (safeName == null || safeName.isEmpty()) {
            safeName = "app";
        }
        // 替换非法字符
        safeName = safeName.replaceAll("[^a-zA-Z0-9._\\-\\u4e00-\\u9fa5]", "_");
        return safeName + ".apk";
    }

    private void loadAppDetail(int appId) {
        // With no network the page stays empty and nothing retries the request.
        if (!ApiService.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiService.getAppDetail(appId, new ApiService.ApiCallback<AppDetailResponse>() {
            @Override
            public void onSuccess(AppDetailResponse result) {
                // The views are touched only inside runOnUiThread, so they are updated on the main
                // thread whatever thread the callback runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentApp = result.getData();
                        versions = result.getVersions();

                        showAppDetail();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppDetailActivity.this, "加载失败: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showAppDetail() {
        if (currentApp == null) return;

        tvName.setText(currentApp.getName());
        tvCategory.setText(currentApp.getCategory());
        tvVersion.setText(currentApp.getVersion());
        tvSize.setText(currentApp.getSize());
        tvDownloads.setText(currentApp.getDownloads() + "次下载");
        tvDescription.setText(currentApp.getDescription() != null ? currentApp.getDescription() : "暂无描述");

        // 优先显示设备上已安装应用的真实图标
        Drawable installedIcon = getInstalledAppIcon(currentApp.getPackageName());
        if (installedIcon != null) {
            ivIcon.setImageDrawable(installedIcon);
        } else if (currentApp.getIcon() != null && !currentApp.getIcon().isEmpty()) {
            // 使用网络图标
            Picasso.get().load(currentApp.getIcon())
                    .error(R.mipmap.ic_launcher)
                    .into(ivIcon);
        } else {
            ivIcon.setImageResource(R.mipmap.ic_launcher);
        }

        // 检查是否已有下载的APK，显示真实图标
        checkDownloadedApk();

        // 显示版本列表
        if (versions != null && versions.size() > 1) {
            versionAdapter = new VersionAdapter(versions, new VersionAdapter.OnVersionClickListener() {
                @Override
                public void onVersionClick(App version) {
                    String currentFileName = getApkFileName(currentApp);
                    // Builds a separate file per version, for example Foo.apk and version 1.2 give
                    // Foo_v1.2.apk; the current app's id is sent so the receiver still matches the
                    // result.
                    String versionFileName = currentFileName.replace(".apk", "_v" + version.getVersion() + ".apk");
                    startDownload(version.getDownloadUrl(), versionFileName, String.valueOf(currentApp.getId()));
                }
            });
            rvVersions.setAdapter(versionAdapter);
        }
    }

    /**
     * 从APK文件提取真实图标
     */
    private Drawable extractIconFromApk(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            // Parses the archive without installing it; loadIcon reads resources from the source
            // paths, which stay unset for an uninstalled archive until pointed at the file.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = apkFile.getAbsolutePath();
                appInfo.publicSourceDir = apkFile.getAbsolutePath();
                return appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            // 提取失败返回null
        }
        // Any parse or load failure gives null, and callers then keep the current icon.
        return null;
    }

    /**
     * 获取设备上已安装应用的图标
     */
    private Drawable getInstalledAppIcon(String packageName) {
        // A missing package name or an app that is not installed gives null, so the caller falls
        // back to the network icon.
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void installApk(File file) {
        // A file under 1024 bytes is treated as broken without being deleted.
        if (!file.exists() || file.length() < 1024) {
            Toast.makeText(this, "APK文件不存在或已损坏", Toast.LENGTH_SHORT).show();
            return;
        }

        // A file without a ZIP header is deleted and the recorded name cleared, so the button
        // returns to the download state.
        if (!isValidApk(file)) {
            Toast.makeText(this, "APK文件无效，请重新下载", Toast.LENGTH_SHORT).show();
            file.delete();
            downloadedFileName = null;
            updateButtonState();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                "com.lanvalin.appstore.fileprovider",
                file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isValidApk(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] header = new byte[4];
            // Files shorter than four bytes and any read error count as invalid.
            int read = fis.read(header);
            if (read != 4) return false;
            // APKs are ZIP archives, which start with the local file header signature 'P' 'K' 3 4.
            if (header[0] != 'P' || header[1] != 'K' || header[2] != 3 || header[3] != 4) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) { }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // grantResults is empty when the request is interrupted, and that case is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentApp != null) {
                    // 下载请求权限时所选的版本；页面重建后没有记录时下载当前版本
                    boolean pending = pendingDownloadUrl != null;
                    startDownload(pending ? pendingDownloadUrl : currentApp.getDownloadUrl(),
                            pending ? pendingFileName : getApkFileName(currentApp), String.valueOf(currentApp.getId()));
                }
            } else {
                Toast.makeText(this, "需要存储权限才能下载", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
