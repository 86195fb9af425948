package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return f;
        }
        return null;
    }

    @Test
    public void classicTabsSwitchTheThreeFragments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> true);
        assertNull(activity.findViewById(R.id.railHome));
        assertTrue(shown(activity) instanceof RecommendFragment);

        activity.findViewById(R.id.tabCategory).performClick();
        Backend.await(() -> shown(activity) instanceof CategoryFragment);
        activity.findViewById(R.id.tabMine).performClick();
        Backend.await(() -> shown(activity) instanceof MineFragment);
        activity.findViewById(R.id.tabRecommend).performClick();
        Backend.await(() -> shown(activity) instanceof RecommendFragment);
        assertEquals(android.graphics.Typeface.BOLD,
                ((TextView) activity.findViewById(R.id.tabRecommend)).getTypeface().getStyle());
    }

    @Test
    public void modernRailSwitchesTheThreeFragments() {
        ThemeManager.setStyle(RuntimeEnvironment.getApplication(), ThemeManager.STYLE_MODERN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View rail = activity.findViewById(R.id.railCategory);
        assertNotNull(rail);

        rail.performClick();
        Backend.await(() -> shown(activity) instanceof CategoryFragment);
        activity.findViewById(R.id.railMine).performClick();
        Backend.await(() -> shown(activity) instanceof MineFragment);
        activity.findViewById(R.id.railHome).performClick();
        Backend.await(() -> shown(activity) instanceof RecommendFragment);
        activity.findViewById(R.id.tabMine).performClick();
        Backend.await(() -> shown(activity) instanceof MineFragment);
    }
}
