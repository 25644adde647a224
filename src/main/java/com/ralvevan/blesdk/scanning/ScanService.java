/*
 * Runs a duty-cycled Bluetooth LE scan inside an Android service and turns the advertisements it
 * hears into spot entry, exit, zone-change and scan-result broadcasts. Static helpers send START,
 * STOP, UPDATE or INITIALIZE intents, and onStartCommand handles them on the main looper, merging
 * each deployment's configuration and beacon list into the ScanState singleton. While the static
 * scanning flag is set, scanTask alternates scan windows and pauses. The scan callbacks push raw
 * scan records with RSSI and arrival time onto a packet stack. A one-second processTask drains
 * that stack, parses and merges beacons, and runs the event logic that decides what to broadcast.
 */
package com.ralvevan.blesdk.scanning;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAssignedNumbers;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BeaconScanner;
import app.core.Beacon;
import app.core.ColorResources;
import app.core.DrawableResources;
import sdk.bootstrap.BleAvailabilityChecker;

import com.ralvevan.coresdk.configuration.BaseConfiguration;
import com.ralvevan.coresdk.configuration.Spot;
import com.ralvevan.coresdk.configuration.SpotList;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ScanService extends Service {
    /**
     * Shared run flag. Scan callbacks, scanTask and processTask each read it and stop on their
     * next check once stopWithStatus clears it.
     */
    private static boolean scanning = false;

    /**
     * True when no scan chain is pending. scheduleScanStart posts scanTask only while this is
     * true, and clears it first. It is set back only where a chain ends on a not-scanning check. A
     * start that comes while an old chain's task is still queued reuses that chain, because the
     * queued task will find scanning true again.
     */
    private static boolean scanScheduled = true;
    /**
     * These three flags are read from Preferences again on every processing tick. ScanState reads
     * them while merging beacons and recording the last beacon.
     */
    private static boolean multipleSpotTrack = true;
    private static boolean resultFiltering = true;
    private static boolean reportNonStrongBeacon = false;

    /**
     * Written on START and UPDATE from preferences. It is read only when a Lollipop scan window
     * builds its ScanSettings, so a change applies from the next window.
     */
    private static String powerMode = "BALANCED";
    /**
     * Value 0 makes updateBeacon broadcast each merged beacon at once. Value 1 makes
     * processScanResults send one batch per tick. Any other value sends neither.
     */
    private static int resultMode = 1;

    /**
     * Guards detectedBeacons and pendingBeacons in updateBeacon, setLastBeacon and reset.
     */
    private static final Object cacheLock = new Object();
    /**
     * Guards beaconSet wherever it is iterated or changed.
     */
    private static final Object spotLock = new Object();

    /**
     * Partial wake lock. It is acquired on START only when none is held, and released in
     * stopAndRelease and stopWithStatus, each of which checks isHeld first.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Created when the service object is constructed, so every postDelayed below runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * One processing tick. It drains the queued packets into ScanState, then evaluates a copy of
     * the detected beacons. startScanInternal runs the first tick directly.
     */
    private Runnable processTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!ScanService.isScanning()) {
                    return;
                }
                SdkLogger.info("ScanService", "Process Executor");

                // Posted before the work below, so a thrown exception still leaves the next 1000
                // ms tick queued. The loop ends when a tick finds isScanning() false or a stop
                // drops the queued tick.
                handler.postDelayed(processTask, 1000);

                // Pops until the stack returns null, so every packet queued since the last tick is
                // handled in this tick.
                ScanPacket packet;
                do {
                    packet = ScanState.instance.packetStack.pop();
                    if (packet != null) {
                        // A null result (unknown layout or rejected RSSI) is dropped inside
                        // updateBeacon.
                        Spot.Beacon.TrackedBeacon beacon = parseBeacon(packet.data, packet.rssi, packet.timestamp);
                        ScanState.instance.updateBeacon(beacon);
                    }
                } while (packet != null);
                SdkLogger.info("ScanService", "Found #" + ScanState.instance.detectedBeacons.size() + " Spots on scan");
                // processScanResults iterates this separate list, so detectedBeacons can change
                // during the pass without affecting the loop.
                List<Spot.Beacon.TrackedBeacon> currentBeacons = new ArrayList<>();
                currentBeacons.addAll(ScanState.instance.detectedBeacons);
                processScanResults(currentBeacons);

            } catch (Exception exception) {
                SdkLogger.logException(exception);
            }
        }
    };

    /**
     * Duty cycle: scan for scanMode.scanWindow, stop, wait max(interval, 1000) ms, and
     * repeat while scanning. Only one chain may run; scanScheduled keeps a second one from being
     * posted.
     */
    private Runnable scanTask = new Runnable() {
        // One manufacturer-data filter with an empty data array. It matches any advertisement
        // carrying that assigned manufacturer id, whatever its payload.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private ArrayList<ScanFilter> buildScanFilters() {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setManufacturerData(BluetoothAssignedNumbers.APPLE, new byte[0]);
            ArrayList<ScanFilter> filters = new ArrayList<>();
            filters.add(builder.build());
            return filters;
        }

        // Report delay 0 asks for results one by one through onScanResult rather than in delayed
        // batches.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private ScanSettings buildScanSettings() {
            ((BluetoothManager) ScanService.this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                    .isOffloadedScanBatchingSupported();
            // The stored power-mode string becomes the int scan mode passed to setScanMode. For
            // example, the default "BALANCED" is parsed at each window.
            int scanMode = BaseConfiguration.parseScanMode(ScanService.getPowerMode());

            return new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .setReportDelay(0)
                    .build();
        }

        // Starts one scan window and schedules its own stop after scanMode.scanWindow ms. The stop
        // task either posts the next scanTask or ends the chain.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void startLollipopScan() {
            // A new callback is made for every window. The stop task below captures this exact
            // instance, because stopScan identifies the scan to stop by its callback.
            final ScanCallback callback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    if (!ScanService.isScanning()) {
                        return;
                    }
                    super.onBatchScanResults(results);
                    try {
                        for (ScanResult ad : results) {
                            if (ad != null && ad.getScanRecord() != null) {
                                // Arrival time is taken from the system clock here, not from the
                                // ScanResult. RSSI is narrowed to a byte, so a reading of -70
                                // stays -70.
                                ScanState.instance.packetStack.push(System.currentTimeMillis(), (byte) ad.getRssi(), ad.getScanRecord().getBytes());
                            }
                        }
                    } catch (Exception exception) {
                        SdkLogger.logException(exception);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    SdkLogger.error("onScanFailed", "errorCode " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (!ScanService.isScanning()) {
                        return;
                    }

                    super.onScanResult(callbackType, result);

                    try {
                        if (result != null && result.getScanRecord() != null) {
                            ScanState.instance.packetStack.push(System.currentTimeMillis(), (byte) result.getRssi(), result.getScanRecord().getBytes());
                        }
                    } catch (Exception exception) {
                        SdkLogger.logException(exception);
                    }
                }
            };

            SdkLogger.info("startAdvancedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());

            BluetoothManager manager = (BluetoothManager) ScanService.this.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            // Filters and settings are rebuilt for each window, so power-mode changes reach the
            // next start.
            adapter.getBluetoothLeScanner().startScan(buildScanFilters(), buildScanSettings(), callback);

            SdkLogger.info("ScanService", "@ScheduleStopScan " + ScanState.instance.scanMode + "# AFTER " + ScanState.instance.scanMode.scanWindow);
            // The window length is read now. A scanMode change made during the window affects only
            // the pause and the next window.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SdkLogger.info("stopAdvancedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
                        // The scanner is fetched again, and the stop is skipped when it is null at
                        // that moment, such as when the adapter has been turned off.
                        if (((BluetoothManager) ScanService.this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner() != null) {
                            ((BluetoothManager) ScanService.this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner().stopScan(callback);
                        }
                        if (isScanning()) {
                            SdkLogger.info("ScanService", "@ScheduleStartScan " + ScanState.instance.scanMode + "# AFTER " + ScanState.instance.scanMode.interval);
                            // Keeps at least 1000 ms between windows: an interval of 300 gives
                            // 1000, while 5000 stays 5000.
                            handler.postDelayed(scanTask, Math.max(ScanState.instance.scanMode.interval, 1000));
                        } else {
                            // The chain ends here, so the next scheduleScanStart may post a fresh
                            // scanTask.
                            ScanService.scanScheduled = true;
                        }
                    } catch (Exception exception){
                        SdkLogger.logException(exception);
                    }
                }
            }, ScanState.instance.scanMode.scanWindow);
        }

        // Same window, stop and reschedule cycle as the Lollipop path, using the adapter's older
        // start and stop methods with a single callback per window.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void startLegacyScan() {
            final BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (!ScanService.isScanning()) {
                        return;
                    }
                    try {
                        // The raw scanRecord array is queued as received, with the same
                        // byte-narrowed RSSI as the newer path.
                        ScanState.instance.packetStack.push(System.currentTimeMillis(), (byte) rssi, scanRecord);
                    } catch (Exception exception) {
                        SdkLogger.logException(exception);
                    }
                }
            };

            SdkLogger.info("startDeprecatedLeScan", "callback#" + leCallback.toString() + " | " + leCallback.hashCode());

            BluetoothManager manager = (BluetoothManager) ScanService.this.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            adapter.startLeScan(leCallback);


            SdkLogger.info("ScanService", "@ScheduleStopScan " + ScanState.instance.scanMode + "# AFTER " + ScanState.instance.scanMode.scanWindow);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        SdkLogger.info("stopDeprecatedLeScan", "callback#" + leCallback.toString() + " | " + leCallback.hashCode());
                        BluetoothManager manager = (BluetoothManager) ScanService.this.getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter adapter = manager.getAdapter();
                        // Stopped with the same callback instance that started this window.
                        adapter.stopLeScan(leCallback);

                        if (isScanning()) {
                            SdkLogger.info("ScanService", "@ScheduleStartScan " + ScanState.instance.scanMode + "# AFTER " + ScanState.instance.scanMode.interval);
                            // Same 1000 ms floor between windows as the newer path.
                            handler.postDelayed(scanTask, Math.max(ScanState.instance.scanMode.interval, 1000));
                        } else {
                            ScanService.scanScheduled = true;
                        }
                    } catch (Exception exception){
                        SdkLogger.logException(exception);
                    }
                }
            }, ScanState.instance.scanMode.scanWindow);
        }

        @Override
        public void run() {
            try {
                if (!ScanService.isScanning()) {
                    // The chain ends here, so the next start may post scanTask again.
                    ScanService.scanScheduled = true;
                    return;
                }
                // The BLE status is checked before every window, not just at start. Any nonzero
                // status stops the whole service through stopWithStatus.
                int status = BleAvailabilityChecker.getInstance().checkBleStatus(ScanService.this);
                if (status == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startLollipopScan();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        startLegacyScan();
                    } else {
                        // Devices below the older LE API level get stopWithStatus with code 2002.
                        // Because the code is nonzero, this goes out through broadcastFailure
                        // rather than a STOPPED broadcast.
                        ScanService.this.stopWithStatus(2002, 0);
                    }
                } else {
                    ScanService.this.stopWithStatus(status, 0);
                }
            } catch (Exception exception){
                SdkLogger.logException(exception);
            }
        }
    };

    /**
     * On a second START while scanning, only a STARTED broadcast is sent. The new configuration
     * was already merged by onStartCommand, so the running chain picks it up.
     */
    private void startScanInternal(long deploymentId) {
        if (scanning) {
            SdkLogger.error("ScanService:handleActionStart()", "Scan already started! Merged the scan request to existing scan.");

            sendStarted(deploymentId);
        } else {
            // Set before scheduleScanStart, because scanTask and processTask return at once unless
            // this flag is true.
            scanning = true;
            SdkLogger.info("ScanService", "Start Scan");

            if (scheduleScanStart(deploymentId)) {
                // Runs the first tick on the calling thread right away. That tick queues the next
                // one, starting the one-second loop.
                processTask.run();
            }
        }
    }
    /**
     * A statusCode of 0 means a normal stop that sends STOPPED. Any other code is reported as a
     * failure for deploymentId.
     */
    private void stopWithStatus(int statusCode, long deploymentId) {
        // Cleared first so scan callbacks and pending tasks stop on their next check. The queued
        // processing tick is dropped, so a start right after this begins the only chain.
        scanning = false;
        handler.removeCallbacks(processTask);

        // Exits are sent before reset, because reset clears beaconSet.
        synchronized (spotLock) {
            for (Spot.Beacon.TrackedBeacon beacon : ScanState.instance.beaconSet) {
                sendSpotExit(beacon);
            }
        }

        if (statusCode == 0) {
            sendStopped(deploymentId);
        } else {
            ScanManager.getInstance().broadcastFailure(deploymentId, statusCode);
        }

        // reset also puts scanMode back to AGGRESSIVE and lastActiveTime to 0, so the next start
        // begins with the fastest windows.
        ScanState.instance.reset();

        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Called last, after broadcasts and the lock release, so listeners are told before the
        // service ends.
        stopSelf();
    }
    /**
     * Merges one deployment's configuration and beacon list. Repeating it for a known deploymentId
     * replaces that deployment's monitored beacons, so the list never holds them twice.
     */
    private void addScanConfiguration(long deploymentId,
                                      BaseConfiguration scanConfiguration,
                                      ArrayList<Spot.Beacon.TrackedBeacon> beaconsToMonitor) {

        if (ScanState.instance.configurations.containsKey(deploymentId)) {
            // The loop runs over every detected beacon, whatever its id. Each one that matches an
            // entry in the new list by id takes its data through copyFrom, and each that matches
            // none gets an exit and leaves the detected list.
            Iterator<Spot.Beacon.TrackedBeacon> inIterator = ScanState.instance.detectedBeacons.iterator();
            while (inIterator.hasNext()) {
                Spot.Beacon.TrackedBeacon in = inIterator.next();
                boolean idExists = false;

                for (Spot.Beacon.TrackedBeacon beacon : beaconsToMonitor) {
                    if (in.sameIdAs(beacon)) {
                        in.copyFrom(beacon);
                        idExists = true;
                    }
                }

                if (!idExists) {
                    sendSpotExit(in);
                    inIterator.remove();
                    SdkLogger.info("addScanExecutorConfiguration()", "[" + deploymentId + "] Removed 1 beacon from detected list. " + in.getIdString());
                }
            }
            SdkLogger.info("addScanExecutorConfiguration()", "[" + deploymentId + "] Clearing all beacons.");
            // Drops this deployment's previous monitored beacons, compared by getId(), before the
            // new list is added below.
            Iterator<Spot.Beacon.TrackedBeacon> beaconIterator = ScanState.instance.monitoredBeacons.iterator();
            while (beaconIterator.hasNext()) {
                Spot.Beacon.TrackedBeacon beacon = beaconIterator.next();
                if (deploymentId == beacon.getId()) {
                    beaconIterator.remove();
                }
            }
        }

        // A new deployment skips the block above and is simply added. For a known id, put replaces
        // the earlier configuration.
        ScanState.instance.configurations.put(deploymentId, scanConfiguration);
        ScanState.instance.monitoredBeacons.addAll(beaconsToMonitor);
        SdkLogger.info("addScanExecutorConfiguration()", "[" + deploymentId + "] Adding " + beaconsToMonitor.size() + " beacons from monitoring. Monitoring #" + ScanState.instance.monitoredBeacons.size() + " beacons.");
    }

    /**
     * Builds a START intent carrying the deployment id, configuration and beacon list.
     * onStartCommand merges these and starts scanning if it is not already running.
     */
    static void startScanService(Context context, long deploymentId, BaseConfiguration scanConfiguration, ArrayList<Spot.Beacon.TrackedBeacon> beaconsToMonitor) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction("com.ralvevan.beaconplusbasesdk.scanning.action.START");
            intent.putExtra("extra-deployment-id", deploymentId);
            intent.putExtra("extra-scan-settings", scanConfiguration);
            intent.putParcelableArrayListExtra("extra-beacons-to-monitor", beaconsToMonitor);
            // From Android O, the channel is created first and the service is started only if the
            // channel then exists. Otherwise no start request is made at all.
            if (ScanService.isOreoOrLater(context)) {
                ScanService.createBleNotificationChannel(context);
                if (ScanService.hasBleNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception exception) {
            SdkLogger.logException(exception);
        }
    }
    /**
     * Sends STOP with a deployment id, which removes just that deployment. The whole scan ends
     * only if no configuration or monitored beacon is left.
     */
    public static void stopScanService(Context context, long deploymentId, ArrayList<Spot.Beacon.TrackedBeacon> beaconsToMonitor) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction("com.ralvevan.beaconplusbasesdk.scanning.action.STOP");
            intent.putExtra("extra-deployment-id", deploymentId);
            intent.putParcelableArrayListExtra("extra-beacons-to-monitor", beaconsToMonitor);
            if (ScanService.isOreoOrLater(context)) {
                ScanService.createBleNotificationChannel(context);
                if (ScanService.hasBleNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception exception) {
            SdkLogger.logException(exception);
        }
    }
    /**
     * Whether the exit is broadcast depends on clearReport() returning true. Callers may therefore
     * call this on every tick and rely on that result to gate repeats.
     */
    private void sendSpotExit(Spot.Beacon.TrackedBeacon beacon) {
        if (beacon.clearReport()) {
            Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT");
            intent.putExtra("extra-beacon1", beacon.toSnapshot());
            LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
        }
    }
    /**
     * Runs once per processing tick. It picks the strongest recent beacon, sends exits for stale
     * ones, sends one batch in resultMode 1 and moves scanMode between idle and active.
     */
    private void processScanResults(List<Spot.Beacon.TrackedBeacon> currentBeacons) {
        // Read each tick, so a preference change applies on the next tick without restarting the
        // scan.
        multipleSpotTrack = Preferences.getBooleanPref("bcnsdk-flag-multiple-spot-track", true);
        resultFiltering = Preferences.getBooleanPref("bcnsdk-flag-result-filtering", true);

        reportNonStrongBeacon = Preferences.getBooleanPref("bcnsdk-flag-reporting-of-non-strong-beacon", false);

        // Placeholder strong beacon. Only a beacon that passes the test below replaces it, and it
        // is passed on at the end only if its last found time is above 0.
        Spot.Beacon.TrackedBeacon localStrongBeacon = new Spot.Beacon.TrackedBeacon();

        long nowMillis = System.currentTimeMillis();
        SdkLogger.error("processScanResults", "Started #" + currentBeacons.size());
        SpotList proximateBeacons = new SpotList();

        for (Spot.Beacon.TrackedBeacon beacon : currentBeacons) {

            // Configurations are keyed by getId(). A beacon whose deployment has no configuration
            // is removed from monitoring and skipped entirely, with no exit, no event and no
            // proximity.
            BaseConfiguration beaconConfiguration = ScanState.instance.configurations.get(beacon.getId());
            if (beaconConfiguration == null) {

                ScanState.instance.monitoredBeacons.removeMatching(beacon);
                continue;
            }
            // Example with signalFar -90: A seen 500 ms ago at -70 and B seen 1500 ms ago at -60.
            // Only A qualifies, because B is older than 1000 ms, even though it is stronger.
            if ((nowMillis - beacon.getLastAliveTime()) < 1000 &&
                    (beacon.getLastRssi() > beaconConfiguration.getSignalFar()) &&
                    beacon.getLastRssi() > localStrongBeacon.getLastRssi()) {
                localStrongBeacon = beacon;
            }

            // A beacon found stale for its configuration's minOut gets an exit. sendSpotExit's
            // clearReport check decides whether it is actually broadcast.
            if (beacon.isStale(nowMillis, beaconConfiguration.getMinOut())) {
                sendSpotExit(beacon);
            }

           // A beacon last alive 12000 ms ago has its range duration reset. One seen 8000 ms ago
           // keeps it.
           if ((nowMillis - beacon.getLastAliveTime()) > 10000) {
                beacon.resetRangeDuration();
            }

            // Proximate means heard within the last 1000 ms, the same span as one processing tick.
            if ((nowMillis - beacon.getLastAliveTime()) < 1000) {
                proximateBeacons.add(beacon);
            }

            // With this flag set, every beacon with a configuration is evaluated, and the
            // strong-only call at the end is skipped.
            if (reportNonStrongBeacon) {
                handleBeaconEvent(beacon);
            }
        }

        // Batch mode sends one SCAN_RESULT per tick, even when the list is empty.
        if (1 == resultMode) {
            ArrayList<Beacon> beaconSnapshots = new ArrayList<>();

            for (Spot.Beacon.TrackedBeacon beacon : proximateBeacons) {
                beaconSnapshots.add(beacon.toSnapshot());
            }
            // Only with filtering off are unmonitored beacons collected by updateBeacon appended.
            // The list is copied and cleared first, so each is reported once.
            if (!resultFiltering) {
                List<Spot.Beacon.TrackedBeacon> missedBeacons = new ArrayList<>();
                missedBeacons.addAll(ScanState.instance.pendingBeacons);
                ScanState.instance.pendingBeacons.clear();
                for (Spot.Beacon.TrackedBeacon beacon : missedBeacons) {
                    beaconSnapshots.add(beacon.toSnapshot());
                }
            }

            Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT");
            intent.putParcelableArrayListExtra("extra-beacon-list", beaconSnapshots);
            LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);

            SdkLogger.info("processScanResults", "Found in last cycle (cached) #" + beaconSnapshots.size());
        }

        if (proximateBeacons.isEmpty()) {
            long lastActiveBefore = nowMillis - ScanState.instance.lastActiveTime;
            SdkLogger.error("lastActiveBefore", "#" + lastActiveBefore);
            // A lastActiveTime of 0 (after reset) suppresses the idle switch. With idleTimeout
            // 30000 and the last proximate beacon 45000 ms ago, scanMode moves to getSlower().
            if (0 != ScanState.instance.lastActiveTime && lastActiveBefore > ScanState.instance.scanMode.idleTimeout) {
                // lastActiveTime is not renewed while nothing is proximate, so getSlower is
                // applied again on every later tick until a beacon becomes proximate.
                ScanState.instance.scanMode = ScanState.instance.scanMode.getSlower();
            }
        } else {
            ScanState.instance.lastActiveTime = nowMillis;
            // The new scanMode's durations take effect from the next scan window, since they are
            // read when windows are scheduled.
            ScanState.instance.scanMode = ScanState.instance.scanMode.getFastest();
        }

        // Default mode: only the single strongest recent beacon goes through the event logic.
        if (!reportNonStrongBeacon) {
            if (localStrongBeacon.getLastFoundTime() > 0) {
                handleBeaconEvent(localStrongBeacon);
            }
        }

        SdkLogger.error("processScanResults", "Completed");
    }

    /**
     * Creates the low-importance channel used by the foreground notification. Creating it again
     * with the same id does not add a second channel.
     */
    public static void createBleNotificationChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel(
                            "bp_sdk_2019", "BLE Tag Scanner", NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription("Scan for nearby BLE tags");
                    channel.setShowBadge(false);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }
    /**
     * Returns false below Android O. Callers only check it on O and later.
     */
    public static boolean hasBleNotificationChannel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null && notificationManager.getNotificationChannel("bp_sdk_2019") != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return false;
    }

    /**
     * Decides whether a beacon produces STRONG_BEACON, SPOT_ENTRY, SPOT_EXIT_ENTRY or
     * SPOT_ZONE_CHANGE, comparing it with ScanState.lastBeacon and the thresholds of its
     * deployment's configuration.
     */
    private void handleBeaconEvent(Spot.Beacon.TrackedBeacon beacon) {
        boolean replacementDue = false;
        boolean triggerRangeChangeEvent = false;
        BaseConfiguration beaconConfiguration = ScanState.instance.configurations.get(beacon.getId());
        if (beaconConfiguration == null) {
            return;
        }
        long nowMillis = System.currentTimeMillis();

        // tick runs before any threshold test below, so those tests see the durations updated with
        // the current time.
        beacon.tick(nowMillis);
        // Sent only when a stable beacon replaces a different strong beacon. It is independent of
        // the spot events below.
        if (ScanState.instance.updateStrongBeacon(beacon)) {
            Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.STRONG_BEACON");
            intent.putExtra("extra-beacon1", beacon.toSnapshot());
            LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
        }
        // Nothing happens until the shorter of the two thresholds is reached. For example, with
        // minIn 5000 and minSwitchTime 2000, evaluation starts after 2000.
        if (beacon.isInDurationReached(Math.min(beaconConfiguration.getMinIn(), beaconConfiguration.getMinSwitchTime()))) {
            boolean triggerSpotEvent;
            // This path is taken for a beacon already reported, or one past the switch threshold
            // but not yet past minIn. An unreported beacon past minIn goes to the else branch
            // instead.
            if (beacon.isReportedState() || !beacon.isInDurationReached(beaconConfiguration.getMinIn())) {
                // First test is shouldReport over minFound. Only if it says no are replacement and
                // range change tried, in that order.
                triggerSpotEvent = beacon.shouldReport(nowMillis, beaconConfiguration.getMinFound());
                if (!triggerSpotEvent) {
                    if (beacon.isReplacementDue(ScanState.instance.lastBeacon, nowMillis, beaconConfiguration.getMinFound())) {
                        triggerSpotEvent = true;
                        replacementDue = true;
                    } else if (beacon.equals(ScanState.instance.lastBeacon) && beacon.isRangeChangeDue(ScanState.instance.lastBeacon.getRange(), beaconConfiguration.getMinSwitchTime())) {
                        triggerSpotEvent = true;
                        triggerRangeChangeEvent = true;
                    } else if (beacon.equals(ScanState.instance.lastBeacon)) {
                        // The current last beacon has nothing due, so its call count is reset and
                        // the method ends before resetRangeDuration or any broadcast. A different
                        // beacon with nothing due falls through with triggerSpotEvent false.
                        ScanState.instance.lastBeacon.resetCallCount();

                        return;
                    }
                }
            } else {
                // An unreported beacon past minIn always triggers, without shouldReport.
                triggerSpotEvent = true;
                triggerRangeChangeEvent = false;
            }

            if (triggerSpotEvent) {
                // The range duration is reset for every triggered event, including the branch
                // below that returns without broadcasting.
                beacon.resetRangeDuration();

                String extraKey = "extra-beacon1";
                Beacon extraValue = null;

                Intent intent = null;
                // A placeholder lastBeacon, whose last found time is 0, never counts as different,
                // so the first reported beacon always takes the SPOT_ENTRY path.
                boolean differsFromLastBeacon = ScanState.instance.lastBeacon.getLastFoundTime() != 0 && !ScanState.instance.lastBeacon.equals(beacon);
                boolean singleSpotSwitch = differsFromLastBeacon & !multipleSpotTrack;
                // incrementCallCount() is called only when the two conditions before it hold,
                // since && short-circuits. A true result turns the switch into one SPOT_EXIT_ENTRY
                // carrying both the new and the previous beacon.
                if (!triggerRangeChangeEvent && singleSpotSwitch && ScanState.instance.lastBeacon.incrementCallCount()) {

                    intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT_ENTRY");
                    intent.putExtra("extra-beacon1", beacon.toSnapshot());
                    extraKey = "extra-beacon2";
                    extraValue = ScanState.instance.lastBeacon.toSnapshot();
                } else if (!triggerRangeChangeEvent && singleSpotSwitch && replacementDue) {

                    intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT_ENTRY");
                    intent.putExtra("extra-beacon1", beacon.toSnapshot());
                    extraKey = "extra-beacon2";
                    extraValue = ScanState.instance.lastBeacon.toSnapshot();
                } else if (triggerRangeChangeEvent || singleSpotSwitch) {
                    if (triggerRangeChangeEvent && beacon.isReportedState()) {
                        intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ZONE_CHANGE");
                        intent.putExtra("extra-beacon1", beacon.toSnapshot());
                        LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
                        beacon.syncReportedRange();
                    }
                    return;
                } else {

                    // Reached when this is not a range change and not a single-spot switch. For
                    // example, with multiple-spot tracking on, or when the beacon is itself the
                    // last beacon.
                    intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ENTRY");
                    extraKey = "extra-beacon1";
                    extraValue = beacon.toSnapshot();
                }
                intent.putExtra(extraKey, extraValue);
                LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
                // Marking and recording come after the broadcast. The next evaluation then
                // compares against this beacon as lastBeacon.
                beacon.markReported(nowMillis);
                ScanState.instance.setLastBeacon(beacon);
            }
        }
    }

    /**
     * Reads the fixed-offset layout named in the comment below from a raw scan record. Any other
     * layout yields null.
     */
    private static Spot.Beacon.TrackedBeacon parseBeacon(byte[] data, int rssi, long timeMillis) {
        // RSSI arrives already narrowed to a byte, so only -128 is rejected here.
        if (rssi < -127) {
            return null;
        }

        // iBeacon prefix: type 0x02, length 0x15
        if (data[7] == 0x02 && data[8] == 0x15) {
            // Bytes 9 through 24, sixteen in all, form the proximity UUID.
            byte[] uuidBytes = Arrays.copyOfRange(data, 9, 25);
            UUID proximityUUID = SDKUtils.uuidFromBytes(uuidBytes);
            // Major is taken from the single byte 25, giving 0 to 255.
            int major = data[25] & 0xff;
            int minor = data[26] & 0xff;
            // Two bytes in high-low order. For example, 0x01 then 0x02 gives 1*256 + 2 = 258.
            int aos = (data[27] & 0xff) * 256 + (data[28] & 0xff);
            byte power = data[29];

            // The UUID text has four hyphens, so splitting this string gives seven parts: five
            // UUID groups, then minor, then aos.
            String triad = proximityUUID.toString() + "-" + minor + "-" + aos;

            Spot.Beacon.TrackedBeacon beacon = new Spot.Beacon.TrackedBeacon();
            String[] idParts = triad.split("-");
            beacon.parseBeaconIds(triad, idParts);
            beacon.setLastRssi(rssi);
            beacon.setLastFound(timeMillis);
            // Major is stored as the window value, not in the id string.
            beacon.setWindow(major);

            return beacon;
        }

        return null;
    }
    /**
     * Returns false after stopping the service when BLE is unavailable. Otherwise it starts the
     * idle clock, posts scanTask if no chain is pending, and sends STARTED.
     */
    private boolean scheduleScanStart(long deploymentId) {
        int status = BleAvailabilityChecker.getInstance().checkBleStatus(ScanService.this);
        if (status != 0) {
            ScanService.this.stopWithStatus(status, deploymentId);
            return false;
        }
        // Starting the idle clock now lets processScanResults slow the scan if nothing is ever
        // heard after start.
        ScanState.instance.lastActiveTime = System.currentTimeMillis();
        if (scanScheduled) {
            scanScheduled = false;
            SdkLogger.info("ScanService", "@ScheduleScan " + ScanState.instance.scanMode + "# NOW");
            handler.post(scanTask);
        }
        sendStarted(deploymentId);
        return true;
    }
    /**
     * The wake lock is released here and then checked again in stopWithStatus. The isHeld test
     * there keeps it from being released twice.
     */
    private void stopAndRelease(long deploymentId) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        BleAvailabilityChecker.getInstance().checkBleStatus(ScanService.this);
        ScanService.this.stopWithStatus(0, deploymentId);
    }
    /**
     * Read by buildScanSettings at each Lollipop scan window.
     */
    static String getPowerMode() {
        return powerMode;
    }
    /**
     * Sent for every START, including one merged into a scan already running.
     */
    private void sendStarted(long deploymentId) {
        Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.STARTED");
        intent.putExtra("extra-deployment-id", deploymentId);
        LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
    }

    private void sendStopped(long deploymentId) {
        Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.STOPPED");
        intent.putExtra("extra-deployment-id", deploymentId);
        LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
    }

    /**
     * Sends INITIALIZE, which clears ScanState but does not touch the scanning flag.
     */
    public static void initializeScanService(Context context) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction("com.ralvevan.beaconplusbasesdk.scanning.action.INITIALIZE");
            if (ScanService.isOreoOrLater(context)) {
                ScanService.createBleNotificationChannel(context);
                if (ScanService.hasBleNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception exception) {
            SdkLogger.logException(exception);
        }
    }

    static boolean isScanning() {
        return scanning;
    }

    /**
     * STOP without a deployment id, which onStartCommand turns into stopAndRelease(0) and a full
     * stop.
     */
    static void stopAllScans(Context context) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction("com.ralvevan.beaconplusbasesdk.scanning.action.STOP");
            if (ScanService.isOreoOrLater(context)) {
                ScanService.createBleNotificationChannel(context);
                if (ScanService.hasBleNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception exception) {
            SdkLogger.logException(exception);
        }
    }

    /**
     * Builds the ongoing notification on Android O and later, opening the app's launch activity
     * when tapped. Failures are only logged, so the service then runs without foreground status.
     */
    private void startForegroundNotification() {
        try {
            if (isOreoOrLater(ScanService.this)) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                PendingIntent pendingIntent = PendingIntent.getActivity(ScanService.this, 0, intent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ScanService.this, "bp_sdk_2019");
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(false);
                builder.setSmallIcon(DrawableResources.ic_launcher);
                builder.setColor(ContextCompat.getColor(ScanService.this, ColorResources.colorPrimaryDark));
                builder.setOngoing(true);
                builder.setContentTitle("Searching nearby BLE tags...");
                builder.setContentText("Please keep this running for a smooth functioning of the application.");
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText("Please keep this running for a smooth functioning of the application.");
                builder.setStyle(bigText);
                Notification notification = builder.build();
                // The same id is used on every call, so each intent updates one notification
                // rather than adding another.
                startForeground(1, notification);
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        SdkLogger.debug("startForeground notification", "startForeground message test");
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Depends only on SDK_INT. The context argument is not read.
     */
    public static boolean isOreoOrLater(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }
    /**
     * Returns START_STICKY at once. All intent handling runs later on the main looper, in the
     * order the intents were posted.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            try {
                if (intent != null) {
                    // Called for every non-null intent. Services started with
                    // startForegroundService on O and later must enter the foreground soon after
                    // starting.
                    startForegroundNotification();
                    BeaconScanner.getInstance(ScanService.this);
                    String action = intent.getAction();
                    if ("com.ralvevan.beaconplusbasesdk.scanning.action.INITIALIZE".equals(action)) {

                        // Only the shared scan state is cleared. The scan chain and the wake lock
                        // are left as they are.
                        ScanState.instance.reset();
                    } else if ("com.ralvevan.beaconplusbasesdk.scanning.action.START".equals(action)) {

                        PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
                        // A lock still held from an earlier start is kept, not replaced.
                        if (pm != null && (wakeLock == null || !wakeLock.isHeld())) {
                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BPSDK::ScanWakeLock");
                            if (wakeLock != null) {
                                wakeLock.acquire();
                            }
                        }

                        // A missing id reads as 0, the same id used for service-wide stops.
                        long deploymentId = intent.getLongExtra("extra-deployment-id", 0);
                        BaseConfiguration scanConfiguration = intent.getParcelableExtra("extra-scan-settings");
                        ArrayList<Spot.Beacon.TrackedBeacon> beaconsToMonitor = intent.getParcelableArrayListExtra("extra-beacons-to-monitor");

                        // Merged before startScanInternal, so a START joined to a running scan
                        // still adds its beacons to monitoring.
                        addScanConfiguration(deploymentId, scanConfiguration, beaconsToMonitor);
                        powerMode = Preferences.getStringPref("bcnsdk-scan-power-mode", "BALANCED");
                        resultMode = (int) Preferences.getLongPref("bcnsdk-scan-result-mode", 1L);
                        startScanInternal(deploymentId);
                    } else if ("com.ralvevan.beaconplusbasesdk.scanning.action.STOP".equals(action)) {

                        // A STOP with an id removes just that deployment. Without one it stops
                        // everything.
                        if (intent.hasExtra("extra-deployment-id")) {
                            long deploymentId = intent.getLongExtra("extra-deployment-id", 0);
                            ArrayList<Spot.Beacon.TrackedBeacon> beaconsToRemove = intent.getParcelableArrayListExtra("extra-beacons-to-monitor");
                            ScanState.removeConfiguration(deploymentId, beaconsToRemove);

                            // The scan ends as soon as either the configurations or the monitored
                            // beacons run out.
                            if (ScanState.instance.monitoredBeacons.isEmpty() || ScanState.instance.configurations.isEmpty()) {

                                stopAndRelease(deploymentId);
                            } else {
                                // Only beacons in beaconSet belonging to this deployment get
                                // exits. STOPPED is sent while scanning continues for the others.
                                synchronized (spotLock) {
                                    for (Spot.Beacon.TrackedBeacon beacon : ScanState.instance.beaconSet) {
                                        if (deploymentId == beacon.getId()) {
                                            sendSpotExit(beacon);
                                        }
                                    }
                                }
                                sendStopped(deploymentId);
                            }
                        } else {
                            stopAndRelease(0);
                        }
                    } else if ("com.ralvevan.beaconplusbasesdk.scanning.action.UPDATE".equals(action)) {


                        // Same merge and preference reload as START, but without the wake lock or
                        // startScanInternal, so it never begins a scan by itself.
                        long deploymentId = intent.getLongExtra("extra-deployment-id", 0);
                        BaseConfiguration scanConfiguration = intent.getParcelableExtra("extra-scan-settings");
                        ArrayList<Spot.Beacon.TrackedBeacon> beaconsToMonitor = intent.getParcelableArrayListExtra("extra-beacons-to-monitor");
                        addScanConfiguration(deploymentId, scanConfiguration, beaconsToMonitor);
                        powerMode = Preferences.getStringPref("bcnsdk-scan-power-mode", "BALANCED");
                        resultMode = (int) Preferences.getLongPref("bcnsdk-scan-result-mode", 1L);
                    }
                } else {
                    // A null intent, as the platform delivers when restarting a sticky service,
                    // triggers a global RESUME_SCAN broadcast and then stops the service.
                    ScanService.this.sendBroadcast(new Intent("com.ralvevan.beaconplusbasesdk.RESUME_SCAN"));
                    ScanService.this.stopSelf();
                }
            } catch (Exception exception) {
                SdkLogger.logException(exception);
                // Any failure while handling an intent is reported as status 1 for deployment id
                // 0.
                ScanManager.getInstance().broadcastFailure(0, 1);
            }
            }
        });

        // Sticky, so the platform may restart the service after killing it. That restart reaches
        // the null-intent branch above.
        return START_STICKY;
    }
    /**
     * Process-wide singleton holding everything one scan session accumulates. The outer class
     * reads its fields directly, and reset returns it to the start state.
     */
    private static class ScanState{
        private static ScanState instance = new ScanState();
        /**
         * Beacons recorded through setLastBeacon. Stops send an exit for each one.
         */
        private Set<Spot.Beacon.TrackedBeacon> beaconSet = new HashSet<>();
        /**
         * Starts as a placeholder whose last found time is 0. handleBeaconEvent uses that to tell
         * it apart from a real reported beacon.
         */
        private Spot.Beacon.TrackedBeacon lastBeacon = new Spot.Beacon.TrackedBeacon();
        /**
         * Replaced only by updateStrongBeacon.
         */
        private Spot.Beacon.TrackedBeacon lastStrongBeacon = new Spot.Beacon.TrackedBeacon();
        /**
         * Its scanWindow, interval and idleTimeout are read when windows are scheduled and on each
         * tick.
         */
        private ScanMode scanMode = ScanMode.AGGRESSIVE;
        /**
         * Set to the current time by scheduleScanStart and by every tick with a proximate beacon.
         */
        private long lastActiveTime = 0;

        /**
         * Keyed by deployment id, which is also what a beacon's getId() returns for the lookups
         * throughout this class.
         */
        @SuppressLint("UseSparseArrays")
        private final HashMap<Long, BaseConfiguration> configurations = new HashMap<>();
        /**
         * Monitored beacons heard at least once. updateBeacon keeps one entry per beacon by
         * checking indexOf before adding.
         */
        private final SpotList detectedBeacons = new SpotList();
        /**
         * Beacons from all active deployments. Removing a deployment takes its beacons out.
         */
        private final SpotList monitoredBeacons = new SpotList();
        /**
         * Unmonitored beacons kept only with filtering off and a nonzero resultMode.
         * processScanResults drains them when resultMode is 1.
         */
        private final SpotList pendingBeacons = new SpotList();

        /**
         * Filled by the scan callbacks and drained by processTask each tick.
         */
        private final ScanPacketStack packetStack = new ScanPacketStack();

        /**
         * Merges one parsed beacon under cacheLock. A monitored beacon updates or joins
         * detectedBeacons, and an unmonitored one is reported only when result filtering is off.
         */
        private void updateBeacon(Spot.Beacon.TrackedBeacon beaconIn) {
            if (beaconIn != null) {
                synchronized (cacheLock) {
                    if (monitoredBeacons.mergeExisting(beaconIn)) {
                        int index = detectedBeacons.indexOf(beaconIn);
                        // An existing entry is updated in place with its configuration's three
                        // signal thresholds. The parsed object itself is not stored.
                        if (index != -1) {
                            BaseConfiguration scanConfiguration = ScanState.instance.configurations.get(beaconIn.getId());
                            // Without a configuration for its id, the existing entry is left
                            // unchanged.
                            if (scanConfiguration != null) {
                                detectedBeacons.get(index).updateFrom(beaconIn, scanConfiguration.getSignalFar(), scanConfiguration.getSignalMedium(), scanConfiguration.getSignalShort());
                            }
                        } else {
                            detectedBeacons.add(beaconIn);
                        }

                        // Per-beacon mode: each merged beacon is broadcast at once. The context
                        // comes from BeaconScanner, since this nested class has no service
                        // reference.
                        if (0 == resultMode) {
                            ArrayList<Beacon> beaconSnapshots = new ArrayList<>();
                            beaconSnapshots.add(beaconIn.toSnapshot());
                            Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT");
                            intent.putParcelableArrayListExtra("extra-beacon-list", beaconSnapshots);
                            LocalBroadcastManager.getInstance(BeaconScanner.getInstance(null).context).sendBroadcast(intent);
                            SdkLogger.info("singleResult", "Dispatching 1 beacon");
                        }

                    } else {

                        // Unmonitored beacons are dropped silently while filtering is on.
                        if (!resultFiltering) {

                            if (0 != resultMode) {
                                pendingBeacons.add(beaconIn);
                            } else {
                                ArrayList<Beacon> beaconSnapshots = new ArrayList<>();
                                beaconSnapshots.add(beaconIn.toSnapshot());
                                Intent intent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT");
                                intent.putParcelableArrayListExtra("extra-beacon-list", beaconSnapshots);
                                LocalBroadcastManager.getInstance(BeaconScanner.getInstance(null).context).sendBroadcast(intent);
                                SdkLogger.info("singleResult", "Dispatching 1 beacon");
                            }
                        }
                    }
                }
            }
        }



        // Removes a deployment's configuration and its beacons from monitoring
        private static void removeConfiguration(long deploymentId, ArrayList<Spot.Beacon.TrackedBeacon> beaconsToRemove) {
            // Detected beacons and beaconSet are left as they are here. The STOP handler sends the
            // exits for this deployment itself.
            instance.configurations.remove(deploymentId);
            instance.monitoredBeacons.removeAll(beaconsToRemove);
            SdkLogger.info("removeScanExecutorConfiguration()", "[" + deploymentId + "] Removed #" + beaconsToRemove.size() + " beacons from monitoring. Monitoring #" + instance.monitoredBeacons.size() + " beacons.");
        }

        /**
         * Records the beacon just reported. With single-spot tracking, it also clears the report
         * state of every other detected beacon.
         */
        private void setLastBeacon(Spot.Beacon.TrackedBeacon currentBeacon) {
            this.lastBeacon = currentBeacon;
            synchronized (spotLock) {
                // HashSet.add keeps an existing equal element, so removing and adding again stores
                // this newer instance instead.
                if (!beaconSet.add(currentBeacon)) {
                    beaconSet.remove(currentBeacon);
                    beaconSet.add(currentBeacon);
                }
            }

            if (!multipleSpotTrack) {
                synchronized (cacheLock) {
                    for (Spot.Beacon.TrackedBeacon beacon : detectedBeacons) {
                        if (!beacon.equals(currentBeacon)) {
                            beacon.clearReport();
                        }
                    }
                }
            }
        }

        /**
         * Returns true only for a stable beacon whose id differs from the current strong one. The
         * previous strong beacon's in-duration is reset before it is replaced.
         */
        private boolean updateStrongBeacon(Spot.Beacon.TrackedBeacon beacon) {
            if (beacon.isStable() && !lastStrongBeacon.sameIdAs(beacon)) {
                lastStrongBeacon.resetInDuration();
                lastStrongBeacon = beacon;
                return true;
            }
            return false;
        }

        private ScanState() {
        }

        /**
         * Each list is cleared under the same lock its other users take. lastStrongBeacon gets a
         * fresh placeholder, and scanMode and lastActiveTime return to their start values.
         */
        private void reset() {
            configurations.clear();
            monitoredBeacons.clear();

            synchronized (cacheLock) {
                detectedBeacons.clear();
                pendingBeacons.clear();
            }

            synchronized (spotLock) {
                beaconSet.clear();
            }

            lastStrongBeacon = new Spot.Beacon.TrackedBeacon();
            scanMode = ScanMode.AGGRESSIVE;
            lastActiveTime = 0;
        }
    }
}
