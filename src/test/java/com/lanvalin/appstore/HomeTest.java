/*
 * Checks MainActivity's home screen in the classic and modern styles: the notice and recommend
 * pagers with their dots, the latest rows, the device rows, and where taps on them lead. Lists are
 * filled asynchronously, so each test first uses Host.await until the adapters are attached. It
 * then calls Host.layout so the RecyclerViews bind rows that Host.shows can read. The modern test
 * sets the style before building the activity so the activity comes up in that style.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTestBase {

    @Test
    public void classicHomeShowsNoticesAppPagesDeviceRowsAndQuickEntries() {
        // setup() takes the activity through create, start and resume, so the tab fragment is
        // attached before the views are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView notices = activity.findViewById(R.id.noticeRecyclerView);
        RecyclerView recommend = activity.findViewById(R.id.recommendRecycler);
        RecyclerView latest = activity.findViewById(R.id.latestRecycler);
        // Both adapters appear only after their loads are answered, so the looper is run until
        // they exist; reading getItemCount earlier would hit a null adapter.
        Host.await(() -> notices.getAdapter() != null && latest.getAdapter() != null);
        assertEquals(2, notices.getAdapter().getItemCount());
        // One dot per notice page, so the dot count tracks the two notices above.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.noticeDots)).getChildCount());
        assertEquals(2, recommend.getAdapter().getItemCount());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.recommendDots)).getChildCount());
        assertEquals(ApiService.effectiveSn(), ((TextView) activity.findViewById(R.id.tvSnValue)).getText().toString());
        assertEquals(DeviceUtils.getOsVersionLabel(), ((TextView) activity.findViewById(R.id.tvOsValue)).getText().toString());

        // Until a layout pass runs, the RecyclerViews have no bound children and Host.shows would
        // find no text in them.
        Host.layout(activity);
        assertTrue(Host.shows(notices, "系统维护：本周六 02:00-04:00 暂停下载服务"));
        assertTrue(Host.shows(recommend, "扫码收银"));
        // Each latest row holds several app slots, and the first slot of the first row is expected
        // to be the newest app.
        View newest = latest.getChildAt(0).findViewById(R.id.appSlot1);
        assertTrue(Host.shows(newest, "地铁乘车码"));
        // scrollToPosition only records the target, so a second layout is needed before the second
        // page is bound and readable.
        recommend.scrollToPosition(1);
        Host.layout(activity);
        assertTrue(Host.shows(recommend, "拼音输入法"));

        ((ViewGroup) newest).getChildAt(0).performClick();
        // getNextStartedActivity consumes the recorded intent, so each started activity is checked
        // once.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of 0 makes a missing appId extra fail instead of passing by accident.
        assertEquals(7, detail.getIntExtra("appId", 0));

        activity.findViewById(R.id.quickUpdate).performClick();
        // Tab switches go through fragment transactions on the main looper, so the test waits for
        // MineFragment to become the visible tab.
        Host.await(() -> Host.shownTab(activity) instanceof MineFragment);
        assertTrue(activity.findViewById(R.id.updateHint) != null);
    }

    @Test
    public void modernHomeShowsCardsInSegmentsAndMoreOpensTheCategoryTab() {
        // The modern style must be stored before the activity is built; setting it afterwards
        // would leave the classic layout in place.
        ThemeManager.setStyle(RuntimeEnvironment.getApplication(), ThemeManager.STYLE_MODERN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recommend = activity.findViewById(R.id.recommendRecycler);
        Host.await(() -> recommend.getAdapter() != null);
        // In this style the recommend list holds eight cards, not two pager pages.
        assertEquals(8, recommend.getAdapter().getItemCount());
        Host.layout(activity);
        TextView stats = recommend.getChildAt(0).findViewById(R.id.tvStats);
        assertEquals("版本 2.1.0", stats.getText().toString());

        View recommendSection = activity.findViewById(R.id.recommendSection);
        View latestSection = activity.findViewById(R.id.latestSection);
        View quickDevice = activity.findViewById(R.id.quickDevice);
        // The segments show one section at a time, and quickDevice is only shown in the tools
        // segment.
        assertTrue(recommendSection.isShown() && !latestSection.isShown() && !quickDevice.isShown());
        activity.findViewById(R.id.segLatest).performClick();
        assertTrue(!recommendSection.isShown() && latestSection.isShown());
        activity.findViewById(R.id.segTools).performClick();
        assertTrue(!latestSection.isShown() && quickDevice.isShown());

        // The device quick entry leads to the Mine tab.
        quickDevice.performClick();
        Host.await(() -> Host.shownTab(activity) instanceof MineFragment);
        // The test returns to the recommend tab first, because modernMore lives on that tab's
        // screen.
        activity.findViewById(R.id.tabRecommend).performClick();
        activity.findViewById(R.id.modernMore).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof CategoryFragment);
    }
}
