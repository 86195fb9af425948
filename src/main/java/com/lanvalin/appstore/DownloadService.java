/*
 * Downloads an APK over HTTP as a foreground service, writes it into the app's external Downloads
 * directory, and reports progress, completion and failure through broadcasts and one notification.
 * onStartCommand checks the intent extras, turns a relative path into a full URL from ApiService's
 * base URL, shows the foreground notification, then enqueues an OkHttp call. That call's callback
 * streams the body to disk, throttles progress updates, and checks the file's size and ZIP header
 * before announcing completion. Each exit path of the callback calls stopSelf with that request's
 * startId. A process-wide static map records finished downloads by appId, and static helpers let
 * other code look for a finished file on disk by name.
 */
package com.lanvalin.appstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 后台下载服务 — 使用 OkHttp 流式下载 + 节流广播 + 前台通知 + APK缓存
 */
public class DownloadService extends Service {

    /**
     * Broadcast actions sent with sendBroadcast; progress and failure intents carry the appId
     * under EXTRA_COMPLETE_APP_ID, not EXTRA_APP_ID.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.example.appstore.DOWNLOAD_PROGRESS";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.example.appstore.DOWNLOAD_COMPLETE";
    public static final String ACTION_DOWNLOAD_FAILED = "com.example.appstore.DOWNLOAD_FAILED";

    /**
     * Extras read from the starting intent: URL and filename are required, and appId may be absent
     * (null).
     */
    public static final String EXTRA_URL = "download_url";
    public static final String EXTRA_FILENAME = "file_name";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Extras written into outgoing broadcasts; EXTRA_COMPLETE_APP_ID is used by all three actions,
     * EXTRA_COMPLETE_FILENAME only by completion.
     */
    public static final String EXTRA_COMPLETE_FILENAME = "completed_filename";
    public static final String EXTRA_COMPLETE_APP_ID = "completed_app_id";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private static final String CHANNEL_ID = "download_channel";
    /**
     * One ID for the foreground notification and every progress update, so all downloads share a
     * single notification.
     */
    private static final int NOTIFICATION_ID = 1001;

    // -----------------------------------------------------------------------
    // APK下载缓存：按 appId 索引本地文件路径
    // -----------------------------------------------------------------------
    private static final Map<String, String> downloadedApks = Collections.synchronizedMap(new HashMap<>());



    /**
     * Returns the absolute path recorded after a successful download, or null for an unknown
     * appId; the map lives only in memory and is empty after a process restart.
     */
    public static String getDownloadedApk(String appId) {
        return downloadedApks.get(appId);
    }

    /**
     * Looks on disk by filename rather than in the map; a file counts only above 1024 bytes, and a
     * name that resolves outside the directory counts as not downloaded.
     */
    public static boolean isApkDownloaded(Context ctx, String filename) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return false;
        File f;
        try {
            f = resolveInDir(dir, filename);
        } catch (IOException e) {
            return false;
        }
        return f.exists() && f.length() > 1024;
    }

    /**
     * Same existence and size test as isApkDownloaded, but returns the File itself or null.
     */
    public static File getDownloadedApkFile(Context ctx, String filename) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return null;
        File f;
        try {
            f = resolveInDir(dir, filename);
        } catch (IOException e) {
            return null;
        }
        return (f.exists() && f.length() > 1024) ? f : null;
    }

    /**
     * Compares canonical paths so names like "../x.apk" that climb out of dir throw; appending the
     * separator stops a sibling such as ".../DownloadsX" from passing the prefix test for
     * ".../Downloads".
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("无效的文件名: " + name);
        }
        return f;
    }

    /**
     * One client per service instance, shared by every download started through it.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before createNotificationChannel, which uses it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String downloadUrl = intent.getStringExtra(EXTRA_URL);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String appId = intent.getStringExtra(EXTRA_APP_ID);

        // Without a URL or filename nothing is downloaded; only this start request is stopped.
        if (downloadUrl == null || fileName == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The URL is resolved first so the foreground notification below can be shown before any
        // network work starts.
        String url = buildDownloadUrl(downloadUrl);

        // 立即启动前台服务
        startForeground(NOTIFICATION_ID, buildNotification("正在下载 " + fileName, 0, true));

        // enqueue returns at once; the download runs on OkHttp's threads and the callback later
        // stops this startId.
        startDownload(url, fileName, appId, startId);
        // Not sticky: if the process is killed mid-download the system does not restart it.
        return START_NOT_STICKY;
    }

    private String buildDownloadUrl(String urlOrPath) {
        if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {
            return urlOrPath;
        }
        String root = ApiService.getBaseUrl();
        if (root.endsWith("/api/")) {
            root = root.substring(0, root.length() - 5);
        } else if (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (urlOrPath.startsWith("/")) {
            return root + urlOrPath;
        }
        return root + "/" + urlOrPath;
    }

    /**
     * Requesting the identity encoding asks the server not to compress, so contentLength matches
     * the bytes written and the percent math below holds.
     */
    private void startDownload(String downloadUrl, String fileName, String appId, int startId) {
        Request request = new Request.Builder()
                .url(downloadUrl)
                .header("Accept-Encoding", "identity")
                .build();

        client.newCall(request).enqueue(new Callback() {
            // Throttling state kept per callback, so each download tracks its own last percent and
            // last update time.
            private int lastProgress = -1;
            private long lastNotifyTime = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                // Progress is reset to 0 before the failure broadcast so listeners clear any
                // partial bar.
                sendProgressBroadcast(appId, 0);
                Intent fail = new Intent(ACTION_DOWNLOAD_FAILED);
                fail.putExtra(EXTRA_COMPLETE_APP_ID, appId);
                fail.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
                sendBroadcast(fail);
                notificationManager.cancel(NOTIFICATION_ID);
                stopSelf(startId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The response is closed to release the connection before the same failure
                    // sequence, with the message "HTTP <code>".
                    response.close();
                    sendProgressBroadcast(appId, 0);
                    Intent fail = new Intent(ACTION_DOWNLOAD_FAILED);
                    fail.putExtra(EXTRA_COMPLETE_APP_ID, appId);
                    fail.putExtra(EXTRA_ERROR_MESSAGE, "HTTP " + response.code());
                    sendBroadcast(fail);
                    notificationManager.cancel(NOTIFICATION_ID);
                    stopSelf(startId);
                    return;
                }

                InputStream inputStream = null;
                FileOutputStream fos = null;
                File outputFile = null;
                try {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // getExternalFilesDir returns null when shared storage is unavailable; the
                    // finally block still runs after this return.
                    if (dir == null) {
                        response.close();
                        sendFailBroadcast(appId, "存储不可用");
                        notificationManager.cancel(NOTIFICATION_ID);
                        stopSelf(startId);
                        return;
                    }
                    // Throws for a filename outside the directory; outputFile stays null, so the
                    // catch below has no file to delete.
                    outputFile = resolveInDir(dir, fileName);
                    // Opening the stream truncates any earlier file with the same name.
                    fos = new FileOutputStream(outputFile);
                    inputStream = response.body().byteStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    long total = 0;
                    // OkHttp reports -1 when the length is unknown, which selects the fallback
                    // progress branch.
                    long contentLength = response.body().contentLength();

                    // 初始进度
                    sendProgressBroadcast(appId, 1);
                    // Progress 1 is sent once before any bytes so listeners see the download has
                    // started.
                    notificationManager.notify(NOTIFICATION_ID,
                            buildNotification("正在下载 " + fileName, 1, true));

                    // Fallback progress used only when the server gives no length.
                    int simProgress = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        total += len;

                        long now = System.currentTimeMillis();
                        if (contentLength > 0) {
                            // Computed in long to avoid overflow; 3,000,000 of 10,000,000 bytes
                            // gives 30.
                            int progress = (int) (total * 100 / contentLength);
                            // An update goes out only when the percent changes and more than 200
                            // ms have passed, except that 100 skips the time check. For example,
                            // 31 arriving 150 ms after 30 is dropped.
                            if (progress != lastProgress && (now - lastNotifyTime > 200 || progress == 100)) {
                                lastProgress = progress;
                                lastNotifyTime = now;
                                sendProgressBroadcast(appId, progress);
                                notificationManager.notify(NOTIFICATION_ID,
                                        buildNotification("正在下载 " + fileName, progress, true));
                            }
                        } else {
                            // Without a length each whole MiB counts as one percent, capped below
                            // 95 so the bar cannot reach 100 early: 12.5 MiB read shows 12, and
                            // past 94 MiB updates stop.
                            int currentMB = (int) (total / (1024 * 1024));
                            if (currentMB > simProgress && currentMB < 95) {
                                simProgress = currentMB;
                                sendProgressBroadcast(appId, simProgress);
                                notificationManager.notify(NOTIFICATION_ID,
                                        buildNotification("正在下载 " + fileName, simProgress, true));
                            }
                        }
                    }
                    // Streams are closed and nulled here so the finally block does not close them
                    // again, and the file is complete before its length and header are read.
                    fos.flush();
                    fos.close();
                    fos = null;
                    inputStream.close();
                    inputStream = null;

                    // 完整性校验
                    if (outputFile.length() < 100 * 1024) {
                        // Files under 102,400 bytes are failed and deleted, so isApkDownloaded
                        // never reports them.
                        sendFailBroadcast(appId, "文件太小，下载可能失败");
                        outputFile.delete();
                        notificationManager.cancel(NOTIFICATION_ID);
                        stopSelf(startId);
                        return;
                    }
                    // An APK is a ZIP archive; a file without the ZIP signature is failed and
                    // deleted.
                    if (!checkApkHeader(outputFile)) {
                        sendFailBroadcast(appId, "文件不是有效的APK");
                        outputFile.delete();
                        notificationManager.cancel(NOTIFICATION_ID);
                        stopSelf(startId);
                        return;
                    }

                    // --------------------------------------------------
                    // 缓存：记录已下载的APK
                    // --------------------------------------------------
                    if (appId != null) {
                        // Recorded only in memory and only with an appId; a null appId leaves the
                        // map unchanged.
                        downloadedApks.put(appId, outputFile.getAbsolutePath());
                    }

                    sendProgressBroadcast(appId, 100);
                    // The final notification is not ongoing, unlike every earlier one.
                    notificationManager.notify(NOTIFICATION_ID,
                            buildNotification(fileName + " 下载完成", 100, false));

                    // The completion broadcast carries the filename, which getDownloadedApkFile
                    // needs to find the file again.
                    Intent complete = new Intent(ACTION_DOWNLOAD_COMPLETE);
                    complete.putExtra(EXTRA_COMPLETE_FILENAME, fileName);
                    complete.putExtra(EXTRA_COMPLETE_APP_ID, appId);
                    sendBroadcast(complete);

                } catch (Exception e) {
                    // 不留下半截文件，否则之后会被当作已下载
                    if (outputFile != null) outputFile.delete();
                    // e.getMessage() may be null; unlike the other failure paths, no progress-0
                    // broadcast is sent here.
                    sendFailBroadcast(appId, e.getMessage());
                    notificationManager.cancel(NOTIFICATION_ID);
                } finally {
                    // Only streams left open by an exception or early return are non-null at this
                    // point.
                    try { if (fos != null) fos.close(); } catch (Exception ignored) {}
                    try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
                }
                // Reached after success or the catch; the early-return paths have already stopped
                // this startId.
                stopSelf(startId);
            }
        });
    }

    /**
     * The appId goes under EXTRA_COMPLETE_APP_ID, the same key the failure and completion
     * broadcasts use.
     */
    private void sendProgressBroadcast(String appId, int progress) {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_COMPLETE_APP_ID, appId);
        intent.putExtra(EXTRA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void sendFailBroadcast(String appId, String error) {
        Intent intent = new Intent(ACTION_DOWNLOAD_FAILED);
        intent.putExtra(EXTRA_COMPLETE_APP_ID, appId);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);
    }

    /**
     * Checks the ZIP local-file-header signature 'P','K',3,4; a short read or any exception yields
     * false.
     */
    private boolean checkApkHeader(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] header = new byte[4];
            if (fis.read(header) != 4) return false;
            return header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
        } catch (Exception e) {
            return false;
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception ignored) {}
        }
    }

    private Notification buildNotification(String text, int progress, boolean ongoing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("APP下载站")
                .setContentText(text)
                .setOngoing(ongoing)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // A negative value would leave out the bar; otherwise it is determinate with a maximum of
        // 100.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 (O); low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "下载进度", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("APK下载进度通知");
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
