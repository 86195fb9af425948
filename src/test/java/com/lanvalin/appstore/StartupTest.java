/*
 * Start-up and reporting checks against the backend that AppTestBase supplies. Device reports go
 * through ApiService and are read back from backend.devices, keyed by ApiService.effectiveSn().
 * Looper-clock cases advance the main looper by exact amounts to pin the heartbeat timing. Cases
 * that change shared state restore it: backend data in a finally block, and the cached sn by
 * resetting a private static field through reflection.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StartupTest extends AppTestBase {

    /** A report through ApiService, waited for; returns what the backend recorded. */
    private JsonObject report(boolean force) {
        // Either callback sets done, so the wait also ends after a failed report. The result is
        // then whatever the backend holds under effectiveSn, or null if nothing arrived.
        AtomicBoolean done = new AtomicBoolean();
        ApiService.reportDevice(app, force, new ApiService.ApiCallback<DeviceReportResponse>() {
            @Override public void onSuccess(DeviceReportResponse result) { done.set(true); }
            @Override public void onError(String message) { done.set(true); }
        });
        Host.await(done::get);
        return backend.devices.get(ApiService.effectiveSn());
    }

    private void waitAndExpectNoReport() throws InterruptedException {
        // The pause lets any report already sent on a background thread reach the backend. Idling
        // the looper then runs callbacks it posted before the emptiness check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(backend.devices.isEmpty());
    }

    @Test
    public void appStartReadsTheSnAndReportsTheDeviceWithItsApps() {
        backend.devices.clear();
        // A process start, as the host does it; Robolectric's own start of this test may also land.
        app.onCreate();
        assertEquals(DeviceUtils.getSerialNumber(app), ApiService.getDeviceSn());
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));
        JsonObject device = backend.devices.get(ApiService.effectiveSn());
        // A start-up report is sent with force set to 1 and always carries the apps array.
        assertEquals("1", device.get("force").getAsString());
        assertTrue(device.get("apps").isJsonArray());
        assertEquals("1.0.0", device.get("app_version").getAsString());
        assertEquals(DeviceUtils.getOsVersionLabel(), device.get("os_version").getAsString());
    }

    @Test
    public void aReportCarriesTheAppsWhenForcedOrWhenTheyChanged() {
        assertTrue(report(true).has("apps"));
        // An unforced report omits apps when nothing changed since the last report. The next
        // unforced report carries them once a package is installed, then omits them again.
        assertFalse(report(false).has("apps"));
        MineTest.install("com.demo.metro", "地铁乘车码", "2.7.0");
        JsonObject changed = report(false);
        assertTrue(changed.get("apps").toString().contains("com.demo.metro"));
        assertFalse(report(false).has("apps"));
    }

    @Test
    public void heartbeatReportsEvery90SecondsWhileInFrontWithTheChannelEnabled() throws Exception {
        // The heartbeat needs the channel enabled; the forced report fills the cached flag that
        // isChannelEnabledCached reads.
        manageThisDevice(true);
        report(true);
        assertTrue(ApiService.isChannelEnabledCached(app));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The 我的 tab's device panel sends a forced report of its own when it is built.
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));
        backend.devices.clear();
        // Within five looper seconds a heartbeat arrives, and it has no force field, unlike the
        // forced reports.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));
        assertFalse(backend.devices.get(ApiService.effectiveSn()).has("force"));
        backend.devices.clear();
        // Nothing by 89 more seconds but a report at 90 shows the beat interval is exactly 90 s on
        // the looper clock.
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS);
        waitAndExpectNoReport();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));

        // Once paused, a full 90-second interval passes with no report, so heartbeats only run
        // while the activity is resumed.
        controller.pause();
        backend.devices.clear();
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        waitAndExpectNoReport();
    }

    @Test
    public void aForcedUpdateBlocksDownloadsWithProgressAndOpensTheInstaller() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> true);
        assertNull("an optional update is not shown at start", ShadowAlertDialog.getLatestAlertDialog());

        // The backend's latest entry is made mandatory for the second activity start and reset in
        // finally even if an assertion fails.
        backend.data().getAsJsonObject("latest").addProperty("force", true);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本", shadowOf(prompt).getTitle().toString());
            assertFalse(shadowOf(prompt).isCancelable());
            assertTrue(shadowOf(prompt).getMessage().toString().contains("本次为强制更新"));

            // Accepting replaces the prompt with a progress dialog, which closes when the download
            // completes. Its last message shows 100% and the new version name.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("正在更新", shadowOf(progress).getTitle().toString());
            Host.runStartedDownload();
            Host.await(() -> !progress.isShowing());
            assertEquals("正在下载新版本 1.1.0：100%", shadowOf(progress).getMessage().toString());
            assertNotNull(Host.openedInstaller());
        } finally {
            backend.data().getAsJsonObject("latest").addProperty("force", false);
        }
    }

    @Test
    public void snIsTheAndroidIdCleanedElseAPersistedGeneratedId() throws Exception {
        java.lang.reflect.Field cached = DeviceUtils.class.getDeclaredField("cachedSn");
        cached.setAccessible(true);
        // The value unknown is not accepted as an sn, so a generated APPSTORE- id with 32
        // uppercase hex digits is used instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown");
        cached.set(null, null);
        String generated = DeviceUtils.getSerialNumber(app);
        assertTrue(generated.matches("APPSTORE-[0-9A-F]{32}"));
        // With the cache cleared, the same id comes back, so the generated id is stored rather
        // than made anew on each call.
        cached.set(null, null);
        assertEquals(generated, DeviceUtils.getSerialNumber(app));

        // A usable ANDROID_ID takes precedence over the stored generated id. Its spaces and tab
        // are removed, keeping the case.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " 9f3a 77\tc2 ");
        cached.set(null, null);
        assertEquals("9f3a77c2", DeviceUtils.getSerialNumber(app));
    }
}
