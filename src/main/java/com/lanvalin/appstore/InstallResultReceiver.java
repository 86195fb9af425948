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
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.d(TAG, "PackageInstaller安装成功");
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
        } else {
            Log.e(TAG, "PackageInstaller安装失败: status=" + status + ", msg=" + msg);
        }
    }
}
