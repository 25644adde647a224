/*
 * Runs BeaconScanner and ScanService in one JVM with TestHost as Android and the radio: records
 * are pushed to the registered callbacks and each tick advances the main looper one second so the
 * processing task runs. Outcomes are read from the Events labels, such as entry, exit, batch and
 * error codes. Each test starts in a fresh process with Bluetooth and location on and deployment
 * 101 held, whose data has minIn 1 unless overridden.
 */
package com.ralvevan.blesdk.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.coresdk.utils.Preferences;

import java.time.Duration;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import app.ble.BeaconScanner;
import app.core.TestHost;
import sdk.bootstrap.BleAvailabilityChecker;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    /**
     * Records with this UUID count for deployment 101: minor 1 with aos 300 shows up as S-101-A
     * and minor 2 with aos 301 as S-101-B.
     */
    static final String UUID_101 = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private Application app;
    private BluetoothAdapter adapter;
    private final TestHost.Events events = new TestHost.Events();

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        app = TestHost.newProcess();
        adapter = TestHost.bluetoothAndLocationOn();
        TestHost.loadDeployment(app, 101, new JSONObject());
    }

    private void startScan(long deploymentId) throws Exception {
        BeaconScanner.getInstance(app).startScan(deploymentId, events);
        // Waits for the service start request to be queued before delivering it.
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        TestHost.deliverServiceCommands();
    }

    /** Pushes each record at -50 dBm, then lets one processing second pass. */
    private void tick(byte[]... records) {
        for (byte[] record : records) {
            TestHost.pushRecord(record, -50);
        }
        // Advances the looper clock by one second, running the processing tick due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void scansTracksAndReportsADeployment() throws Exception {
        startScan(101);
        events.await("started 101");
        byte[] spotA = TestHost.iBeacon(UUID_101, 0, 1, 300);
        for (int i = 0; i < 6; i++) {
            tick(spotA);
        }
        events.await("entry S-101-A");
        events.await("batch 1");
        events.await("zone S-101-A");
        events.await("strongest S-101-A");

        // Real time has to pass before the empty tick reports the exit, so the test sleeps instead
        // of only advancing the looper.
        Thread.sleep(1100);
        tick();
        events.await("exit S-101-A");

        ScanManager.getInstance().stopAllScans();
        TestHost.deliverServiceCommands();
        // A stop of all scans reports id 0 rather than a deployment id.
        events.await("stopped 0");
    }

    @Test
    public void entryWaitsForMinInAndExitForMinOut() throws Exception {
        TestHost.loadDeployment(app, 101, new JSONObject().put("minIn", 3).put("minOut", 3));
        startScan(101);
        byte[] spotA = TestHost.iBeacon(UUID_101, 0, 1, 300);
        // With minIn 3, two ticks give batches but no entry; the third brings it.
        tick(spotA);
        tick(spotA);
        TestHost.idleUntil(() -> events.has("batch 1"));
        assertFalse(events.has("entry S-101-A"));
        tick(spotA);
        events.await("entry S-101-A");

        // With minOut 3, about one second without the spot gives no exit; after about three
        // seconds in total it comes.
        Thread.sleep(1100);
        tick();
        assertFalse(events.has("exit S-101-A"));
        Thread.sleep(2000);
        tick();
        events.await("exit S-101-A");
    }

    @Test
    public void aStopLeavesNoScanChainOrWakeLockBehind() throws Exception {
        TestHost.loadDeployment(app, 102, new JSONObject());
        startScan(101);
        // The wake lock taken by the first start, checked after the stop.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        startScan(102);
        // Past the first scan window, into the pause before the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // During the pause no scan callback is registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanManager.getInstance().stopAllScans();
        TestHost.deliverServiceCommands();
        // Stopping all scans releases the first start's wake lock as well.
        assertFalse(first.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A new start registers callbacks again at once.
        startScan(101);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Stopped and started again while a processing tick is still queued: one tick a second.
        ScanManager.getInstance().stopAllScans();
        TestHost.deliverServiceCommands();
        startScan(101);
        // One-element array so the anonymous receiver can count.
        int[] batches = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batches[0]++;
            }
        }, new IntentFilter("com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds give exactly three batches; a tick left from the earlier chain would add
        // more.
        assertEquals(3, batches[0]);
    }

    @Test
    public void onlyFullIBeaconRecordsCount() throws Exception {
        startScan(101);
        byte[] notIBeacon = TestHost.iBeacon(UUID_101, 0, 1, 300);
        // Alters one byte of the fixed header, so the record no longer has the expected layout.
        notIBeacon[8] = 0x16;
        byte[] shortRecord = new byte[20];
        // Only the first 20 of 30 bytes, ending inside the UUID.
        System.arraycopy(TestHost.iBeacon(UUID_101, 0, 1, 300), 0, shortRecord, 0, 20);
        for (int i = 0; i < 3; i++) {
            tick(notIBeacon, shortRecord);
        }
        // batch 0 shows the ticks ran while neither record was counted.
        TestHost.idleUntil(() -> events.has("batch 0"));
        assertFalse(events.has("entry S-101-A"));
        tick(TestHost.iBeacon(UUID_101, 0, 1, 300));
        // One full record is enough for entry with the data's minIn of 1.
        events.await("entry S-101-A");
    }

    @Test
    public void singleSpotTrackingReportsExitEntry() throws Exception {
        // With multi-spot tracking off, only one spot is tracked at a time.
        Preferences.setBooleanPref("bcnsdk-flag-multiple-spot-track", false);
        startScan(101);
        byte[] spotA = TestHost.iBeacon(UUID_101, 0, 1, 300);
        byte[] spotB = TestHost.iBeacon(UUID_101, 0, 2, 301);
        tick(spotA);
        events.await("entry S-101-A");
        for (int i = 0; i < 3; i++) {
            // Spot A drops to -80 dBm while B comes at -50 in each tick; after three such ticks A
            // exits and B enters.
            TestHost.pushRecord(spotA, -80);
            tick(spotB);
        }
        events.await("exit S-101-A");
        events.await("entry S-101-B");
    }

    @Test
    public void startAllScansStartsEveryHeldDeployment() throws Exception {
        TestHost.loadDeployment(app, 102, new JSONObject());
        // Registers the listener without starting a deployment; startAllScans then starts every
        // held one, here 101 and 102.
        BeaconScanner.getInstance(app).startScan(events);
        ScanManager.getInstance().startAllScans();
        TestHost.deliverServiceCommands();
        events.await("started 101");
        events.await("started 102");
    }

    @Test
    public void refusalsReachTheListener() throws Exception {
        BeaconScanner scanner = BeaconScanner.getInstance(app);
        // 555 is not held, so the refusal is 2402.
        scanner.startScan(555, events);
        events.await("error 2402");

        // An expiry of 1000, long past, refuses with 2500; 0 lets the later starts through to the
        // radio checks.
        Preferences.setLongPref("bcnsdk-config-sdk-expires", 1000L);
        scanner.startScan(101, events);
        events.await("error 2500");
        Preferences.setLongPref("bcnsdk-config-sdk-expires", 0L);

        BleAvailabilityChecker checker = BleAvailabilityChecker.getInstance();
        assertEquals(0, checker.checkBleStatus(app));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // 0 with everything on, 2001 with GPS location off.
        assertEquals(2001, checker.checkBleStatus(app));
        startScan(101);
        events.await("error 2001");

        shadowOf(adapter).setEnabled(false);
        // Bluetooth off gives 2002 even with location still off, so that check comes first.
        assertEquals(2002, checker.checkBleStatus(app));
        startScan(101);
        events.await("error 2002");

        // The scanner from before newProcess is stale and refuses with 2401.
        TestHost.newProcess();
        scanner.startScan(101, events);
        events.await("error 2401");
    }

    @Test
    public void bluetoothOffStopsAndOnResumesTheScans() throws Exception {
        TestHost.loadDeployment(app, 102, new JSONObject());
        startScan(101);
        startScan(102);
        events.await("started 102");
        TestHost.newProcess();
        // The Bluetooth broadcasts are handled by the new process's scanner, given here only a
        // listener.
        BeaconScanner.getInstance(app).startScan(events);

        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        TestHost.deliverServiceCommands();
        events.await("error 2002");
        events.await("stopped 101");
        // Both running deployments are kept, as strings, to resume later.
        assertEquals(Set.of("101", "102"), Preferences.getStringSetPref("bcnsdk-scans-to-resume"));

        events.clear();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        TestHost.deliverServiceCommands();
        // Turning Bluetooth back on starts a kept scan again.
        events.await("started 101");
    }
}
