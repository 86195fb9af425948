/*
 * Handles the status broadcast that PackageInstaller sends for an install session and turns it
 * into an install result for the rest of the app. On success it sends the result through
 * SilentInstaller, then reports the device via ApiService, using goAsync to keep the broadcast
 * alive until the callback returns. A pending-user-action status launches the system confirmation
 * screen, and a later broadcast brings the final status. Any other status falls back to
 * SilentInstaller.installWithPm on a background thread, then sends that outcome.
 */
package com.lanvalin.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * PackageInstaller 安装结果接收器
 */
public class InstallResultReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -999 marks a missing status and falls into the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String appId = intent.getStringExtra(SilentInstaller.EXTRA_APP_ID);

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.d(TAG, "PackageInstaller安装成功");
            SilentInstaller.sendInstallResult(context, appId, true);
            // goAsync lets the network report finish after onReceive returns; finish is called
            // from onSuccess, onError, or the catch if reportDevice throws before its callback.
            final PendingResult pend = goAsync();
            try {
                ApiService.reportDevice(context.getApplicationContext(), true,
                        new ApiService.ApiCallback<DeviceReportResponse>() {
                    @Override public void onSuccess(DeviceReportResponse r) { pend.finish(); }
                    @Override public void onError(String e) { pend.finish(); }
                });
            } catch (Throwable t) {
                pend.finish();
            }
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 需要用户确认：打开系统确认界面，确认后会再收到最终结果
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // With no confirmation intent nothing is launched and no result is sent.
            if (confirm != null) {
                // NEW_TASK is required because a receiver's context is not an Activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            Log.e(TAG, "PackageInstaller安装失败: status=" + status + ", msg=" + msg);
            // 方式3: 改用PM命令，在后台线程执行
            final PendingResult pend = goAsync();
            // The APK path comes from the same status intent; getStringExtra returns null if it
            // was not put there.
            final String apkPath = intent.getStringExtra(SilentInstaller.EXTRA_APK_PATH);
            // onReceive runs on the main thread, so the pm install runs on its own thread and
            // pend.finish ends the broadcast once it completes.
            new Thread(() -> {
                boolean pmSuccess = SilentInstaller.installWithPm(apkPath);
                SilentInstaller.sendInstallResult(context, appId, pmSuccess);
                if (pmSuccess) SilentInstaller.reportInstalledApps(context);
                pend.finish();
            }).start();
        }
    }
}
