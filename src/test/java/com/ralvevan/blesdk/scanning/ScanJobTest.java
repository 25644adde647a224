package com.ralvevan.blesdk.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.ralvevan.coresdk.utils.Preferences;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ble.BeaconScanner;
import app.core.TestHost;
import sdk.bootstrap.BleAvailabilityChecker;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    static final String UUID_101 = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private Application app;
    private BluetoothAdapter adapter;
    private ScanService service;
    private int startId;
    private final TestHost.Events events = new TestHost.Events();

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        app = TestHost.newProcess();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestHost.loadDeployment(app, 101, new JSONObject());
    }

    /** An iBeacon advertisement in the layout parseBeacon reads: window, minor, aos. */
    static byte[] iBeacon(String uuid, int window, int minor, int aos) {
        UUID id = UUID.fromString(uuid);
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .put((byte) window).put((byte) minor).putShort((short) aos).put((byte) 0xC5).array();
    }

    /** Android's part: start the service the SDK asked for and deliver its commands. */
    private void deliverServiceCommands() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ScanService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startScan(long deploymentId) throws Exception {
        BeaconScanner.getInstance(app).startScan(deploymentId, events);
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        deliverServiceCommands();
    }

    /** The radio's part: hand a record to the registered callback. */
    private void push(byte[] record, int rssi) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                    ScanRecord.parseFromBytes(record), rssi, 0));
        }
    }

    /** Pushes each record at -50 dBm, then lets one processing second pass. */
    private void tick(byte[]... records) {
        for (byte[] record : records) {
            push(record, -50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void scansTracksAndReportsADeployment() throws Exception {
        startScan(101);
        events.await("started 101");
        byte[] spotA = iBeacon(UUID_101, 0, 1, 300);
        for (int i = 0; i < 6; i++) {
            tick(spotA);
        }
        events.await("entry S-101-A");
        events.await("batch 1");
        events.await("zone S-101-A");
        events.await("strongest S-101-A");

        Thread.sleep(1100);
        tick();
        events.await("exit S-101-A");

        ScanManager.getInstance().stopAllScans();
        deliverServiceCommands();
        events.await("stopped 0");
    }

    @Test
    public void entryWaitsForMinInAndExitForMinOut() throws Exception {
        TestHost.loadDeployment(app, 101, new JSONObject().put("minIn", 3).put("minOut", 2));
        startScan(101);
        byte[] spotA = iBeacon(UUID_101, 0, 1, 300);
        tick(spotA);
        tick(spotA);
        TestHost.idleUntil(() -> events.has("batch 1"));
        assertFalse(events.has("entry S-101-A"));
        tick(spotA);
        events.await("entry S-101-A");

        Thread.sleep(1100);
        tick();
        assertFalse(events.has("exit S-101-A"));
        Thread.sleep(1000);
        tick();
        events.await("exit S-101-A");
    }

    @Test
    public void onlyFullIBeaconRecordsCount() throws Exception {
        startScan(101);
        byte[] notIBeacon = iBeacon(UUID_101, 0, 1, 300);
        notIBeacon[8] = 0x16;
        byte[] shortRecord = new byte[20];
        System.arraycopy(iBeacon(UUID_101, 0, 1, 300), 0, shortRecord, 0, 20);
        for (int i = 0; i < 3; i++) {
            tick(notIBeacon, shortRecord);
        }
        TestHost.idleUntil(() -> events.has("batch 0"));
        assertFalse(events.has("entry S-101-A"));
        tick(iBeacon(UUID_101, 0, 1, 300));
        events.await("entry S-101-A");
    }

    @Test
    public void singleSpotTrackingReportsExitEntry() throws Exception {
        Preferences.setBooleanPref("bcnsdk-flag-multiple-spot-track", false);
        startScan(101);
        byte[] spotA = iBeacon(UUID_101, 0, 1, 300);
        byte[] spotB = iBeacon(UUID_101, 0, 2, 301);
        tick(spotA);
        events.await("entry S-101-A");
        for (int i = 0; i < 3; i++) {
            push(spotA, -80);
            tick(spotB);
        }
        events.await("exit S-101-A");
        events.await("entry S-101-B");
    }

    @Test
    public void refusalsReachTheListener() throws Exception {
        BeaconScanner scanner = BeaconScanner.getInstance(app);
        scanner.startScan(555, events);
        events.await("error 2402");

        Preferences.setLongPref("bcnsdk-config-sdk-expires", 1000L);
        scanner.startScan(101, events);
        events.await("error 2500");
        Preferences.setLongPref("bcnsdk-config-sdk-expires", 0L);

        BleAvailabilityChecker checker = BleAvailabilityChecker.getInstance();
        assertEquals(0, checker.checkBleStatus(app));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(2001, checker.checkBleStatus(app));
        startScan(101);
        events.await("error 2001");

        shadowOf(adapter).setEnabled(false);
        assertEquals(2002, checker.checkBleStatus(app));
        startScan(101);
        events.await("error 2002");

        TestHost.newProcess();
        scanner.startScan(101, events);
        events.await("error 2401");
    }

    @Test
    public void bluetoothOffStopsAndOnResumesTheScans() throws Exception {
        startScan(101);
        events.await("started 101");

        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        deliverServiceCommands();
        events.await("error 2002");
        events.await("stopped 101");
        assertTrue(Preferences.getStringSetPref("bcnsdk-scans-to-resume").contains("101"));

        events.clear();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        deliverServiceCommands();
        events.await("started 101");
    }
}
