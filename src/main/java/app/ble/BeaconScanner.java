/*
 * Starts beacon scanning for a deployment on top of the shared CoreClient singleton. getInstance
 * first makes sure the base client exists, because both scan methods refuse to run while
 * getCurrent() is null. The deployment overload runs on the client's single-thread executor. It
 * checks the client, the stored SDK expiry and the deployment's configuration, then registers the
 * listener and starts ScanManager. Its failures never reach the caller; they are logged and passed
 * to the listener with the deployment ID.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import app.core.CoreClient;
import app.core.SdkException;
import sdk.bootstrap.ErrorCodeException;

import com.ralvevan.blesdk.scanning.ScanException;
import com.ralvevan.blesdk.scanning.ScanManager;
import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.logging.LogListener;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

/**
 * BeaconScanner
 * <p/>
 * The main class for starting background scan.
 */
public class BeaconScanner extends CoreClient {

    // To avoid constant re-initialization from repeated calls to getInstance()
    @SuppressLint("StaticFieldLeak")
    private volatile static BeaconScanner instance;

    private BeaconScanner(Context context) {
        super(context);
    }

    public static BeaconScanner getInstance(Context context) {
        // Creates the base client and registers its receivers first, so getCurrent() is non-null
        // by the time scanning starts.
        CoreClient.getInstance(context);
        if (instance == null) {
            synchronized (BeaconScanner.class) {
                if (instance == null) {
                    if (context == null) {
                        throw new IllegalArgumentException("Context should not be null.");
                    }
                    instance = new BeaconScanner(context);
                }
            }
        }
        // instance.context already holds an application context, so differing hash codes mean a
        // different application context and the scanner is replaced.
        if (context != null && context.getApplicationContext().hashCode() != instance.context.hashCode()) {
            // Recreate the instance when the application context has changed.
            instance = new BeaconScanner(context);
        }
        return instance;
    }

    public void startScan(final long deploymentId, final LogListener listener) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getCurrent() == null) {
                        throw new ErrorCodeException(2401);
                    }

                    long current = System.currentTimeMillis();
                    long expires = Preferences.getLongPref("bcnsdk-config-sdk-expires", -1L);

                    // Expiry values -1 and 0 skip this check; for example, expires 1000 with a
                    // current time of 2000 throws code 2500.
                    if (current > expires && 0 != expires && -1 != expires) {
                        throw new ErrorCodeException(2500);
                    }

                    if (ConfigurationManager.getInstance().getConfigurations().get(deploymentId) == null) {
                        throw new ErrorCodeException(2402);
                    }

                    // The listener is registered first, so if that throws (for example below
                    // JELLY_BEAN_MR2) the scan is never started and the catch below reports the
                    // error.
                    if (listener != null) {
                        startScan(listener);
                    }
                    ScanManager.getInstance().startScan(deploymentId);
                } catch (SdkException e) {
                    SdkLogger.logException(e);

                    if (listener != null) {
                        listener.onEventLogged(e, deploymentId);
                    }
                } catch (Exception e) {
                    SdkLogger.logException(e);

                    if (listener != null) {
                        listener.onEventLogged(new ScanException(1), deploymentId);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and throws instead of notifying the listener.
     */
    public void startScan(LogListener listener) throws ErrorCodeException {
        if (getCurrent() == null) {
            throw new ErrorCodeException(2401);
        }

        // Check for API Level
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new ErrorCodeException(2002);
        }

        ScanManager.getInstance().addListener(listener);
    }

    @Override
    public void reset() {
        try {
            ConfigurationManager.getInstance().reset();
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

}
