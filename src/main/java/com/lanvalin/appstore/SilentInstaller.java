/*
 * Installs an APK without user interaction by trying three mechanisms in turn and announcing the
 * outcome with a broadcast. install() tries a root shell, then a PackageInstaller session, then a
 * plain pm call, and the first that succeeds ends the chain. The root and pm paths judge success
 * by exit code 0 plus the word Success in the command output. The session path reports only that a
 * commit was made. After a synchronous success, the installed-app list is reported through
 * ApiService. installWithPm, sendInstallResult and reportInstalledApps are package-private, so
 * other classes in this package can reuse them.
 */
package com.lanvalin.appstore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Tries root, then PackageInstaller, then the app's own pm command, and stops at the first one
 * that reports success. Every call ends in exactly one result broadcast; for a committed
 * PackageInstaller session InstallResultReceiver sends it once the session ends.
 */
public class SilentInstaller {
    private static final String TAG = "SilentInstaller";
    
    /**
     * Result broadcasts are implicit intents that carry EXTRA_APP_ID, so any receiver registered
     * for these actions gets them.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.example.appstore.INSTALL_COMPLETE";
    public static final String ACTION_INSTALL_FAILED = "com.example.appstore.INSTALL_FAILED";
    public static final String EXTRA_APP_ID = "install_app_id";
    /**
     * Put only on the session's callback intent, next to EXTRA_APP_ID.
     */
    static final String EXTRA_APK_PATH = "install_apk_path";
    
    /**
     * 静默安装APK
     * @param context 上下文
     * @param apkPath APK文件路径
     * @param appId 应用ID
     * @return 安装结果
     */
    public static boolean install(Context context, String apkPath, String appId) {
        Log.d(TAG, "开始静默安装: " + apkPath);
        
        // 方式1: 使用Root权限安装
        boolean rootSuccess = installWithRoot(apkPath);
        if (rootSuccess) {
            Log.d(TAG, "Root方式安装成功");
            sendInstallResult(context, appId, true);
            // 安装成功后上报设备（包含最新已安装应用）
            reportInstalledApps(context);
            return true;
        }
        
        // 方式2: 使用PackageInstaller
        boolean piSuccess = installWithPackageInstaller(context, apkPath, appId);
        // The session was committed: InstallResultReceiver gets its status, sends the result
        // broadcast and reports the device, or falls back to the pm command.
        if (piSuccess) {
            Log.d(TAG, "PackageInstaller会话已提交");
            // True here means only that the session was committed; the install outcome arrives
            // later, on its own.
            return true;
        }
        
        // 方式3: 使用PM命令
        boolean pmSuccess = installWithPm(apkPath);
        if (pmSuccess) {
            Log.d(TAG, "PM命令方式安装成功");
            sendInstallResult(context, appId, true);
            // 安装成功后上报设备（包含最新已安装应用）
            reportInstalledApps(context);
            return true;
        }
        
        // Reached only when all three methods return false; no device report is sent on failure.
        Log.e(TAG, "静默安装失败，所有方式均不可用");
        sendInstallResult(context, appId, false);
        return false;
    }
    
    /**
     * Uses the application context and catches every Throwable, Errors included, so a reporting
     * problem cannot turn a finished install into an exception for the caller.
     */
    static void reportInstalledApps(Context context) {
        try {
            ApiService.reportDevice(context.getApplicationContext(), true, null);
        } catch (Throwable ignored) {}
    }

    /**
     * 使用Root权限安装
     */
    private static boolean installWithRoot(String apkPath) {
        try {
            // 路径加单引号转义后交给 su 的 shell 执行
            String quotedPath = "'" + apkPath.replace("'", "'\\''") + "'";
            // -r replaces an installed package, and -g grants the runtime permissions declared in
            // its manifest.
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r -g " + quotedPath});
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            
            StringBuilder output = new StringBuilder();
            String line;
            
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            
            while ((line = errorReader.readLine()) != null) {
                output.append(line);
            }
            
            int exitCode = process.waitFor();
            reader.close();
            errorReader.close();
            
            Log.d(TAG, "Root安装结果: exitCode=" + exitCode + ", output=" + output.toString());
            
            // Needs both a zero exit code and Success anywhere in the joined stdout and stderr
            // text.
            return exitCode == 0 && output.toString().contains("Success");
            
        } catch (Exception e) {
            Log.e(TAG, "Root安装异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 使用PackageInstaller安装
     */
    private static boolean installWithPackageInstaller(Context context, String apkPath, String appId) {
        PackageInstaller.Session session = null;
        try {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            
            // 写入APK文件
            FileInputStream in = new FileInputStream(apkPath);
            // One entry named app.apk written from offset 0; length -1 means the size is not known
            // in advance.
            OutputStream out = session.openWrite("app.apk", 0, -1);
            
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            
            out.flush();
            // fsync flushes the written bytes to storage before the stream is closed and the
            // session committed.
            session.fsync(out);
            out.close();
            in.close();
            
            // 提交安装
            Intent intent = new Intent(context, InstallResultReceiver.class)
                    .putExtra(EXTRA_APP_ID, appId).putExtra(EXTRA_APK_PATH, apkPath);
            // Uses sessionId as the request code so each session gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT only matters if an id is reused; FLAG_MUTABLE lets the installer
            // add the status.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            
            session.commit(pendingIntent.getIntentSender());
            // Closing after commit only releases this handle; the committed install goes on.
            session.close();
            
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "PackageInstaller安装异常: " + e.getMessage());
            // Abandoning discards a half-written or uncommitted session; session is still null if
            // createSession or openSession threw.
            if (session != null) session.abandon();
            return false;
        }
    }
    
    /**
     * 使用PM命令安装
     */
    static boolean installWithPm(String apkPath) {
        try {
            // Runs pm directly with the app's own privileges and no shell, so the path is a single
            // argument and needs no quoting, and no -g is passed.
            Process process = Runtime.getRuntime().exec(new String[]{"pm", "install", "-r", apkPath});
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            
            StringBuilder output = new StringBuilder();
            String line;
            
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            
            int exitCode = process.waitFor();
            reader.close();
            
            Log.d(TAG, "PM安装结果: exitCode=" + exitCode + ", output=" + output.toString());
            
            return exitCode == 0 && output.toString().contains("Success");
            
        } catch (Exception e) {
            Log.e(TAG, "PM安装异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 发送安装结果广播
     */
    static void sendInstallResult(Context context, String appId, boolean success) {
        Intent intent = new Intent(success ? ACTION_INSTALL_COMPLETE : ACTION_INSTALL_FAILED);
        intent.putExtra(EXTRA_APP_ID, appId);
        context.sendBroadcast(intent);
    }
    
    /**
     * 检查是否有Root权限
     */
    public static boolean hasRootAccess() {
        // Reads only the first output line; root is assumed when su exits 0 and that line contains
        // uid=0, as in "uid=0(root) gid=0(root)".
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            int exitCode = process.waitFor();
            reader.close();
            return exitCode == 0 && line != null && line.contains("uid=0");
        } catch (Exception e) {
            return false;
        }
    }
}
