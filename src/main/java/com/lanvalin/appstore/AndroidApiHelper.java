/*
 * Static one-line wrappers that forward straight to platform calls: building a notification
 * channel, starting a foreground service from an AppDetailActivity, and registering a receiver
 * with flags on a MainActivity. None of them checks SDK_INT, and these platform calls exist only
 * on newer API levels, so callers must do that check before calling.
 */
package com.lanvalin.appstore;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Static wrappers around newer platform APIs.
 */
public final class AndroidApiHelper {

    public static NotificationChannel createNotificationChannel(String id,
                                                                CharSequence name,
                                                                int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(AppDetailActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
}
