package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class InstallTest extends AppTestBase {

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void silentInstallGoesThroughPackageInstallerAndItsSuccessReportsTheDevice() throws Exception {
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));
        backend.devices.clear();
        File apk = new File(app.getCacheDir(), "app.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4, 0, 0});
        }
        assertTrue(SilentInstaller.install(app, apk.getAbsolutePath(), "7"));
        Intent result = lastBroadcast(SilentInstaller.ACTION_INSTALL_COMPLETE);
        assertNotNull(result);
        assertEquals("7", result.getStringExtra(SilentInstaller.EXTRA_APP_ID));

        assertTrue(backend.devices.isEmpty());

        // The device's part: it sends the committed status PendingIntent with the session's status.
        int session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        PendingIntent status = PendingIntent.getBroadcast(app, session,
                new Intent(app, InstallResultReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(status);
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));
        assertEquals("1", backend.devices.get(ApiService.effectiveSn()).get("force").getAsString());
    }

    @Test
    public void downloadsUnder100KbOrWithoutTheZipHeaderAreRejected() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            byte[] body = new byte[ex.getRequestURI().getPath().equals("/small.apk") ? 50 * 1024 : 150 * 1024];
            if (ex.getRequestURI().getPath().equals("/small.apk")) {
                body[0] = 'P'; body[1] = 'K'; body[2] = 3; body[3] = 4;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        files.start();
        try {
            String root = "http://127.0.0.1:" + files.getAddress().getPort();
            File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            DownloadHelper.startDownloadByUrl(app, root + "/small.apk", "small.apk", "1_1.0");
            Host.runStartedDownload();
            Host.await(() -> lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED) != null);
            assertEquals("文件太小，下载可能失败",
                    lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED).getStringExtra(DownloadService.EXTRA_ERROR_MESSAGE));
            assertFalse(new File(dir, "small.apk").exists());

            DownloadHelper.startDownloadByUrl(app, root + "/text.apk", "text.apk", "2_1.0");
            Host.runStartedDownload();
            Host.await(() -> "2_1.0".equals(lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED)
                    .getStringExtra(DownloadService.EXTRA_COMPLETE_APP_ID)));
            assertEquals("文件不是有效的APK",
                    lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED).getStringExtra(DownloadService.EXTRA_ERROR_MESSAGE));
            assertFalse(new File(dir, "text.apk").exists());
        } finally {
            files.stop(0);
        }
    }
}
