/*
 * Stores the chosen UI style, classic or modern, as an int in private SharedPreferences and
 * derives the theme and colors from it. Every read and write clamps the value into
 * 0..STYLE_COUNT-1, so a stale or corrupt stored number falls back to classic. Activities call
 * applyTheme before inflating views, and the color helpers read the same preference on each call.
 */
package com.lanvalin.appstore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 界面风格管理器：经典风格与现代风格。
 * 使用 SharedPreferences 持久化选择，Activity 中通过 applyTheme() 在 setContentView 之前调用切换。
 */
public final class ThemeManager {

    private ThemeManager() {}

    private static final String KEY_STYLE = "ui_style";
    private static final String PREF_NAME = "app_ui_prefs";

    public static final int STYLE_CLASSIC = 0;
    public static final int STYLE_MODERN = 1;
    public static final int STYLE_COUNT = 2;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getStyle(Context c) {
        int s = prefs(c).getInt(KEY_STYLE, STYLE_CLASSIC);
        if (s < 0 || s >= STYLE_COUNT) s = STYLE_CLASSIC;
        return s;
    }

    public static void setStyle(Context c, int style) {
        if (style < 0 || style >= STYLE_COUNT) style = STYLE_CLASSIC;
        prefs(c).edit().putInt(KEY_STYLE, style).apply();
    }

    public static int toggle(Context c) {
        // With two styles, classic 0 becomes (0+1)%2 = 1, modern, and modern 1 becomes (1+1)%2 =
        // 0, so repeated calls alternate.
        int next = (getStyle(c) + 1) % STYLE_COUNT;
        setStyle(c, next);
        return next;
    }

    public static boolean isModern(Context c) {
        return getStyle(c) == STYLE_MODERN;
    }

    public static boolean isClassic(Context c) {
        return getStyle(c) == STYLE_CLASSIC;
    }

    public static String getStyleName(int style) {
        switch (style) {
            case STYLE_MODERN: return "现代风格";
            case STYLE_CLASSIC:
            default: return "经典风格";
        }
    }

    /**
     * Names the style that toggle would switch to, without changing the stored value.
     */
    public static String nextStyleLabel(Context c) {
        return getStyleName((getStyle(c) + 1) % STYLE_COUNT);
    }

    /** 在 setContentView 之前调用，用于按当前配置选择主题 */
    public static void applyTheme(Activity a) {
        try {
            int style = getStyle(a);
            // The theme is found by name at run time; getIdentifier returns 0 when no such style
            // exists, and then the activity keeps its manifest theme.
            int id = themeResId(a, style);
            if (id != 0) a.setTheme(id);
        } catch (Throwable ignore) {}
    }

    private static int themeResId(Context c, int style) {
        String name = (style == STYLE_MODERN) ? "Theme.AppStore.Modern" : "Theme.AppStore.Classic";
        return c.getResources().getIdentifier(name, "style", c.getPackageName());
    }

    /** 当前风格下的主色调（用于代码中动态染色） */
    public static int primaryColor(Context c) {
        // Colors are ARGB ints with full alpha, ready for setBackgroundColor or tinting.
        return isModern(c) ? 0xFFE53935 : 0xFF3F51B5;
    }

    /** 当前风格的页面背景色 */
    public static int pageBackground(Context c) {
        return isModern(c) ? 0xFFF5F6F8 : 0xFFFFFFFF;
    }

}
