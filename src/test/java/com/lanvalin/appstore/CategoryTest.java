/*
 * Robolectric tests of the category tab in MainActivity against the test backend. openCategoryTab
 * builds the activity, taps the tab and waits until the category list and the app grid both have
 * items, then lays the views out so rows can be read with getChildAt. The tests cover filtering
 * and paging, a page reply that cannot be parsed, an empty category, and a blocked device. They
 * also cover the list button moving through its download, install and update states as
 * package-added broadcasts arrive.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

public class CategoryTest extends AppTestBase {

    private MainActivity activity;
    private RecyclerView grid;
    private RecyclerView categories;

    private void openCategoryTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tabCategory).performClick();
        grid = activity.findViewById(R.id.recyclerView);
        categories = activity.findViewById(R.id.categoryRecyclerView);
        Host.await(() -> grid.isShown() && categories.getAdapter().getItemCount() > 0
                && grid.getAdapter().getItemCount() > 0);
        // Without a layout pass the RecyclerViews have no child views, so categoryRow and
        // grid.getChildAt would return null.
        Host.layout(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextView categoryRow(int position) {
        return categories.getChildAt(position).findViewById(R.id.tvCategoryName);
    }

    @Test
    public void categoriesFilterTheGridWhichPagesThroughTheApps() {
        openCategoryTab();
        // There are five rows, with the all entry first and shown in white as the selected row;
        // the first of two pages holds eight apps.
        assertEquals(5, categories.getAdapter().getItemCount());
        assertEquals("全部", categoryRow(0).getText().toString());
        assertEquals(0xFFFFFFFF, categoryRow(0).getCurrentTextColor());
        assertEquals(8, grid.getAdapter().getItemCount());
        assertEquals("第 1/2 页", text(R.id.pageInfo));
        assertFalse(activity.findViewById(R.id.prevBtn).isEnabled());

        // Moving to the second page leaves two apps and disables next; going back restores page
        // one before the category click.
        activity.findViewById(R.id.nextBtn).performClick();
        Host.await(() -> "第 2/2 页".equals(text(R.id.pageInfo)));
        assertEquals(2, grid.getAdapter().getItemCount());
        assertFalse(activity.findViewById(R.id.nextBtn).isEnabled());
        activity.findViewById(R.id.prevBtn).performClick();
        Host.await(() -> "第 1/2 页".equals(text(R.id.pageInfo)));

        assertEquals("工具", categoryRow(2).getText().toString());
        // Selecting the third row, the tools category, narrows the grid to three apps on a single
        // page and, after relayout, moves the white highlight to that row.
        categories.getChildAt(2).performClick();
        Host.await(() -> grid.getAdapter().getItemCount() == 3 && "第 1/1 页".equals(text(R.id.pageInfo)));
        Host.layout(activity);
        assertEquals(0xFFFFFFFF, categoryRow(2).getCurrentTextColor());
        assertTrue(Host.shows(grid, "智能计算器"));
        assertFalse(Host.shows(grid, "扫码收银"));
    }

    @Test
    public void aPageThatCannotBeReadSaysSoAndKeepsTheList() throws Exception {
        openCategoryTab();
        // Only the next-page request reaches the empty reply; the toast appears, and the page
        // label and the eight items of page one stay.
        ApiService.setBaseUrl(Host.serve("app_list.php", "", new CountDownLatch(0)));
        activity.findViewById(R.id.nextBtn).performClick();
        Host.await(() -> ShadowToast.showedToast("加载失败: 响应解析失败"));
        assertEquals("第 1/2 页", text(R.id.pageInfo));
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void aCategoryWithNoAppsSaysSo() {
        openCategoryTab();
        activity.openCategory("餐饮");
        Host.await(() -> activity.findViewById(R.id.emptyView).isShown());
        assertEquals("该分类下暂无应用", text(R.id.emptyText));
    }

    @Test
    public void aBlockedDeviceSeesTheBlockNoticeAndNoCategories() {
        // The flags are set on the class's shared backend data and restored in finally, because
        // later tests in the class reuse the same backend.
        backend.data().addProperty("blocked", true);
        backend.data().addProperty("show_all", false);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.tabCategory).performClick();
            Host.await(() -> activity.findViewById(R.id.emptyView).isShown());
            assertEquals("当前设备未开放应用内容\n请联系管理员", text(R.id.emptyText));
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.categoryRecyclerView)).getAdapter().getItemCount());
        } finally {
            backend.data().addProperty("blocked", false);
            backend.data().addProperty("show_all", true);
        }
    }

    @Test
    public void theListButtonDownloadsShowsProgressInstallsAndFollowsTheDevice() {
        openCategoryTab();
        View row = grid.getChildAt(0);
        Button button = row.findViewById(R.id.btnInstall);
        assertEquals("扫码收银", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("下载", button.getText().toString());

        // The row shows 1% as soon as the download starts, before any progress from the service.
        button.performClick();
        Host.layout(activity);
        View progressRow = grid.getChildAt(0);
        assertTrue(progressRow.findViewById(R.id.downloadProgressLayout).isShown());
        assertEquals("1%", ((TextView) progressRow.findViewById(R.id.tvProgress)).getText().toString());

        Intent download = Host.runStartedDownload();
        // The download URL ends with the app id. Completion opens the installer on its own, after
        // which the button offers install.
        assertTrue(download.getStringExtra(DownloadService.EXTRA_URL).endsWith("/app-store/download.php?id=1"));
        Host.await(() -> Host.openedInstaller() != null);
        Host.layout(activity);
        assertEquals("安装", ((Button) grid.getChildAt(0).findViewById(R.id.btnInstall)).getText().toString());

        // Installing version 2.0.0 of the package makes the row offer an update, and installing
        // 2.1.0 makes it show installed; tapping installed starts no service.
        MineTest.install("com.demo.cashier", "扫码收银", "2.0.0");
        packageAdded("com.demo.cashier");
        assertEquals("更新", ((Button) grid.getChildAt(0).findViewById(R.id.btnInstall)).getText().toString());
        MineTest.install("com.demo.cashier", "扫码收银", "2.1.0");
        packageAdded("com.demo.cashier");
        Button installed = grid.getChildAt(0).findViewById(R.id.btnInstall);
        assertEquals("已安装", installed.getText().toString());
        installed.performClick();
        assertEquals(null, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The system's broadcast after an install, which the list listens for. */
    private void packageAdded(String packageName) {
        // Sends the package-added broadcast that the grid listens for, then waits and lays out
        // again so that row 0 is read fresh.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        Host.await(() -> true);
        Host.layout(activity);
        assertNotNull(grid.getChildAt(0));
    }
}
