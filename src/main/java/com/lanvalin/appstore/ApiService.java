/*
 * Static client for the app-store HTTP API. GET URLs carry the device identity and a timestamp and
 * go through one shared OkHttp client; JSON replies are parsed with Gson into response types and
 * reported through callbacks that run on OkHttp's background threads. The identity is the device
 * serial read by initDeviceSn, combined with an 8-character authorization code kept in shared
 * preferences when one is set. initDeviceSn also captures the application context that auth-code
 * persistence needs, so it should run first; until it does, those methods use in-memory values and
 * defaults. Device reports run on one background thread, are posted as a form, and their results
 * are cached in a separate preferences file that sets the heartbeat interval.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * API服务类
 */
public class ApiService {
    /**
     * Every path is appended to this value directly, so it must end with a slash.
     */
    private static String BASE_URL = "http://appstore.example/app-store/api/";

    /**
     * Affects only URLs built after the call, and the value is taken as given without any slash
     * normalisation.
     */
    public static void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
    }

    /**
     * One client serves every request, so connections are pooled. Connecting waits up to 10 s,
     * reading and writing up to 20 s each, and OkHttp retries failed connections.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Shared by fromJson and by the raw JsonObject parsing in verifyAuthCode.
     */
    private static Gson gson = new Gson();
    /**
     * A single worker, so device reports run one at a time in submission order and off the
     * caller's thread, including the installed-apps snapshot.
     */
    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    /**
     * Used by the list, detail, update and report calls; both methods are invoked on OkHttp's
     * background threads, so UI work must be posted to the main thread by the implementer.
     */
    public static interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * Lets other code reuse the same connection pool and timeouts.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    // === 设备SN ===
    public static final String VENDOR_CODE = "";

    /**
     * Raw device serial, volatile so a value set on one thread is seen by the report thread and
     * OkHttp callbacks. Empty means unknown: reportDevice then refuses, and buildUrl omits sn
     * unless an auth code is set.
     */
    private static volatile String deviceSn = "";

    /** 启动时调用一次，读取设备序列号 */
    public static void initDeviceSn(Context context) {
        // Stored before the serial is read, so auth-code persistence works even if the serial
        // lookup throws; the application context is kept, not the caller's.
        appContext = context.getApplicationContext();
        try {
            deviceSn = DeviceUtils.getSerialNumber(context);
        } catch (Throwable t) {
            deviceSn = "";
        }
    }

    public static String getDeviceSn() { return deviceSn; }

    public static void setDeviceSn(String sn) {
        // Null becomes empty so effectiveSn and reportDevice can call length() and isEmpty()
        // without checks.
        deviceSn = sn == null ? "" : sn;
    }

    /** 给API请求URL统一拼 sn 参数与时间戳 */
    public static String buildUrl(String pathWithQuery) {
        // Example: path "app_list.php", serial "ABC", no auth code gives BASE_URL +
        // "app_list.php?sn=ABC&_t=<millis>"; a path already holding "?" gets "&" instead.
        StringBuilder sb = new StringBuilder(BASE_URL).append(pathWithQuery);
        sb.append(pathWithQuery.contains("?") ? "&" : "?");
        if (!effectiveSn().isEmpty()) {
            sb.append("sn=").append(urlEncode(effectiveSn())).append("&");
        }
        // The URL always ends with _t, so callers can keep appending "&name=value", and each URL
        // differs from the last.
        sb.append("_t=").append(System.currentTimeMillis());
        return sb.toString();
    }

    // === 授权码（8位字母数字）===
    private static Context appContext = null;
    /**
     * Null means not loaded yet, so getAuthCode reads prefs once and then serves this value; the
     * same scheme applies to authLockedCache.
     */
    private static String authCodeCache = null;
    private static Boolean authLockedCache = null;

    /** 设置授权码（自动去掉非字母数字后转大写；>8位取前8位），持久化到 prefs。 */
    public static void setAuthCode(String code) {
        // Example: " ab-12 cd34xyz" becomes "AB12CD34XYZ" and is then cut to "AB12CD34". Null or
        // all-symbol input gives empty, which clears the stored code.
        String cleaned = code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        if (cleaned.length() > 8) {
            cleaned = cleaned.substring(0, 8);
        }
        // The cache is updated first so the code takes effect even without appContext; in that
        // case it lasts only until the process ends. apply() writes to disk asynchronously.
        authCodeCache = cleaned;
        if (appContext != null) {
            appContext.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_AUTH_CODE, cleaned)
                    .apply();
        }
    }

    public static String getAuthCode() {
        if (authCodeCache != null) return authCodeCache;
        if (appContext == null) return "";
        String code = appContext.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_AUTH_CODE, "");
        // Guards against a null from prefs so callers can always call length().
        authCodeCache = code == null ? "" : code;
        return authCodeCache;
    }

    /** 有效身份：已录8位授权码则用「SN前56位+码」，否则退回设备SN */
    public static String effectiveSn() {
        String code = getAuthCode();
        // Only exactly 8 characters counts; any other length falls back to the bare serial.
        // Example: a 60-char serial plus "AB12CD34" gives the first 56 serial chars and the code,
        // 64 in all; serial "XYZ" gives "XYZAB12CD34".
        if (code.length() == 8) {
            String prefix = deviceSn.length() > 56 ? deviceSn.substring(0, 56) : deviceSn;
            return prefix + code;
        }
        return deviceSn;
    }

    // === 授权码弹窗是否已锁（持久化到 prefs）===
    public static boolean isAuthCodeLocked() {
        // Without appContext and before any lock, this reports unlocked and caches nothing, so a
        // later call can still read prefs.
        if (authLockedCache != null) return authLockedCache;
        if (appContext == null) return false;
        boolean locked = appContext.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AUTH_LOCKED, false);
        authLockedCache = locked;
        return locked;
    }

    /** 锁死授权码弹窗 */
    public static void lockAuthCode() {
        // No method in this class sets the flag back to false; once locked, it stays locked in
        // memory and in prefs.
        authLockedCache = true;
        if (appContext != null) {
            appContext.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_AUTH_LOCKED, true)
                    .apply();
        }
    }

    public interface AuthVerifyCallback {
        // status: 后端返回的状态；网络/解析失败时为 "error"
        void onResult(String status);
    }

    /**
     * 激活码验证：传原始设备SN与码，回调后端返回的状态（失败时为 "error"）
     */
    public static void verifyAuthCode(String sn, String code, final AuthVerifyCallback callback) {
        // Built by hand instead of with buildUrl: it sends the serial and code passed by the
        // caller, not effectiveSn, and a null value becomes an empty parameter.
        StringBuilder sb = new StringBuilder(BASE_URL).append("auth_code_verify.php");
        sb.append("?sn=").append(urlEncode(sn == null ? "" : sn));
        sb.append("&auth_code=").append(urlEncode(code == null ? "" : code));
        sb.append("&_t=").append(System.currentTimeMillis());
        Request request = new Request.Builder().url(sb.toString()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure gives the same "error" status as a bad reply, so callers
                // cannot tell the two apart.
                if (callback != null) callback.onResult("error");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stays "error" unless the body is JSON whose "data" is an object holding
                // "status"; e.g. {"data":{"status":"X"}} yields "X". Any parse or type exception
                // is swallowed and keeps "error".
                String status = "error";
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        JsonObject root = gson.fromJson(body, JsonObject.class);
                        if (root != null && root.has("data") && root.get("data").isJsonObject()) {
                            JsonObject data = root.getAsJsonObject("data");
                            if (data.has("status")) status = data.get("status").getAsString();
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Reached whether parsing worked or threw, because the catch absorbs everything,
                // so the response is closed before the callback in both cases.
                response.close();

                if (callback != null) callback.onResult(status);
            }
        });
    }

    /** 解析响应 JSON；空或非 JSON 的响应体返回 null，由调用方按解析失败回调 */
    private static <T> T fromJson(String json, Class<T> type) {
        // Only JsonParseException is caught, which covers Gson's syntax errors; Gson returns null
        // for empty input, and callers treat that the same as a parse failure.
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Form encoding in UTF-8, so a space becomes "+"; if encoding fails, the raw value is
     * appended.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }
    
    /**
     * 获取应用列表（返回Call以便取消）
     */
    public static Call getAppList(int page, String category, String search, ApiCallback<AppListResponse> callback) {
        // buildUrl's result already ends with _t, so page, category and search are appended with
        // "&". Null or empty category and search are left out.
        StringBuilder url = new StringBuilder(buildUrl("app_list.php"));
        url.append("&page=").append(page);

        if (category != null && !category.isEmpty()) {
            url.append("&category=").append(urlEncode(category));
        }

        if (search != null && !search.isEmpty()) {
            url.append("&search=").append(urlEncode(search));
        }

        Request request = new Request.Builder()
                .url(url.toString())
                .build();

        // The Call is returned while still running so the caller can cancel it.
        Call call = client.newCall(request);
        
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling also delivers an IOException to onFailure; this check keeps a
                // cancelled request from reporting anything.
                if (call.isCanceled()) return;
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) return;
                
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so the success path needs no
                    // explicit close.
                    String json = response.body().string();
                    AppListResponse result = fromJson(json, AppListResponse.class);
                    // An HTTP 200 still fails unless the JSON code is 200. A parsed reply supplies
                    // its own message; an unparseable one gets a fixed text.
                    if (result != null && result.getCode() == 200) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result != null ? result.getMessage() : "响应解析失败");
                    }
                } else {
                    response.close();
                    // The HTTP status stays readable after close().
                    callback.onError("请求失败: " + response.code());
                }
            }
        });
        
        return call;
    }
    
    /**
     * 获取分类列表
     */
    public static void getCategoryList(final ApiCallback<CategoryResponse> callback) {
        // Handled like getAppList but with no cancel checks and no Call returned, so the caller
        // cannot cancel it.
        String url = buildUrl("category_list.php");
        
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    CategoryResponse result = fromJson(json, CategoryResponse.class);
                    if (result != null && result.getCode() == 200) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result != null ? result.getMessage() : "响应解析失败");
                    }
                } else {
                    response.close();
                    callback.onError("请求失败: " + response.code());
                }
            }
        });
    }
    
    /**
     * 获取公告/新闻列表
     */
    public static void getAnnouncementList(final ApiCallback<NoticeListResponse> callback) {
        String url = buildUrl("announcement_list.php");
        
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    NoticeListResponse result = fromJson(json, NoticeListResponse.class);
                    if (result != null && result.getCode() == 200) {
                        // 顺带缓存平台备案号
                        platformIcpCache = result.getBeian();
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result != null ? result.getMessage() : "响应解析失败");
                    }
                } else {
                    response.close();
                    callback.onError("请求失败: " + response.code());
                }
            }
        });
    }

    // 平台备案号（ICP），由公告/新闻列表接口顺带返回后缓存
    private static volatile String platformIcpCache = null;

    /** 获取已缓存的平台备案号（未拉取到返回空串） */
    public static String getPlatformIcp() {
        // Empty until the first successful announcement fetch in this process; the value is not
        // persisted.
        return platformIcpCache == null ? "" : platformIcpCache;
    }

    /**
     * 获取应用详情
     */
    public static void getAppDetail(int appId, final ApiCallback<AppDetailResponse> callback) {
        // Example: appId 42 gives BASE_URL + "app_detail.php?sn=...&_t=<millis>&id=42", or
        // "?_t=<millis>&id=42" when there is no identity.
        String url = buildUrl("app_detail.php") + "&id=" + appId;

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    AppDetailResponse result = fromJson(json, AppDetailResponse.class);
                    if (result != null && result.getCode() == 200) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result != null ? result.getMessage() : "响应解析失败");
                    }
                } else {
                    response.close();
                    callback.onError("请求失败: " + response.code());
                }
            }
        });
    }
    
    /**
     * 自更新：检查新版本（请求 app_version.php，传入本机 versionCode）
     */
    public static void checkSelfUpdate(Context context, final ApiCallback<SelfUpdateInfo> callback) {
        // The local versionCode is sent as version_code after the _t parameter.
        int versionCode = AppUtils.getVersionCode(context);
        String url = buildUrl("app_version.php") + "&version_code=" + versionCode;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                // getMessage() can be null for an IOException, so a fixed text is substituted.
                callback.onError(e.getMessage() != null ? e.getMessage() : "网络请求失败");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) return;
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    SelfUpdateInfo result = fromJson(json, SelfUpdateInfo.class);
                    if (result != null && result.getCode() == 200) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result != null ? result.getMessage() : "响应解析失败");
                    }
                } else {
                    response.close();
                    callback.onError("请求失败: " + response.code());
                }
            }
        });
    }

    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // A network that is still connecting also counts as available; no active network gives
        // false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    // =========================================================
    // 设备上报
    // =========================================================

    /** 上报间隔：channel 未启用 30min；已启用 90s */
    public static final long HEARTBEAT_INTERVAL_DISABLED_MS = 30L * 60L * 1000L;
    /**
     * Example: with the channel cached as enabled, isHeartbeatDue turns true 90 000 ms after the
     * last successful report; otherwise after 1 800 000 ms.
     */
    public static final long HEARTBEAT_INTERVAL_ENABLED_MS = 90L * 1000L;

    // === 客户端缓存 prefs 名与 key ===
    private static final String AUTH_PREFS_NAME = "appstore";
    /**
     * Report state lives in its own preferences file, apart from the AUTH_PREFS_NAME file that
     * holds the two auth-code keys below.
     */
    private static final String PREF_NAME = "appstore_device";
    private static final String KEY_LAST_REPORT = "last_device_report";
    private static final String KEY_CHANNEL_ENABLED = "channel_enabled";
    private static final String KEY_MANAGED = "device_managed";
    private static final String KEY_AUTH_CODE = "device_auth_code";
    private static final String KEY_AUTH_LOCKED = "device_auth_code_locked";

    /**
     * 上报本机信息：force=true 时强制带 apps；否则仅在应用列表变更或过期时带。
     * 在后台线程执行，不阻塞主线程。
     */
    public static void reportDevice(Context context, boolean force, final ApiCallback<DeviceReportResponse> callback) {
        // The check uses the raw deviceSn, so an auth code alone is not enough. A missing context
        // or serial fails at once through the callback on the caller's thread.
        Context app = (context == null) ? null : context.getApplicationContext();
        if (app == null || deviceSn.isEmpty()) {
            if (callback != null) callback.onError("本机 SN 不可用");
            return;
        }
        try {
            // Both the submit and the task swallow every Throwable, so a rejected task or a crash
            // while building the report ends without calling the callback.
            reportExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        doReportDevice(app, force, callback);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on reportExecutor. It builds the form, posts it, and on a reply with code 200 updates
     * the cached report time, channel state, managed flag and app signature before calling
     * onSuccess.
     */
    private static void doReportDevice(final Context context, boolean force, final ApiCallback<DeviceReportResponse> callback) {
        // apps 策略：force 强制带；否则仅变更或过期时才带
        InstalledAppsUtils.Snapshot snapshot = InstalledAppsUtils.snapshot(context);
        final boolean sendApps = force
                || InstalledAppsUtils.isChanged(context, snapshot.signature)
                || InstalledAppsUtils.isStale(context);

        // The device is identified by effectiveSn, so with an auth code set it differs from the
        // raw serial checked in reportDevice.
        FormBody.Builder form = new FormBody.Builder()
                .add("sn", effectiveSn())
                .add("app_version", AppUtils.getVersionName(context))
                .add("os_version", DeviceUtils.getOsVersionLabel())
                .add("model", DeviceUtils.getModel())
                .add("brand", DeviceUtils.getBrand());
        String authCode = getAuthCode();
        if (authCode.length() == 8) {
            form.add("auth_code", authCode);
        }
        if (force) {
            form.add("force", "1");
        }
        if (sendApps) {
            form.add("apps", snapshot.json);
        }

        // Posted to BASE_URL directly without buildUrl's query, since the identity travels in the
        // form body.
        Request request = new Request.Builder()
                .url(BASE_URL + "device_report.php")
                .post(form.build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                if (callback != null) callback.onError(e.getMessage() != null ? e.getMessage() : "上报失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) return;
                if (!response.isSuccessful()) {
                    response.close();
                    if (callback != null) callback.onError("请求失败: " + response.code());
                    return;
                }
                String json = response.body().string();
                DeviceReportResponse reportResponse = fromJson(json, DeviceReportResponse.class);
                if (reportResponse == null || reportResponse.getCode() != 200) {
                    if (callback != null) {
                        callback.onError(reportResponse != null ? reportResponse.getMessage() : "响应解析失败");
                    }
                    return;
                }

                // 以服务端响应里的 channel 激活状态为准，决定下次轮询间隔，并记录上报时间
                DeviceReportResponse.Data data = reportResponse.getData();
                // A missing data or channel object counts as disabled, which selects the 30-minute
                // interval.
                boolean channelEnabled = data != null && data.getChannel() != null && data.getChannel().isEnabled();
                // Only a reply with code 200 reaches here, so failures leave the previous
                // timestamp and channel state unchanged.
                rememberReport(context, channelEnabled);
                // The managed flag is rewritten only when data is present, and only an isAdded
                // value of exactly 1 counts as managed.
                if (data != null) rememberManageStatus(context, data.getIsAdded() == 1);
                // 只有本次带了 apps 才记录指纹
                if (sendApps) {
                    // A failed or rejected send leaves the old signature stored, so the next
                    // comparison in isChanged still uses it.
                    InstalledAppsUtils.remember(context, snapshot.signature);
                }

                if (callback != null) callback.onSuccess(reportResponse);
            }
        });
    }

    // =========================================================
    // 客户端缓存（节流判断 / 离线回显）
    // =========================================================

    /** 距上次成功上报是否已超过对应状态的轮询间隔 */
    public static boolean isHeartbeatDue(Context context) {
        // A missing timestamp reads as 0, so the first check is always due. If the clock moves
        // back before the stored time, the difference goes negative and the check is not due.
        long interval = isChannelEnabledCached(context)
                ? HEARTBEAT_INTERVAL_ENABLED_MS
                : HEARTBEAT_INTERVAL_DISABLED_MS;
        return System.currentTimeMillis() - readPrefLong(context, KEY_LAST_REPORT, 0L) >= interval;
    }

    /** 上次上报缓存的 channel 激活状态（无缓存返回 false） */
    public static boolean isChannelEnabledCached(Context context) {
        return readPrefBoolean(context, KEY_CHANNEL_ENABLED, false);
    }

    /** 上次上报缓存的设备是否已被接管 */
    public static boolean isManagedCached(Context context) {
        // False when nothing is cached or prefs cannot be opened.
        return readPrefBoolean(context, KEY_MANAGED, false);
    }

    /**
     * Open or write failures are ignored, leaving the previous flag in place.
     */
    private static void rememberManageStatus(Context context, boolean managed) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return;
        try {
            prefs.edit().putBoolean(KEY_MANAGED, managed).apply();
        } catch (Throwable ignored) {
        }
    }

    private static void rememberReport(Context context, boolean channelEnabled) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return;
        try {
            // Both values go in one edit, so the timestamp and the cached interval choice change
            // together.
            prefs.edit()
                    .putLong(KEY_LAST_REPORT, System.currentTimeMillis())
                    .putBoolean(KEY_CHANNEL_ENABLED, channelEnabled)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null instead of throwing, so the read helpers fall back to their defaults.
     */
    private static SharedPreferences prefs(Context context) {
        if (context == null) return null;
        try {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any read failure, such as a key stored with another type, returns the default.
     */
    private static boolean readPrefBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return defaultValue;
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Same fallback as readPrefBoolean, used for the last-report timestamp.
     */
    private static long readPrefLong(Context context, String key, long defaultValue) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return defaultValue;
        try {
            return prefs.getLong(key, defaultValue);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

}
