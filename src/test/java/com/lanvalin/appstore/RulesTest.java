/*
 * Robolectric unit checks of four app rules: dotted version comparison, matching a store entry to
 * an installed package, building the reported sn from the device sn and an auth code, and the
 * saved UI style with its fallback. The sn case changes static ApiService values and restores them
 * in a finally block.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void newerVersionComparesDotSegmentsAsNumbers() {
        // Segments compare as numbers, so 10 beats 9. A missing segment acts like zero: 1.2.0 is
        // not newer than 1.2. A suffix as in 2.0-beta still lets 2 beat 1.
        assertTrue(AppInstallUtils.isNewerVersion("1.10", "1.9"));
        assertTrue(AppInstallUtils.isNewerVersion("1.2.1", "1.2"));
        assertTrue(AppInstallUtils.isNewerVersion("2.0-beta", "1.9"));
        assertFalse(AppInstallUtils.isNewerVersion("1.2.0", "1.2"));
        assertFalse(AppInstallUtils.isNewerVersion("1.2", "1.2.1"));
        assertFalse(AppInstallUtils.isNewerVersion("1.9", "1.10"));
        assertFalse(AppInstallUtils.isNewerVersion(" 1.3 ", "1.3"));
        assertFalse(AppInstallUtils.isNewerVersion(null, "1.0"));
    }

    @Test
    public void anAppIsNotTakenForAnInstalledAppWithABlankLabel() {
        // A blank installed label must not match a store entry by name, even though that package
        // is the only differing install.
        MineTest.install("com.demo.blank", " ", "9.9");
        App app = new App();
        app.setName("智能计算器");
        app.setPackageName("com.demo.calc");
        assertNull(AppInstallUtils.resolveInstalledPackageInfo(RuntimeEnvironment.getApplication(), app));
    }

    @Test
    public void effectiveSnIsTheSnPrefixPlusAnEightCharacterCleanedCode() {
        String sn = ApiService.getDeviceSn();
        String code = ApiService.getAuthCode();
        try {
            String longSn = "S".repeat(50) + "0123456789";
            ApiService.setDeviceSn(longSn);
            // Non-alphanumerics are dropped, letters uppercased and the result cut to eight:
            // ab12cd34xyz gives AB12CD34. The 60-character sn then keeps 56 characters, for 64 in
            // all.
            ApiService.setAuthCode(" ab-12 cd34xyz ");
            assertEquals("AB12CD34", ApiService.getAuthCode());
            assertEquals(longSn.substring(0, 56) + "AB12CD34", ApiService.effectiveSn());

            // A code shorter than eight characters is kept but not appended, so effectiveSn is the
            // plain device sn.
            ApiService.setAuthCode("ab12");
            assertEquals("AB12", ApiService.getAuthCode());
            assertEquals(longSn, ApiService.effectiveSn());
        } finally {
            ApiService.setDeviceSn(sn);
            ApiService.setAuthCode(code);
        }
    }

    @Test
    public void savedStyleTogglesAndFallsBackToClassic() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ThemeManager.isClassic(context));
        assertEquals(ThemeManager.STYLE_MODERN, ThemeManager.toggle(context));
        assertTrue(ThemeManager.isModern(context));
        assertEquals(ThemeManager.STYLE_CLASSIC, ThemeManager.toggle(context));

        // Both an unknown value set through setStyle and one written straight into the preference
        // read back as classic.
        ThemeManager.setStyle(context, 5);
        assertTrue(ThemeManager.isClassic(context));
        context.getSharedPreferences("app_ui_prefs", Context.MODE_PRIVATE).edit().putInt("ui_style", 7).commit();
        assertEquals(ThemeManager.STYLE_CLASSIC, ThemeManager.getStyle(context));
    }
}
