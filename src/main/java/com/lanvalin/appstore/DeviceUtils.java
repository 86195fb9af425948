/*
 * Finds a device identifier by trying several sources in turn and keeps the first one that passes
 * a placeholder check. It then strips spaces and control characters and caps the length. The
 * result is cached in a static field and written to private SharedPreferences, and the same
 * preference key holds the generated UUID fallback. The other methods only read Build fields to
 * make display strings for OS version, model and brand.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.UUID;

/**
 * 设备相关工具类
 * 提供 SN（设备序列号）获取能力，以及系统版本、型号、品牌等设备信息。
 *
 * 获取策略（优先级从高到低）：
 * 1. 系统属性 ro.serialno
 * 2. ro.boot.serialno / ro.boot.sn / persist.sys.serialno
 * 3. Build.SERIAL（Android 8.0 之前直接读取，8.0+ 需 READ_PHONE_STATE 权限）
 * 4. Settings.Secure.ANDROID_ID
 * 5. 本地持久化的 UUID（以上全部取不到时）
 */
public class DeviceUtils {

    private static final String PREF_NAME = "appstore_device";
    private static final String PREF_KEY_SN = "device_sn";

    /**
     * Process-wide cache. It is written only inside the synchronized getSerialNumber, so
     * concurrent first calls cannot run the lookup twice.
     */
    private static String cachedSn;

    /** 获取设备 SN（优先级见类注释，结果做进程内缓存） */
    public static synchronized String getSerialNumber(Context context) {
        // Once set, later calls return the cached value without touching context, so even a null
        // context works after the first call.
        if (!TextUtils.isEmpty(cachedSn)) return cachedSn;

        // 1 / 2. 系统属性
        String sn = getSystemProperty("ro.serialno");
        // Each later source is tried only while the value so far is still empty or a placeholder,
        // as judged by isInvalid.
        if (isInvalid(sn)) sn = getSystemProperty("ro.boot.serialno");
        if (isInvalid(sn)) sn = getSystemProperty("ro.boot.sn");
        if (isInvalid(sn)) sn = getSystemProperty("persist.sys.serialno");

        // 3. Build.SERIAL
        if (isInvalid(sn)) sn = readBuildSerial(context);

        // 4. ANDROID_ID
        if (isInvalid(sn) && context != null) {
            try {
                String androidId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!isInvalid(androidId)) sn = androidId;
            } catch (Throwable ignored) {}
        }

        // 5. 持久化 UUID 兜底
        if (isInvalid(sn)) sn = getOrCreateFallbackId(context);

        // Sanitizing runs on whichever source won. A value made only of spaces and control
        // characters becomes empty here.
        sn = sanitize(sn);
        if (TextUtils.isEmpty(sn)) {
            // 清洗后为空时改用兜底ID
            sn = getOrCreateFallbackId(context);
        }
        cachedSn = sn;
        // Saves the final value under the same key that getOrCreateFallbackId reads. In a later
        // process where every hardware source fails, step 5 therefore returns this earlier
        // identifier instead of making a new UUID.
        persist(context, cachedSn);
        return cachedSn;
    }

    /** 设备系统版本标签，例如 "Android 14（API 34）" */
    public static String getOsVersionLabel() {
        // With an empty or null RELEASE and SDK 34, the label is "Android（API 34）".
        String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.trim();
        int sdk = Build.VERSION.SDK_INT;
        String prefix = release.isEmpty() ? "Android" : "Android " + release;
        return prefix + "（API " + sdk + "）";
    }

    /** 设备型号（Build.MODEL） */
    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL.trim();
    }

    /** 设备品牌（Build.MANUFACTURER） */
    public static String getBrand() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    }

    // ---- 内部方法 ----

    /** 通过反射读取 android.os.SystemProperties，失败返回空串 */
    private static String getSystemProperty(String key) {
        // SystemProperties is a hidden class, so it is reached by reflection. Any failure, such as
        // a missing class, missing method or security error, yields "" and the next source is
        // tried.
        try {
            @SuppressWarnings("rawtypes")
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Object result = systemProperties.getMethod("get", String.class).invoke(null, key);
            return result == null ? "" : result.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    private static String readBuildSerial(Context context) {
        try {
            // From API 26 (O) on, the serial is read only when READ_PHONE_STATE is granted;
            // otherwise "" is returned. Older devices read the static Build.SERIAL field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (context != null && ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    return Build.getSerial();
                }
                return "";
            }
            return Build.SERIAL;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Treats empty or whitespace-only text, "0", and any casing of "unknown" or "null" as not a
     * real identifier.
     */
    private static boolean isInvalid(String value) {
        if (TextUtils.isEmpty(value)) return true;
        String v = value.trim();
        return v.length() == 0
                || "unknown".equalsIgnoreCase(v)
                || "0".equals(v)
                || "null".equalsIgnoreCase(v);
    }

    /** 去掉空格与控制字符，最长保留 128 字符。 */
    private static String sanitize(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Keeps only characters above space, minus DEL, so inner spaces go as well: "AB 12\n"
            // becomes "AB12".
            if (c > 0x20 && c != 0x7F) sb.append(c);
        }
        String out = sb.toString().trim();
        // Caps the result at 128 characters by cutting off the tail.
        if (out.length() > 128) out = out.substring(0, 128);
        return out;
    }

    private static String getOrCreateFallbackId(Context context) {
        String persisted = readPersisted(context);
        if (!TextUtils.isEmpty(persisted)) return persisted;
        // "APPSTORE-" plus 32 uppercase hex digits from a random UUID with its dashes removed
        // gives 41 characters, well within the sanitize limit.
        String generated = "APPSTORE-" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        // Saved right away so the next process reuses the same ID instead of generating another.
        persist(context, generated);
        return generated;
    }

    private static SharedPreferences prefs(Context context) {
        // A null context gives no preferences. readPersisted then returns "" and persist does
        // nothing, so each process would get a fresh UUID.
        if (context == null) return null;
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String readPersisted(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp == null) return "";
        try {
            return sp.getString(PREF_KEY_SN, "");
        } catch (Throwable e) {
            return "";
        }
    }

    private static void persist(Context context, String sn) {
        if (TextUtils.isEmpty(sn)) return;
        SharedPreferences sp = prefs(context);
        if (sp == null) return;
        try {
            // apply() writes asynchronously, so a read right after may not see the value on disk
            // yet. The in-memory cache covers the current process.
            sp.edit().putString(PREF_KEY_SN, sn).apply();
        } catch (Throwable ignored) {}
    }
}
