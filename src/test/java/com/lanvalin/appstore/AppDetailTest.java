/*
 * Robolectric tests that drive the app detail screen against the test backend from AppTestBase.
 * Each test opens AppDetailActivity with an app id in the intent, waits on Host.await for the
 * asynchronous load, then taps buttons and checks the download service intent and the installer
 * intent. Storage permission is granted before each test, and one test withdraws it to check that
 * a chosen version waits for the permission result before downloading. Other tests swap the base
 * URL to cover a reply that cannot be parsed and a download that fails.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

public class AppDetailTest extends AppTestBase {

    /**
     * Runs before each test so downloads are not held back waiting for the permission; one test
     * withdraws it again.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so a
     * test can also pause, stop and restart the screen.
     */
    private static ActivityController<AppDetailActivity> screen(int appId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("appId", appId).putExtra("appName", "x");
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
    }

    /**
     * The name field is filled only once the detail reply has been applied, so waiting for
     * non-empty text means the load has finished.
     */
    private static AppDetailActivity open(int appId) {
        AppDetailActivity activity = screen(appId).get();
        Host.await(() -> ((TextView) activity.findViewById(R.id.tvName)).length() > 0);
        return activity;
    }

    private static String text(AppDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppAndDownloadsItThenOpensTheInstaller() {
        AppDetailActivity activity = open(3);
        assertEquals("智能计算器", text(activity, R.id.tvName));
        assertEquals("工具", text(activity, R.id.tvCategory));
        assertEquals("1.3.0", text(activity, R.id.tvVersion));
        assertEquals("8.3 MB", text(activity, R.id.tvSize));
        assertEquals("307次下载", text(activity, R.id.tvDownloads));
        assertEquals("智能计算器：示例应用说明。", text(activity, R.id.tvDescription));
        Button button = activity.findViewById(R.id.btnDownload);
        assertEquals("立即下载", button.getText().toString());

        // The click moves the button into the downloading state at once. Host.runStartedDownload
        // then runs the service intent, and the button turns to install when completion arrives.
        button.performClick();
        assertEquals("下载中...", button.getText().toString());
        Intent download = Host.runStartedDownload();
        assertEquals("智能计算器.apk", download.getStringExtra(DownloadService.EXTRA_FILENAME));
        Host.await(() -> "立即安装".equals(button.getText().toString()));
        assertEquals("下载完成，点击安装", ShadowToast.getTextOfLatestToast());

        // A second click on the finished download opens the installer with the APK MIME type.
        button.performClick();
        Intent installer = Host.openedInstaller();
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().toString().endsWith("%E6%99%BA%E8%83%BD%E8%AE%A1%E7%AE%97%E5%99%A8.apk"));
    }

    @Test
    public void aDetailThatCannotBeReadSaysSo() throws Exception {
        // Host.serve answers app_detail.php with an empty body, which cannot be parsed; the
        // activity toasts the parse error and leaves the name empty.
        ApiService.setBaseUrl(Host.serve("app_detail.php", "", new CountDownLatch(0)));
        AppDetailActivity activity = screen(3).get();
        Host.await(() -> "加载失败: 响应解析失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(activity, R.id.tvName));
    }

    /** Taps the download button of the second row of the version list. */
    private static void chooseOlderVersion(AppDetailActivity activity) {
        // App 5 lists two versions, and the second row is the older release. The view is measured
        // and laid out by hand so that getChildAt returns bound rows, because without a layout
        // pass the RecyclerView has no children.
        RecyclerView versions = activity.findViewById(R.id.rvVersions);
        assertEquals(2, versions.getAdapter().getItemCount());
        versions.measure(0, 0);
        versions.layout(0, 0, 1000, 1000);
        versions.getChildAt(1).findViewById(R.id.btnDownload).performClick();
    }

    @Test
    public void aChosenVersionIsTheOneDownloadedOnceStorageIsAllowed() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With storage denied, the tap only requests the permission and starts no service. The
        // grant result then replays the pending choice, which must download version 3.4.0 rather
        // than the current version.
        shadowOf(app).denyPermissions(storage);
        AppDetailActivity activity = open(5);
        chooseOlderVersion(activity);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("拼音输入法_v3.4.0.apk", download.getStringExtra(DownloadService.EXTRA_FILENAME));
        assertTrue(download.getStringExtra(DownloadService.EXTRA_URL).endsWith("version=3.4.0"));
    }

    @Test
    public void aDownloadThatFailsWhileThePageIsInTheBackgroundFreesTheButton() {
        ActivityController<AppDetailActivity> screen = screen(3);
        Host.await(() -> text(screen.get(), R.id.tvName).length() > 0);
        Button button = screen.get().findViewById(R.id.btnDownload);
        button.performClick();
        assertEquals("下载中...", button.getText().toString());

        // The screen is stopped before the download runs, and the base URL is moved to a local
        // address this test expects to fail. After restart and resume, the button must again show
        // its idle label and be enabled, so a failure that arrives in the background is still
        // picked up.
        screen.pause().stop();
        ApiService.setBaseUrl("http://127.0.0.1:9/app-store/api/");
        Host.runStartedDownload();
        Host.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> DownloadService.ACTION_DOWNLOAD_FAILED.equals(i.getAction())));
        screen.restart().resume();
        assertEquals("立即下载", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void aChosenVersionOnceDownloadedIsInstalledNotDownloadedAgain() {
        AppDetailActivity activity = open(5);
        chooseOlderVersion(activity);
        Intent download = Host.runStartedDownload();
        assertEquals("拼音输入法_v3.4.0.apk", download.getStringExtra(DownloadService.EXTRA_FILENAME));
        assertTrue(download.getStringExtra(DownloadService.EXTRA_URL).endsWith("version=3.4.0"));
        Button button = activity.findViewById(R.id.btnDownload);
        Host.await(() -> "立即安装".equals(button.getText().toString()));

        // The finished older version is installed from the file named with its version suffix, and
        // no second download service is started.
        button.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Intent installer = Host.openedInstaller();
        assertNotNull(installer);
        assertTrue(installer.getData().toString().endsWith("_v3.4.0.apk"));
    }
}
