/*
 * Reports in one int code whether Bluetooth LE and, from Android M on, location access are
 * available. It returns 0 when all checks pass, 2002 for missing or disabled Bluetooth, and 2001
 * for a missing location permission or disabled location providers.
 */
package sdk.bootstrap;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BleAvailabilityChecker {

    static private volatile BleAvailabilityChecker instance;

    private BleAvailabilityChecker() {
    }

    public static BleAvailabilityChecker getInstance() {
        if (instance == null) {
            synchronized (BleAvailabilityChecker.class) {
                if (instance == null)
                    instance = new BleAvailabilityChecker();
            }
        }
        return instance;
    }

    /**
     * Checks run in order and the first failure decides the code. Below JELLY_BEAN_MR2 the adapter
     * is never looked up, so the result is always 2002.
     */
    public int checkBleStatus(Context context) {
        int errorCode;
        // Check for BLE support
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            errorCode = 2002;
        } else {
            BluetoothAdapter adapter = null;
            // Initializes Bluetooth adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bluetoothManager.getAdapter();
            }
            if (adapter == null || !adapter.isEnabled()) {
                errorCode = 2002;
            } else {
                // From Android M on, fine location permission and at least one enabled location
                // provider are also required. Older versions skip both checks and return 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        errorCode = 2001;
                    } else {
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // Either the GPS or the network provider is enough; only both being off
                        // gives 2001.
                        if (!gps_enabled && !network_enabled) {
                            errorCode = 2001;
                        } else {
                            errorCode = 0;
                        }
                    }
                } else {
                    errorCode = 0;
                }
            }
        }
        return errorCode;
    }
}
