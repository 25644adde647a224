/*
 * Checks that logs added through LogManager are stored in LogDatabase's Logs table, posted signed
 * to the local API server, and then deleted. The server appends every accepted upload to
 * uploads.log, which the tests read back. The tests rely on the preference
 * bcnsdk-log-upload-time-<id>: a recent value holds new rows for the deployment's scheduled job,
 * while 0 lets the next log go up at once.
 */
package com.ralvevan.coresdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.core.Beacon;
import app.core.CoreClient;
import app.core.LocationFix;
import app.core.SdkException;
import app.core.TestHost;
import app.net.HttpManager;
import sdk.bootstrap.ResultListener;
import sdk.bootstrap.ServerMode;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private Application app;
    /**
     * The file the server appends each accepted upload to, request path first, in the directory
     * startServer returns.
     */
    private Path uploads;

    @Before
    public void setUp() throws Exception {
        uploads = TestHost.startServer().resolve("uploads.log");
        app = TestHost.newProcess();
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and an unknown deployment gives 0.
     */
    private static int rows(long deploymentId) {
        try (Cursor cursor = LogDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM Logs WHERE deploymentId = ?", new String[]{String.valueOf(deploymentId)})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * A file that does not exist yet reads as empty, and the IOException is rethrown unchecked so
     * this can run inside idleUntil conditions.
     */
    private String uploaded() {
        try {
            return Files.exists(uploads) ? Files.readString(uploads) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the write tasks started so far are done, then runs what they posted. */
    private static void awaitWrites() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // write queued before it; idling the main looper then runs what those writes posted.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestHost.idleUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only deployment and spot vary; the other Beacon arguments are fixed, so logs from separate
     * calls differ only in those two.
     */
    private static Beacon spot(long deploymentId, String spotId) {
        return new Beacon("uuid-1-300", deploymentId, spotId, "Entrance", null, -50, 0, 1002);
    }

    @Test
    public void logsAreStoredAndUploadedSignedThenDeleted() throws Exception {
        final boolean[] ready = {false};
        CoreClient.getInstance(app).connect(ServerMode.WITH_SERVER, TestHost.base, "demo-service-key", "demo-app-secret", "ref-1", new long[]{101, 102}, "", new ResultListener() {
            @Override
            public void onReady() {
                ready[0] = true;
            }

            @Override
            public void onFailure(SdkException error) {
            }
        });
        TestHost.idleUntil(() -> ready[0]);

        LogManager.getInstance().addLog(new SpotEntryLog(spot(101, "S-101-A")));
        // The first log of deployment 101 goes up at once, and its row is then deleted.
        TestHost.idleUntil(() -> uploaded().contains("3002,") && rows(101) == 0);

        long now = System.currentTimeMillis();
        // A fresh upload time for 102 holds its GPS row; 101 has just uploaded, so its exit log is
        // held as well.
        Preferences.setLongPref("bcnsdk-log-upload-time-102", now);
        LogManager.getInstance().addLog(new SpotExitLog(spot(101, "S-101-A")));
        LogManager.getInstance().addLog(new GpsPointLog(new LocationFix(102, 1.5, 2.5)));
        TestHost.idleUntil(() -> rows(101) == 1 && rows(102) == 1);
        awaitWrites();
        assertFalse(LogDatabase.getInstance().fetchSpotLogs(101, 0).isEmpty());
        // Releases the fetched rows so the jobs below can fetch them again.
        LogDatabase.getInstance().releaseSpotLogs();
        assertFalse(uploaded().contains("3003,"));

        TestHost.runJob(LogSchedulerJobService.getJobTag(101));
        TestHost.runJob(LogSchedulerJobService.getJobTag(102));
        TestHost.idleUntil(() -> rows(101) == 0 && rows(102) == 0);
        String body = uploaded();
        assertTrue(body.contains("POST /api/logs/SDK_ALGORITHM/101\n3000,"));
        assertTrue(body.contains("3003,"));
        assertTrue(body.contains("POST /api/logs/CUSTOM_SENSE/102"));
        assertTrue(body.contains("\"lat\":\"1.5\""));

        // Deployment 555 was never connected, yet its job must still report itself finished.
        LogManager.getInstance().scheduleJob(555, 30);
        assertTrue(shadowOf(TestHost.runJob(LogSchedulerJobService.getJobTag(555))).getIsJobFinished());
    }

    @Test
    public void offlineFailuresReleaseTheRowsAndOtherFailuresDeleteThem() throws Exception {
        HttpManager.init("demo-service-key", "demo-app-secret", "101");
        // Nothing listens on port 1, so the upload cannot connect.
        TestHost.loadDeployment(app, 101, new JSONObject().put("logServerURL", "http://127.0.0.1:1/api/logs/SDK_ALGORITHM/101"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LogManager.getInstance().addLog(new SpotEntryLog(spot(101, "S-101-A")));
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("LogManager").stream().anyMatch(log -> log.msg.equals("Beacon log upload failed")));
        assertEquals(1, rows(101));
        // The offline failure kept the row and left it fetchable rather than claimed.
        assertFalse(LogDatabase.getInstance().fetchSpotLogs(101, 0).isEmpty());
        LogDatabase.getInstance().releaseSpotLogs();

        // The server checks signatures against its own upload token, so uploads signed with this
        // token are rejected.
        TestHost.loadDeployment(app, 101, new JSONObject().put("uploadToken", "wrong-token"));
        Preferences.setLongPref("bcnsdk-log-upload-time-101", 0L);
        LogManager.getInstance().addLog(new SpotEntryLog(spot(101, "S-101-B")));
        // A rejected upload deletes the row instead of keeping it.
        TestHost.idleUntil(() -> rows(101) == 0);
        assertFalse(uploaded().contains("S-101-B"));
    }
}
