/*
 * Tests the four menus of MainActivity's Mine tab: device info with auth-code entry, app updates,
 * installed apps and settings. openMenu builds a fresh activity, opens the chosen menu as the home
 * quick entries do, and returns the MineFragment's view; the activity is kept so tests can lay it
 * out. The install helpers register packages with Robolectric's package manager, so update and
 * installed lists have apps to compare. Network results are awaited by running the main looper,
 * and some tests point ApiService at an unreachable port or a held local server to reach the
 * failure and late-answer paths.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

public class MineTest extends AppTestBase {

    /**
     * Set by openMenu, so later Host.layout calls lay out the same activity whose views are
     * checked.
     */
    private MainActivity activity;

    /** Opens 我的 with the given menu the way the home quick entries do. */
    private View openMenu(int index) {
        // Menu indexes as used here: 0 device info, 1 app updates, 2 installed apps, 3 settings.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openMineMenu(index);
        // Returns the first MineFragment's root view, or fails the test when none is attached.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) return f.getView();
        }
        throw new AssertionError("no 我的 tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Registers a user app, with flags 0, in the shadow package manager.
     */
    static void install(String packageName, String label, String versionName) {
        install(packageName, label, versionName, 0);
    }

    static void install(String packageName, String label, String versionName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Passing FLAG_SYSTEM makes the package a system app, which the installed list is expected
        // to leave out.
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void deviceInfoShowsTheDeviceAndItsManagementAndCopiesTheSn() {
        // The device is made managed before the menu opens, so the first status load shows it
        // managed.
        manageThisDevice(false);

        View mine = openMenu(0);
        assertEquals(DeviceUtils.getOsVersionLabel(), text(mine, R.id.tvOsVersion));
        assertEquals(ApiService.effectiveSn(), text(mine, R.id.tvDeviceSn));
        assertEquals("robolectric", text(mine, R.id.tvDeviceModel));
        assertEquals("1.0.0", text(mine, R.id.tvAppVersion));
        // The management status arrives asynchronously, and the provider name comes with it.
        Host.await(() -> "已纳管".equals(text(mine, R.id.tvManageStatus)));
        assertEquals("示例渠道", text(mine, R.id.tvProviderName));

        // After unmanaging, tapping the status row shows an interim text until the refresh lands.
        // The provider then falls back to "-".
        unmanageThisDevice();
        mine.findViewById(R.id.manageStatusLayout).performClick();
        assertEquals("刷新中...", text(mine, R.id.tvManageStatus));
        Host.await(() -> "未纳管".equals(text(mine, R.id.tvManageStatus)));
        assertEquals("-", text(mine, R.id.tvProviderName));

        // Tapping the SN row puts the SN on the clipboard as the first clip item.
        mine.findViewById(R.id.deviceSnLayout).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ApiService.effectiveSn(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void authCodeIsVerifiedWhenEightCharactersAreTyped() {
        // Kept to show that rejected or failed codes leave the shown SN unchanged.
        String deviceSn = ApiService.getDeviceSn();
        View mine = openMenu(0);
        EditText code = mine.findViewById(R.id.etAuthCode);

        // Eight characters trigger verification on their own. A code the backend rejects clears
        // the field and shows a toast saying why.
        code.setText("ZX98YU76");
        Host.await(() -> "该授权码已被其它设备使用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());
        code.setText("QQQQ1111");
        Host.await(() -> "授权码无效或已作废，请核对后重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());
        assertEquals(deviceSn, text(mine, R.id.tvDeviceSn));

        // A request to this port fails, which leaves the typed code in place and the code
        // unlocked, so it can be retried.
        ApiService.setBaseUrl("http://127.0.0.1:9/app-store/api/");
        code.setText("AB12CD34");
        Host.await(() -> "验证失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("AB12CD34", code.getText().toString());
        assertFalse(ApiService.isAuthCodeLocked());

        ApiService.setBaseUrl(backend.baseUrl());
        // Lowercase with a hyphen still counts as the eight characters AB12CD34. Once accepted,
        // the field is locked and disabled, the code is appended to the shown SN, and the backend
        // records it against the device SN.
        code.setText("ab12-cd34");
        Host.await(ApiService::isAuthCodeLocked);
        assertFalse(code.isEnabled());
        assertEquals(deviceSn + "AB12CD34", text(mine, R.id.tvDeviceSn));
        assertEquals(deviceSn, backend.data().getAsJsonObject("auth_codes").get("AB12CD34").getAsString());
    }

    @Test
    public void appUpdatesListsNewerServerVersionsAndDownloadsOne() {
        install("com.demo.calc", "智能计算器", "1.0.0");
        install("com.demo.files", "文件管家", "2.4.0");
        View mine = openMenu(1);
        // Only the calculator counts: the server has 1.3.0 against the installed 1.0.0, while
        // 2.4.0 of the file manager is not behind.
        Host.await(() -> "有 1 个应用可更新".equals(text(mine, R.id.updateHint)));
        // The update rows are bound only after a layout pass.
        Host.layout(activity);
        View row = ((RecyclerView) mine.findViewById(R.id.updateAppsRecyclerView)).getChildAt(0);
        assertEquals("智能计算器", text(row, R.id.tvUpdateAppName));
        assertEquals("当前版本: 1.0.0", text(row, R.id.tvCurrentVersion));
        assertEquals("新版本: 1.3.0", text(row, R.id.tvNewVersion));

        // The update button starts DownloadService with a file name built as label_version.apk and
        // a download URL carrying the server's app id.
        row.findViewById(R.id.btnUpdate).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("智能计算器_1.3.0.apk", download.getStringExtra(DownloadService.EXTRA_FILENAME));
        assertTrue(download.getStringExtra(DownloadService.EXTRA_URL).endsWith("/app-store/download.php?id=3"));
        assertEquals("开始下载更新...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appUpdatesSaysSoWhenTheListCannotBeFetched() throws Exception {
        ApiService.setBaseUrl("http://127.0.0.1:9/app-store/api/");
        View mine = openMenu(1);
        // The failure arrives on OkHttp's thread; the hint changes only once the UI thread runs.
        Thread.sleep(500);
        assertEquals("正在检查更新...", text(mine, R.id.updateHint));
        Host.await(() -> "获取应用列表失败".equals(text(mine, R.id.updateHint)));
    }

    @Test
    public void leavingBeforeTheUpdateListArrivesIsHarmless() throws Exception {
        // The held server answers app_list.php only after release, so the answer can be made to
        // arrive after the screen is gone.
        CountDownLatch release = new CountDownLatch(1);
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread is recorded instead of being lost, and the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // Start-up requests must finish before the base URL changes, so only the update
            // request reaches the held server.
            Host.await(() -> ApiService.getClient().dispatcher().runningCallsCount() == 0);
            ApiService.setBaseUrl(Host.serve("app_list.php", "{\"code\":200,\"data\":[]}", release));
            screen.get().openMineMenu(1);
            // The activity is destroyed while the update request is still waiting.
            screen.pause().stop().destroy();
            release.countDown();
            Host.await(() -> ApiService.getClient().dispatcher().runningCallsCount() == 0);
            // The extra pause gives callbacks queued after the call ends time to run before crash
            // is checked.
            Thread.sleep(300);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void installedListCountsUserAppsAndOpensUninstall() {
        install("com.demo.bus", "公交出行", "1.0.0");
        install("com.demo.launcher", "系统桌面", "9.0", ApplicationInfo.FLAG_SYSTEM);
        View mine = openMenu(2);
        RecyclerView list = mine.findViewById(R.id.installedAppsRecyclerView);
        // The list is expected to hold one entry fewer than the package manager's full list, and
        // the FLAG_SYSTEM package must not appear in any bound row.
        int userApps = app.getPackageManager().getInstalledApplications(0).size() - 1;
        assertEquals(userApps, list.getAdapter().getItemCount());
        assertEquals(String.valueOf(userApps), text(mine, R.id.installCount));
        // The rows are laid out only after the tab is shown, so the loop below sees bound
        // children.
        Host.await(() -> mine.isShown());
        Host.layout(activity);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the package name they show, since row order is not fixed here.
            if (Host.shows(list.getChildAt(i), "com.demo.bus")) row = list.getChildAt(i);
            assertFalse(Host.shows(list.getChildAt(i), "com.demo.launcher"));
        }
        assertNotNull(row);
        assertEquals("公交出行", text(row, R.id.tvInstalledAppName));

        // Uninstall starts the system uninstall action with a package: URI for that app.
        row.findViewById(R.id.btnUninstall).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.demo.bus", uninstall.getDataString());
    }

    @Test
    public void settingsShowVersionAndIcpAndClearTheCache() throws Exception {
        // A 4096-byte file makes the cache size non-zero before the clear.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "page.bin"))) {
            out.write(new byte[4096]);
        }
        View mine = openMenu(3);
        assertEquals("1.0.0", text(mine, R.id.tvVersion));
        Host.await(() -> "京ICP备12345678号-1".equals(text(mine, R.id.tvBeianValue)));
        assertFalse("0 B".equals(text(mine, R.id.tvCacheSize)));

        mine.findViewById(R.id.clearCacheLayout).performClick();
        // The size reads 0 B right after the click, so the clear finishes within it.
        assertEquals("0 B", text(mine, R.id.tvCacheSize));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsCheckForUpdateDownloadsAndInstallsIt() {
        View mine = openMenu(3);
        // The status text changes at once, while the update answer comes later in a dialog with
        // the release notes.
        mine.findViewById(R.id.checkUpdateLayout).performClick();
        assertEquals("检查中...", text(mine, R.id.tvUpdateStatus));
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本 1.1.0", text(mine, R.id.tvUpdateStatus));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("修复已知问题"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress text appears before the download service has run, since Robolectric only
        // records the started service.
        Host.await(() -> "下载中 1%".equals(text(mine, R.id.tvUpdateStatus)));
        Intent download = Host.runStartedDownload();
        assertEquals("应用市场_1.1.0.apk", download.getStringExtra(DownloadService.EXTRA_FILENAME));
        Host.await(() -> "下载完成，正在安装…".equals(text(mine, R.id.tvUpdateStatus)));
        // After the download completes, the app opens an ACTION_VIEW installer.
        assertNotNull(Host.openedInstaller());
    }

    @Test
    public void privacyPolicyIsShownInADialog() {
        View mine = openMenu(3);
        mine.findViewById(R.id.privacyPolicyLayout).performClick();
        // The expected text is the privacy entry of the backend's data, and the dialog must show
        // it exactly.
        String privacy = backend.data().get("privacy").getAsString();
        Host.await(() -> ShadowDialog.getLatestDialog() != null && Host.shows(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), privacy));
    }
}
