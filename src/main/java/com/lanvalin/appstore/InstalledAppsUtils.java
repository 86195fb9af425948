/*
 * Builds a sorted, capped JSON list of non-system installed packages with their version names,
 * plus an MD5 signature of that list. The signature and the time of the last remember call are
 * kept in SharedPreferences. isChanged compares a new signature with the stored one and isStale
 * checks the stored time, so both reflect a report only after remember has run. Preference and
 * PackageManager failures fall back to defaults instead of throwing, which makes the checks report
 * "changed" and "stale".
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppsUtils {

    private static final String PREF_NAME = "appstore_device";
    private static final String KEY_APPS_SIG = "installed_apps_sig";
    private static final String KEY_APPS_TIME = "installed_apps_time";
    /** 兜底：每6h强制重报一次，即使列表没变 */
    private static final long FORCE_RESEND_INTERVAL_MS = 6L * 3600 * 1000;
    /** 单次最大应用数 */
    private static final int MAX_APPS = 500;

    /**
     * Immutable result; count equals the number of entries in json, at most MAX_APPS (500).
     */
    public static final class Snapshot {
        public final String json;       // JSON 数组字面量 "[{...},{...}]"
        public final String signature;  // MD5 hex，用于增量去重
        public final int count;

        Snapshot(String json, String signature, int count) {
            this.json = json;
            this.signature = signature;
            this.count = count;
        }
    }

    private InstalledAppsUtils() {}

    /**
     * A null context or a PackageManager failure gives an empty list with count 0. Apps with
     * FLAG_SYSTEM set, entries with a null package, and this app itself are skipped.
     */
    public static Snapshot snapshot(Context ctx) {
        List<String[]> apps = new ArrayList<>(); // [0]=package [1]=version
        if (ctx != null) {
            try {
                PackageManager pm = ctx.getPackageManager();
                String self = ctx.getPackageName();
                List<ApplicationInfo> installed = pm.getInstalledApplications(0);
                if (installed != null) {
                    for (ApplicationInfo ai : installed) {
                        if (ai == null) continue;
                        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;   // 排除系统应用
                        if (ai.packageName == null || ai.packageName.equals(self)) continue; // 排除自身
                        String version = "";
                        try {
                            // If the package vanishes between the two calls, NameNotFoundException
                            // leaves the version as "".
                            PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
                            if (pi != null && pi.versionName != null) version = pi.versionName;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        apps.add(new String[]{ai.packageName, version});
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // 按包名稳定排序 → 顺序无关的签名 + 可读 payload
        Collections.sort(apps, (a, b) -> a[0].compareTo(b[0]));
        // Capping after sorting keeps the alphabetically first 500, so the same installed set
        // always gives the same payload and signature.
        if (apps.size() > MAX_APPS) apps = apps.subList(0, MAX_APPS);

        // The signature covers "package:version" pairs, not the JSON, so it changes on installs,
        // removals and version updates.
        List<String> sigParts = new ArrayList<>();
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < apps.size(); i++) {
            String pkg = apps.get(i)[0];
            String ver = apps.get(i)[1];
            if (i > 0) json.append(',');
            // Each entry looks like {"package":"com.x","version":"1.2"}.
            json.append("{\"package\":\"").append(escapeJson(pkg)).append("\",")
                .append("\"version\":\"").append(escapeJson(ver)).append("\"}");
            sigParts.add(pkg + ":" + ver);
        }
        json.append(']');
        return new Snapshot(json.toString(), md5(join(sigParts)), apps.size());
    }

    /** 与上次记录的签名比较：是否发生变化 */
    public static boolean isChanged(Context ctx, String currentSig) {
        // A missing record reads as "", so the first check reports a change; a null currentSig
        // throws NullPointerException.
        return !currentSig.equals(readString(ctx, KEY_APPS_SIG));
    }

    /** 距上次记录是否超过兜底间隔（需强制重报） */
    public static boolean isStale(Context ctx) {
        // A missing time (0) counts as stale; the interval is 21,600,000 ms.
        long last = readLong(ctx, KEY_APPS_TIME);
        if (last <= 0) return true;
        return (System.currentTimeMillis() - last) > FORCE_RESEND_INTERVAL_MS;
    }

    /** 记录签名与时间，供后续增量/兜底判定 */
    public static void remember(Context ctx, String currentSig) {
        // apply writes asynchronously; with no preferences nothing is stored and later checks keep
        // reporting changed and stale.
        SharedPreferences p = prefs(ctx);
        if (p == null) return;
        try {
            p.edit()
                    .putString(KEY_APPS_SIG, currentSig)
                    .putLong(KEY_APPS_TIME, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every part, the last included, is followed by '\n': ["a:1","b:2"] gives "a:1\nb:2\n".
     */
    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) sb.append(s).append('\n');
        return sb.toString();
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns 32 lowercase hex chars; if MD5 or UTF-8 is unavailable it falls back to the decimal
     * String.hashCode, a different format from the hex form.
     */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Null for a null context or any failure; callers then use their defaults.
     */
    private static SharedPreferences prefs(Context ctx) {
        if (ctx == null) return null;
        try {
            return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Defaults to "" for a missing key, null preferences or any failure.
     */
    private static String readString(Context ctx, String key) {
        SharedPreferences p = prefs(ctx);
        if (p == null) return "";
        try {
            return p.getString(key, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Defaults to 0 for a missing key, null preferences or any failure, which isStale treats as
     * stale.
     */
    private static long readLong(Context ctx, String key) {
        SharedPreferences p = prefs(ctx);
        if (p == null) return 0L;
        try {
            return p.getLong(key, 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
