/*
 * Covers MainActivity's navigation and screen-wide controls: bottom tabs in the classic style, the
 * side rail in the modern style, the style switch, the delayed search and the sync button.
 * Fragment changes and network answers land on the main looper, so each step waits with
 * Host.await, which runs the looper until a condition holds. The style switch recreates the
 * activity, so that test finds the new instance through the lifecycle monitor. The sync test waits
 * for start-up requests to finish before changing the device's state, so only the sync itself can
 * show the change.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collection;

public class MainScreenTest extends AppTestBase {

    @Test
    public void classicTabsSwitchTheThreeFragments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that is always true still runs the main looper once, committing pending
        // fragment work before the shown tab is read.
        Host.await(() -> true);
        // The rail exists only in the modern layout.
        assertNull(activity.findViewById(R.id.railHome));
        assertTrue(Host.shownTab(activity) instanceof RecommendFragment);

        activity.findViewById(R.id.tabCategory).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof CategoryFragment);
        activity.findViewById(R.id.tabMine).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof MineFragment);
        activity.findViewById(R.id.tabRecommend).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof RecommendFragment);
        // The selected tab's label is drawn in bold.
        assertEquals(android.graphics.Typeface.BOLD,
                ((TextView) activity.findViewById(R.id.tabRecommend)).getTypeface().getStyle());
    }

    @Test
    public void modernRailSwitchesTheThreeFragments() {
        ThemeManager.setStyle(RuntimeEnvironment.getApplication(), ThemeManager.STYLE_MODERN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In the modern style the rail is inflated, so its views can be found right after setup.
        View rail = activity.findViewById(R.id.railCategory);
        assertNotNull(rail);

        rail.performClick();
        Host.await(() -> Host.shownTab(activity) instanceof CategoryFragment);
        activity.findViewById(R.id.railMine).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof MineFragment);
        activity.findViewById(R.id.railHome).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof RecommendFragment);
        // The bottom tab views still switch fragments in the modern style.
        activity.findViewById(R.id.tabMine).performClick();
        Host.await(() -> Host.shownTab(activity) instanceof MineFragment);
    }

    @Test
    public void styleSwitchIsSavedAndRebuildsTheScreenInTheOtherStyle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toast and the saved style are checked before any looping, so both happen within the
        // click itself.
        activity.findViewById(R.id.btnThemeSwitch).performClick();
        assertEquals("已切换为现代风格", ShadowToast.getTextOfLatestToast());
        assertTrue(ThemeManager.isModern(activity));
        // Idling lets the pending recreation run; the resumed activity found afterwards is the
        // rebuilt instance.
        Host.await(() -> true);
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        MainActivity rebuilt = (MainActivity) resumed.iterator().next();
        assertTrue(rebuilt != activity);
        // The rebuilt screen has the rail, so it came up in the modern style.
        assertNotNull(rebuilt.findViewById(R.id.railHome));

        rebuilt.findViewById(R.id.btnThemeSwitch).performClick();
        assertEquals("已切换为经典风格", ShadowToast.getTextOfLatestToast());
        assertTrue(ThemeManager.isClassic(rebuilt));
    }

    @Test
    public void searchRunsAfterAPauseOrOnEnterAndTheClearButtonEmptiesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.searchEditText);
        View clear = activity.findViewById(R.id.searchClearBtn);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        TextView emptyText = activity.findViewById(R.id.emptyText);

        // Typing shows the clear button at once but only schedules the search.
        search.setText("计算");
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Worked timing: after 349 ms the search has not run and the recommend tab still shows.
        // One more millisecond reaches 350 ms and the search runs, switching to the category tab
        // with one result.
        ShadowLooper.idleMainLooper(349, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(Host.shownTab(activity) instanceof RecommendFragment);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        Host.await(() -> Host.shownTab(activity) instanceof CategoryFragment && grid.getAdapter().getItemCount() == 1);

        search.setText("不存在的应用");
        // IME_ACTION_SEARCH runs the search without waiting for the pause.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no match, the empty text quotes the query back and is shown.
        Host.await(() -> "未找到与「不存在的应用」相关的应用".equals(emptyText.getText().toString())
                && emptyText.isShown());

        // Clearing empties the field and hides the button, and the grid goes back to all eight
        // apps.
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        Host.await(() -> grid.getAdapter().getItemCount() == 8 && grid.isShown());
    }

    @Test
    public void syncReportsAndRefreshesTheHomeRowsAndTheMinePanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView channel = activity.findViewById(R.id.tvChannelValue);
        TextView manageStatus = activity.findViewById(R.id.tvManageStatus);
        // The test waits until the start-up loads show the unmanaged state and no OkHttp call is
        // still running. Otherwise a late start-up answer could show the change made next.
        Host.await(() -> "未纳管 · 管控未开启".equals(channel.getText().toString())
                && "未纳管".equals(manageStatus.getText().toString())
                && ApiService.getClient().dispatcher().runningCallsCount() == 0);
        // Only a refresh after the sync's report can show this.
        manageThisDevice(true);

        View sync = activity.findViewById(R.id.btnSyncSettings);
        // While the sync runs, the button is disabled so it cannot be started twice.
        sync.performClick();
        assertEquals("正在同步后台设置...", ShadowToast.getTextOfLatestToast());
        assertTrue(!sync.isEnabled());
        // The closing toast carries the refreshed management state, and the button is enabled
        // again.
        Host.await(() -> "同步完成：已纳管 · 管控已开启".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sync.isEnabled());
        assertEquals("已纳管 · 管控已开启", channel.getText().toString());
        assertEquals("京ICP备12345678号-1", ((TextView) activity.findViewById(R.id.tvBeianValue)).getText().toString());
        // The Mine panel's status is looked up again and waited on, since it is refreshed
        // separately from the home rows.
        Host.await(() -> "已纳管".equals(
                ((TextView) activity.findViewById(R.id.tvManageStatus)).getText().toString()));
    }
}
