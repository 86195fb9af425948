/*
 * At process start, sets up the device serial number and then reports the device, each in its own
 * try so a failure is ignored and does not stop the other.
 */
package com.lanvalin.appstore;

import android.app.Application;

public class AppStoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ApiService.initDeviceSn(getApplicationContext());
        } catch (Throwable ignore) {
        }
        try {
            // Report device once on app process start.
            ApiService.reportDevice(getApplicationContext(), true, null);
        } catch (Throwable ignore) {
        }
    }
}
