/*
 * Each step prints a line and records it in printed, which the host steps poll with idleUntil
 * before going on, since under Robolectric the main looper and service commands advance only when
 * the host drives them. PrintingListener's wording does not follow its method names, and the run
 * waits for two exact lines it produces.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvevan.blesdk.scanning.ScanManager;
import com.ralvevan.coresdk.configuration.DeploymentConfiguration;
import com.ralvevan.coresdk.logging.LogListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.BeaconScanner;
import app.core.Beacon;
import app.core.CoreClient;
import app.core.LocationFix;
import app.core.SdkException;
import app.core.TestHost;
import sdk.bootstrap.ResultListener;
import sdk.bootstrap.ServerMode;

/**
 * An app's use of the SDK, run under Robolectric (the host here) against the backend stand-in,
 * which it starts: connect, list the deployments, scan deployment 101 and print what comes back.
 * Run: mvn -B test -Dtest=example.ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** Prints every scan event the SDK reports. */
    static class PrintingListener implements LogListener {
        /**
         * These strings are what the run waits on: onEntryDropped gives "zone change at S-101-A"
         * and onEntryExpired gives "scan stopped (0)", so rewording them stalls idleUntil.
         */
        public void onEventLogged(SdkException e, long deploymentId) { print("error " + e.getCode() + " (" + e.getMessage() + ") for " + deploymentId); }
        public void onStatusChanged(LocationFix fix) { print("location " + fix); }
        public void onEntriesLoaded(ArrayList<Beacon> beacons) { print("results: " + beacons.size() + " beacon(s) in range"); }
        public void onEntryDropped(Beacon beacon) { print("zone change at " + beacon.getSpotId()); }
        public void onEntryAdded(Beacon beacon) { print("entered spot " + beacon.getSpotId()); }
        public void onEntrySent(Beacon beacon) { print("left spot " + beacon.getSpotId()); }
        public void onEntryFailed(Beacon beacon) { print("strongest beacon at " + beacon.getSpotId()); }
        public void onEntryExpired(long id) { print("scan stopped (" + id + ")"); }
        public void onEntryRemoved(long id) { print("scan started for " + id); }
    }

    /**
     * Callbacks may add lines from other threads while the test thread calls contains; a
     * copy-on-write list keeps those reads from throwing ConcurrentModificationException.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();

    static void print(String line) {
        printed.add(line);
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        TestHost.startServer();
        Application app = TestHost.newProcess();

        // The app's part: connect with the server at its base URL (here the stand-in's).
        final boolean[] done = {false};
        CoreClient.getInstance(app).connect(ServerMode.WITH_SERVER, TestHost.base, "demo-service-key", "demo-app-secret", "example-user",
                new long[]{101, 102}, "", new ResultListener() {
                    public void onReady() { print("connected"); done[0] = true; }
                    public void onFailure(SdkException e) { print("connect failed: " + e.getCode()); done[0] = true; }
                });
        TestHost.idleUntil(() -> done[0]); // host: run the main looper until the answer arrives
        for (DeploymentConfiguration deployment : CoreClient.getInstance(app).getDevices()) {
            print("deployment " + deployment.getDeploymentId() + ": " + deployment.getConfiguration().getDevices().size() + " device(s)");
        }

        // The host's part: Bluetooth and location on.
        TestHost.bluetoothAndLocationOn();

        // The app's part: scan deployment 101.
        BeaconScanner.getInstance(app).startScan(101, new PrintingListener());

        // The host's part: start the scan service, and hand the scanner the advertisement of spot
        // S-101-A once a second.
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // Hands the scan service the start command recorded above, which Robolectric does not
        // deliver on its own.
        TestHost.deliverServiceCommands();
        byte[] record = TestHost.iBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 0, 1, 300);
        // Three advertisements at -50, with one second of main-looper time between them, so the
        // scanner sees them spaced as it would live.
        for (int second = 0; second < 3; second++) {
            TestHost.pushRecord(record, -50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        TestHost.idleUntil(() -> printed.contains("zone change at S-101-A"));

        // The app's part: stop scanning.
        ScanManager.getInstance().stopAllScans();
        // Delivers the stop command; the listener then prints "scan stopped (0)".
        TestHost.deliverServiceCommands();
        TestHost.idleUntil(() -> printed.contains("scan stopped (0)"));
    }
}
