/*
 * Plays Android, the radio and the backend so tests can run SDK flows in one JVM. newProcess wipes
 * the SDK's static state by reflection, startServer launches the test backend once and sets the
 * default base, and the other helpers do the system's part: turning radios on, feeding scan
 * records to registered callbacks, starting the scan service and running scheduled jobs. Waiting
 * goes through idleUntil, which runs the main looper while background threads work. All state here
 * is static and shared by every test in the JVM.
 */
package app.core;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.blesdk.scanning.ScanService;
import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.logging.LogListener;
import com.ralvevan.coresdk.utils.Preferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's and the backend's part in the tests: a fresh process, the backend stand-in, the
 * main looper and JobScheduler running a job.
 */
public final class TestHost {
    /**
     * Temp copy of the server data; non-null once startServer has run, which keeps later calls
     * from starting a second server.
     */
    private static Path dataDir;
    /**
     * The one ScanService built by deliverServiceCommands, reused for every later intent until
     * newProcess clears it.
     */
    private static ScanService scanService;
    /**
     * Start ids keep counting up across services and tests; newProcess does not reset them.
     */
    private static int startId;
    /**
     * Null until startServer; loadDeployment puts it into deployment text.
     */
    public static String base;

    private TestHost() {
    }

    /**
     * Drops the SDK's singletons, preference caches and local broadcast receivers, as a new process
     * would; stored data stays, and preferences are read again from their file.
     */
    public static Application newProcess() throws Exception {
        // Each listed class must declare a static field named instance, or setStatic throws
        // NoSuchFieldException.
        for (String name : new String[]{"app.core.CoreClient", "app.ble.BeaconScanner",
                "com.ralvevan.coresdk.utils.LogDatabase", "com.ralvevan.coresdk.configuration.ConfigurationManager",
                "com.ralvevan.coresdk.logging.LogManager", "com.ralvevan.blesdk.scanning.ScanManager",
                "app.net.HttpManager", "app.net.RequestQueue", "com.ralvevan.gpssdk.scanning.GeofenceManager",
                "sdk.bootstrap.CoreApiConnector"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        scanService = null;
        setStatic(Preferences.class, "prefs", null);
        setStatic(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        // ScanState gets a new object from its private no-argument constructor rather than null.
        Class<?> scanState = Class.forName("com.ralvevan.blesdk.scanning.ScanService$ScanState");
        Constructor<?> newScanState = scanState.getDeclaredConstructor();
        newScanState.setAccessible(true);
        setStatic(scanState, "instance", newScanState.newInstance());
        setStatic(ScanService.class, "scanning", false);
        setStatic(ScanService.class, "scanScheduled", true);
        // These maps are emptied in place, not replaced, so Preferences keeps the same map
        // objects.
        for (String cache : new String[]{"stringCache", "longCache", "boolCache"}) {
            Field field = Preferences.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        // The same Application object as before; only SDK statics were reset.
        return RuntimeEnvironment.getApplication();
    }

    /** Holds a deployment's configuration from the stand-in's data, with some of its values replaced. */
    public static void loadDeployment(Application app, long id, JSONObject overrides) throws Exception {
        // Makes sure the client exists in this process before the configuration manager is used.
        CoreClient.getInstance(app);
        // Reads the checked-in files, not the copy startServer made, so a test's edits to the copy
        // do not show here.
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/data/deployments/" + id + ".json")));
        // base must be set by startServer first; with base still null, replace throws a
        // NullPointerException.
        JSONObject deployment = new JSONObject(text.replace("{base}", base));
        // A key present at the top level is replaced there and any other goes into the
        // configuration object, so one overrides object can change both levels; getJSONObject
        // throws if that object is missing.
        for (java.util.Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
            String key = keys.next();
            (deployment.has(key) ? deployment : deployment.getJSONObject("configuration")).put(key, overrides.get(key));
        }
        ConfigurationManager.getInstance().loadConfiguration(id, deployment);
    }

    /** A listener that keeps what it hears as short lines. */
    public static class Events implements LogListener {
        /**
         * CopyOnWriteArrayList because callbacks may arrive on SDK threads while the test reads;
         * tests match these exact strings, so changing a label breaks their awaits.
         */
        private final List<String> seen = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return seen.contains(event);
        }

        public void await(String event) throws InterruptedException {
            idleUntil(() -> has(event));
        }

        public void clear() {
            seen.clear();
        }

        @Override
        public void onEventLogged(SdkException se, long deploymentId) {
            seen.add("error " + se.getCode());
        }

        @Override
        public void onStatusChanged(LocationFix fix) {
            seen.add("gps " + fix.getId() + " " + fix.getLatitude() + "," + fix.getLongitude());
        }

        @Override
        public void onEntriesLoaded(ArrayList<Beacon> beacons) {
            seen.add("batch " + beacons.size());
        }

        @Override
        public void onEntryDropped(Beacon beacon) {
            seen.add("zone " + beacon.getSpotId());
        }

        @Override
        public void onEntryAdded(Beacon beacon) {
            seen.add("entry " + beacon.getSpotId());
        }

        @Override
        public void onEntrySent(Beacon beacon) {
            seen.add("exit " + beacon.getSpotId());
        }

        @Override
        public void onEntryFailed(Beacon beacon) {
            seen.add("strongest " + beacon.getSpotId());
        }

        @Override
        public void onEntryExpired(long id) {
            seen.add("stopped " + id);
        }

        @Override
        public void onEntryRemoved(long id) {
            seen.add("started " + id);
        }
    }

    /**
     * getDeclaredField sees only fields the class itself declares, not inherited ones; the null
     * target works for static fields only.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the backend stand-in once, on a free port and a copy of its data, and points the SDK's
     * default base at it. Returns the data copy, which the server reads on every request.
     */
    public static Path startServer() throws Exception {
        // Runs once per JVM; later calls only reset the default base, which some tests point
        // elsewhere.
        if (dataDir == null) {
            Path source = Paths.get("stubs/server/data");
            Path copy = Files.createTempDirectory("api-data");
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk yields each directory before its contents, so directories exist
                // before files are copied in; REPLACE_EXISTING lets the root land on the temp
                // directory that already exists.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, copy.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            int port;
            // Port 0 asks the system for a free port, which is read and then released for the
            // server to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Launches ApiServer.java as a single-file source program with the same JDK's java,
            // passing port and data directory.
            Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/server/ApiServer.java", String.valueOf(port), copy.toString()).inheritIO().start();
            // The server process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls for the server up to 301 times, 100 ms apart, about 30 seconds, then rethrows
            // the last connection error.
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i > 300) throw e;
                    Thread.sleep(100);
                }
            }
            dataDir = copy;
            base = "http://127.0.0.1:" + port + "/";
        }
        System.setProperty("coresdk.api.base", base);
        return dataDir;
    }

    /** Runs the main looper, letting the SDK's threads work, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A deadline of 20 seconds of real time; each round runs due main-looper tasks, then
        // sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Android's part: Bluetooth LE present and on, location permitted and on. */
    public static BluetoothAdapter bluetoothAndLocationOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Returned so tests can turn Bluetooth off and on later.
        return adapter;
    }

    /** An iBeacon advertisement in the layout ScanService.parseBeacon reads: window, minor, aos. */
    public static byte[] iBeacon(String uuid, int window, int minor, int aos) {
        UUID id = UUID.fromString(uuid);
        // 9 header bytes, 16 UUID bytes, window, minor, a two-byte aos and one last byte: 30 in
        // all, matching the buffer. window and minor are cut to one byte and aos to a big-endian
        // short, so aos 300 is written as bytes 1 and 44.
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .put((byte) window).put((byte) minor).putShort((short) aos).put((byte) 0xC5).array();
    }

    /** The radio's part: hands a scan record to the callbacks the SDK registered. */
    public static void pushRecord(byte[] record, int rssi) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Every registered callback gets the same result, from a fixed device address with
        // timestamp 0; with no callbacks registered the record goes nowhere.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                    ScanRecord.parseFromBytes(record), rssi, 0));
        }
    }

    /** Android's part: starts the scan service the SDK asked for and delivers its commands. */
    public static void deliverServiceCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains all pending start requests; the service is created only for the first, and each
        // intent then reaches onStartCommand with a new start id, as Android reuses a running
        // service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (scanService == null) {
                scanService = Robolectric.buildService(ScanService.class, intent).create().get();
            }
            scanService.onStartCommand(intent, 0, ++startId);
        }
        // Runs whatever the commands posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the job scheduled under the tag as JobScheduler would. */
    public static JobService runJob(String tag) throws Exception {
        // Job ids are the hashCode of the tag, so tests name jobs by tag.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(tag.hashCode());
        assertNotNull("no job " + tag, job);
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // Only the job id and extras are filled; the returned service lets the caller watch for
        // the job's end through its shadow.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        return service;
    }
}
