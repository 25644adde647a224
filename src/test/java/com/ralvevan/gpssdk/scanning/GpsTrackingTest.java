/*
 * Tests GeofenceManager's GPS tracking of deployment 102. startTracking schedules the start job
 * and sets a LocationRequest, fixes become Logs rows of logType 2, fence transitions pause and
 * resume tracking, and boot or the start job restart tracking in a fresh process. deliverFix calls
 * the registered LocationCallback directly, and private SDK fields are read by reflection.
 */
package com.ralvevan.gpssdk.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.ralvevan.blesdk.scanning.ScanManager;
import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.BeaconScanner;
import app.core.TestHost;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {
    /**
     * Looked up as START_JOB.hashCode(), because FirebaseJobDispatcher schedules each tag under
     * that job id.
     */
    private static final String START_JOB = "gps-start-scheduler-job-102";
    private Application app;
    private JobScheduler scheduler;
    /**
     * Collects the reported events as strings such as "gps 102 12.5,77.25", which await and has
     * poll.
     */
    private final TestHost.Events events = new TestHost.Events();

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        app = TestHost.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scheduler = app.getSystemService(JobScheduler.class);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, so renaming a
        // read field, or moving it to a superclass, breaks these tests.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The location provider's part: hand a fix to the callback the SDK registered. */
    private static void deliverFix(GeofenceManager manager, double latitude, double longitude) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ((LocationCallback) field(manager, "locationCallback")).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /** Waits until a GPS point row carries the fix's latitude and longitude. */
    private static void awaitPointRow(double latitude, double longitude) throws InterruptedException {
        TestHost.idleUntil(() -> {
            // Matches the JSON text of the message: each double is concatenated with
            // Double.toString, so 12.5 becomes "lat":"12.5", and the SDK must write the same
            // digits as quoted strings.
            try (Cursor rows = LogDatabase.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Logs WHERE logType = 2 AND logMessage LIKE ? AND logMessage LIKE ?",
                    new String[]{"%\"lat\":\"" + latitude + "\"%", "%\"lon\":\"" + longitude + "\"%"})) {
                return rows.moveToFirst() && rows.getInt(0) > 0;
            }
        });
    }

    private static Intent transition(int transition) {
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>());
    }

    @Test
    public void tracksOutsideTheExcludedFencesAndLogsPoints() throws Exception {
        TestHost.loadDeployment(app, 102, new JSONObject());
        BeaconScanner.getInstance(app).startScan(events);
        GeofenceManager manager = GeofenceManager.getInstance(app);
        manager.startTracking(102);
        assertNotNull(scheduler.getPendingJob(START_JOB.hashCode()));
        // 60000 ms, one fix a minute, marks updates as running; the other tests check that it
        // differs when updates should be off.
        assertEquals(60000, ((LocationRequest) field(manager, "locationRequest")).getInterval());

        // The first fix is expected to fall in an excluded fence and give no event; the second
        // must give both an event and a point row.
        deliverFix(manager, 12.9716, 77.5946);
        deliverFix(manager, 12.5, 77.25);
        events.await("gps 102 12.5,77.25");
        awaitPointRow(12.5, 77.25);
        // Waits until ScanManager's executor has finished every task submitted to it, so the check
        // for the absent event cannot run ahead of a pending handler.
        ThreadPoolExecutor handlers = (ThreadPoolExecutor) field(ScanManager.getInstance(), "executor");
        TestHost.idleUntil(() -> handlers.getCompletedTaskCount() == handlers.getTaskCount());
        assertFalse(events.has("gps 102 12.9716,77.5946"));
    }

    @Test
    public void fixesAreLoggedInAProcessStartedForTheStartJobOrAtBoot() throws Exception {
        TestHost.loadDeployment(app, 102, new JSONObject());
        GeofenceManager.getInstance(app).startTracking(102);
        // A fresh upload time keeps point rows in the table, so they are not uploaded and deleted
        // before awaitPointRow sees them.
        Preferences.setLongPref("bcnsdk-log-upload-time-102", System.currentTimeMillis());

        TestHost.newProcess();
        TestHost.runJob(START_JOB);
        deliverFix(GeofenceManager.getInstance(app), 12.5, 77.25);
        awaitPointRow(12.5, 77.25);

        TestHost.newProcess();
        new GPSModuleActionReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        deliverFix(GeofenceManager.getInstance(app), 13.5, 78.25);
        awaitPointRow(13.5, 78.25);
    }

    @Test
    public void anExcludedDayRequestsNoUpdates() throws Exception {
        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7), the numbering
        // gpsExcludeDays is given in here.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        TestHost.loadDeployment(app, 102, new JSONObject().put("gpsExcludeDays", "[" + today + "]"));
        GeofenceManager manager = GeofenceManager.getInstance(app);
        manager.startTracking(102);
        assertTrue(((LocationRequest) field(manager, "locationRequest")).getInterval() != 60000);
        assertNotNull(scheduler.getPendingJob(START_JOB.hashCode()));
    }

    /** Tracking started for the window at the given local hour; returns the start job's delay in hours. */
    private double startAtHour(int hour, String start, String stop) throws Exception {
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        // The offset makes local time exactly hour:00 and stays within ±12 hours: at 14:30 UTC
        // (870 minutes) and hour 20, floorMod(1200 − 870 + 720, 1440) − 720 = 330, a +5:30 zone.
        long offset = Math.floorMod(hour * 60 - utcMinutes + 720, 1440) - 720;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "test"));
        TestHost.loadDeployment(app, 102, new JSONObject().put("gpsFetchStartTime", start).put("gpsFetchStopTime", stop));
        GeofenceManager.getInstance(app).startTracking(102);
        return scheduler.getPendingJob(START_JOB.hashCode()).getMinLatencyMillis() / 3600000.0;
    }

    @Test
    public void updatesRunOnlyInsideTheWindowAcrossMidnightToo() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            GeofenceManager manager = GeofenceManager.getInstance(app);
            // 20:00 is outside 09:00–17:00, so there are no one-minute updates, and the start job
            // waits about 13 hours for 09:00.
            double delay = startAtHour(20, "09:00", "17:00");
            assertTrue(((LocationRequest) field(manager, "locationRequest")).getInterval() != 60000);
            assertTrue(delay > 11.9 && delay < 13.1);

            // 03:00 is inside a window crossing midnight: updates run about 3 more hours until
            // 06:00, and the next start is 19 hours off at 22:00.
            delay = startAtHour(3, "22:00", "06:00");
            LocationRequest request = (LocationRequest) field(manager, "locationRequest");
            assertEquals(60000, request.getInterval());
            assertTrue(delay > 17.9 && delay < 19.1);
            assertTrue(request.getDurationMillis() > 1.9 * 3600000 && request.getDurationMillis() < 3.1 * 3600000);
        } finally {
            // The default zone is JVM-wide and would otherwise leak into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fencesPauseAndResumeAndBootAndTheStartJobResume() throws Exception {
        TestHost.loadDeployment(app, 102, new JSONObject());
        GeofenceManager.getInstance(app).startTracking(102);
        // Clears the jobs startTracking scheduled, so the checks below see only what the receivers
        // schedule.
        scheduler.cancelAll();

        // Transition 1 (Geofence.GEOFENCE_TRANSITION_ENTER) pauses tracking and leaves no start
        // job; 2 (EXIT) schedules the job again.
        new GeofenceBroadcastReceiver().onReceive(app, transition(1));
        assertNull(scheduler.getPendingJob(START_JOB.hashCode()));
        new GeofenceBroadcastReceiver().onReceive(app, transition(2));
        assertNotNull(scheduler.getPendingJob(START_JOB.hashCode()));

        scheduler.cancelAll();
        new GPSModuleActionReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.idleUntil(() -> scheduler.getPendingJob(START_JOB.hashCode()) != null);

        JobService job = TestHost.runJob(START_JOB);
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
