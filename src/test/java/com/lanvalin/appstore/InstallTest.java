/*
 * Tests SilentInstaller's session-based install and DownloadService's checks on downloaded files.
 * A shadow keeps each committed session pending, as a device would, so the test can later deliver
 * installer statuses itself. It does this through the PendingIntent the session was committed
 * with, which install finds by session id. Each status is then checked against the broadcasts the
 * app sends and the device reports the test backend receives. The download test serves files of
 * chosen size and header from a local HttpServer and checks the failure broadcast, its message and
 * the removal of the rejected file.
 */
package com.lanvalin.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Registers the pending-session shadow for every test in this class.
 */
@Config(shadows = InstallTest.DeviceSession.class)
public class InstallTest extends AppTestBase {

    /**
     * A committed session as a device keeps it: the status comes later, when the test sends it.
     * Robolectric's own commit sends the status receiver at once and with no status.
     */
    @Implements(PackageInstaller.Session.class)
    public static class DeviceSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Doing nothing on commit means no status reaches InstallResultReceiver until the test
         * sends one.
         */
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
        }
    }

    /**
     * Scans every recorded broadcast and keeps overwriting the match, so it returns the latest one
     * with that action, or null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void silentInstallGoesThroughPackageInstallerAndItsSuccessReportsTheDevice() throws Exception {
        // Waiting for the start-up report first, then clearing the devices, makes sure any device
        // entry seen later comes from the install's success.
        Host.await(() -> !ApiService.isHeartbeatDue(app)); // the start-up report has landed
        backend.devices.clear();
        // Because commit is swallowed, the install is still pending here: no completion broadcast
        // and no device report yet.
        PendingIntent status = install("7");
        assertNull(lastBroadcast(SilentInstaller.ACTION_INSTALL_COMPLETE));
        assertTrue(backend.devices.isEmpty());

        // A STATUS_SUCCESS delivery leads to a device report with force set to "1" and a
        // completion broadcast carrying the app id.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Host.await(() -> backend.devices.containsKey(ApiService.effectiveSn()));
        assertEquals("1", backend.devices.get(ApiService.effectiveSn()).get("force").getAsString());
        assertEquals("7", lastBroadcast(SilentInstaller.ACTION_INSTALL_COMPLETE).getStringExtra(SilentInstaller.EXTRA_APP_ID));
    }

    /** Installs an APK through SilentInstaller and returns the status PendingIntent its committed session holds. */
    private PendingIntent install(String appId) throws Exception {
        // Six bytes beginning with the zip header, enough for SilentInstaller.install to report
        // success here.
        File apk = new File(app.getCacheDir(), "app.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4, 0, 0});
        }
        assertTrue(SilentInstaller.install(app, apk.getAbsolutePath(), appId));
        java.util.List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        // The last listed session is taken as the one this install just committed.
        int session = sessions.get(sessions.size() - 1).getSessionId();
        // FLAG_NO_CREATE returns only an existing PendingIntent with the same request code and
        // intent. A non-null result therefore shows the session was committed with a broadcast to
        // InstallResultReceiver using the session id as request code.
        PendingIntent status = PendingIntent.getBroadcast(app, session,
                new Intent(app, InstallResultReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(status);
        return status;
    }

    @Test
    public void anInstallWaitingForTheUserOpensTheConfirmationAndAFailedOneTriesPm() throws Exception {
        PendingIntent status = install("8");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // peekNextStartedActivity leaves the intent in place, so the following line can still
        // consume and check it.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // While the install waits for the user, it has neither succeeded nor failed.
        assertNull(lastBroadcast(SilentInstaller.ACTION_INSTALL_COMPLETE));
        assertNull(lastBroadcast(SilentInstaller.ACTION_INSTALL_FAILED));

        // The user's answer ends the session in failure; this device has no pm command either.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        // The failure broadcast comes only after the fallback also fails, so the test waits for it
        // rather than checking at once.
        Host.await(() -> lastBroadcast(SilentInstaller.ACTION_INSTALL_FAILED) != null);
        assertEquals("8", lastBroadcast(SilentInstaller.ACTION_INSTALL_FAILED).getStringExtra(SilentInstaller.EXTRA_APP_ID));
        assertNull(lastBroadcast(SilentInstaller.ACTION_INSTALL_COMPLETE));
    }

    @Test
    public void downloadsUnder100KbOrWithoutTheZipHeaderAreRejected() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            // small.apk is 50 KiB with a valid zip header, so only its size can reject it. Any
            // other path gets 150 KiB of zeros, so only the missing header can reject it.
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

            // The last argument becomes the app id reported on failure, "1_1.0" here and "2_1.0"
            // below.
            DownloadHelper.startDownloadByUrl(app, root + "/small.apk", "small.apk", "1_1.0");
            // Robolectric records started services without running them, so Host runs
            // DownloadService with the recorded intent.
            Host.runStartedDownload();
            Host.await(() -> lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED) != null);
            assertEquals("文件太小，下载可能失败",
                    lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED).getStringExtra(DownloadService.EXTRA_ERROR_MESSAGE));
            // A rejected download leaves no file in the downloads directory.
            assertFalse(new File(dir, "small.apk").exists());

            DownloadHelper.startDownloadByUrl(app, root + "/text.apk", "text.apk", "2_1.0");
            Host.runStartedDownload();
            // Keying on the app id skips the earlier small.apk failure, which lastBroadcast would
            // otherwise return at once.
            Host.await(() -> "2_1.0".equals(lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED)
                    .getStringExtra(DownloadService.EXTRA_COMPLETE_APP_ID)));
            assertEquals("文件不是有效的APK",
                    lastBroadcast(DownloadService.ACTION_DOWNLOAD_FAILED).getStringExtra(DownloadService.EXTRA_ERROR_MESSAGE));
            assertFalse(new File(dir, "text.apk").exists());
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            files.stop(0);
        }
    }
}
