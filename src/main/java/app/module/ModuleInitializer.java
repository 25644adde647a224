/*
 * Called with any Context; both singletons are created only for their setup, the scanner first,
 * and the returned instances are not kept.
 */
package app.module;

import android.content.Context;

import app.ble.BeaconScanner;

import com.ralvevan.blesdk.scanning.ScanManager;

/**
 * Sets the SDK up in a process that Android started for one of the GPS module's entry points (its
 * job, the boot receiver, the geofence receiver): the client, and the scan manager whose receiver
 * hands each GPS fix on to the log manager and the app's listeners.
 */
public class ModuleInitializer {

    public static void init(Context context) {
        BeaconScanner.getInstance(context);
        ScanManager.getInstance();
    }
}
