package app.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import sdk.bootstrap.CoreApiConnector;
import sdk.bootstrap.ErrorCodeException;
import sdk.bootstrap.ResultListener;
import sdk.bootstrap.ServerMode;
import app.net.HttpManager;

import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.configuration.DeploymentConfiguration;
import com.ralvevan.coresdk.configuration.SpotList;
import com.ralvevan.coresdk.logging.ClientInstallLog;
import com.ralvevan.coresdk.logging.LogManager;
import com.ralvevan.coresdk.utils.CoreSDKActionReceiver;
import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CoreClient
 * <p/>
 * The main class for connecting to the server. Supports both on-line and off-line mode.
 */
public class CoreClient {

    // To avoid constant re-initialization from repeated calls to getInstance()
    @SuppressLint("StaticFieldLeak")
    private volatile static CoreClient instance;

    public final Context context;
    private ExecutorService executor;
    private ServerMode mode;

    /**
     * Keeps only the application context, so this object never holds an activity. A null context
     * throws here, which is why getInstance checks for null first.
     */
    protected CoreClient(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context.getApplicationContext();
    }

    public static CoreClient getInstance(Context context) {
        if (instance == null) {
            synchronized (CoreClient.class) {
                if (instance == null) {
                    if (context == null) {
                        throw new IllegalArgumentException("Context should not be null.");
                    }
                    instance = new CoreClient(context);
                    instance.registerReceivers();
                }
            }
        }
        // Recreating builds a new executor and registers a fresh set of receivers. Tasks already
        // queued on the previous executor still run there.
        if (context != null && context.getApplicationContext().hashCode() != instance.context.hashCode()) {
            // Recreate the instance when the application context has changed.
            instance = new CoreClient(context);
            instance.registerReceivers();
        }
        return instance;
    }

    public static CoreClient getCurrent() {
        return instance;
    }

    /**
     * Reads everything through the static instance rather than this, so instance must already
     * point at the new object. Both getInstance paths assign it before calling.
     */
    private void registerReceivers() {
        Preferences.init(instance.context);
        LogDatabase.init(instance.context);
        ConfigurationManager.getInstance().restoreConfigurations(instance.context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.ralvevan.beaconplusbasesdk.RESUME_SCAN");

        ConnectivityManager connectivityManager = (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {

            // registerDefaultNetworkCallback exists from API 24. On those versions each available
            // network is relayed as a custom broadcast to the same receiver; older versions use
            // the system connectivity broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                filter.addAction("com.ralvevan.NET_AVAILABLE");
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        instance.context.sendBroadcast(new Intent("com.ralvevan.NET_AVAILABLE"));
                    }
                });
            } else {
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }
        }

        // Not exported: other apps can't reach it; the system's broadcasts and this app's own still do.
        ContextCompat.registerReceiver(instance.context, new CoreSDKActionReceiver(), filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Retrieves the list of deployment configurations.
     *
     * @return List of deployment configurations.
     */
    public List<DeploymentConfiguration> getDevices() throws ErrorCodeException {
        // Checks the static instance rather than this. Code 2401 is returned when no client was
        // ever created.
        if (instance != null) {
            return ConfigurationManager.getInstance().listConfigurations();
        }
        throw new ErrorCodeException(2401);
    }

    /**
     * Connect to the server with a deployment ID, API key and reference ID.
     *
     * @param mode          The operating mode.
     * @param baseUrl       Base url to skip forwarding
     * @param deploymentId  The deployment ID.
     * @param appSecret     The API key.
     * @param referenceId   The reference ID.
     * @param listener      The result listener to use.
     * @param additionalIds The additional deployments.
     * @param devicesJson   The json array string representation of devices.
     */
    public void connect(final ServerMode mode, final String baseUrl, final String deploymentId, final String appSecret,
                        final String referenceId, final long[] additionalIds, final String devicesJson,
                        final ResultListener listener) {
        // All connect work runs in order on the single-thread executor, so two calls never
        // interleave their preference writes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // The mode is stored as an ordinal, and the default 0 selects the first
                    // ServerMode constant. An ordinal out of range throws and is reported as 2102
                    // by the outer catch.
                    int oldMode = (int) Preferences.getLongPref("bcnsdk-mode", 0L);

                    if (ServerMode.values()[oldMode] != mode) {
                        // Reset the configuration. Trigger only if the previous and new mode is not the same.
                        ConfigurationManager.getInstance().reset();
                    }

                    // Register the new mode into memory.
                    boolean installLogAdded = Preferences.getBooleanPref("bcnsdk-flag-client-install-log", false);
                    Preferences.setLongPref("bcnsdk-mode", mode.ordinal());
                    // Add new install log
                    if (!installLogAdded) {
                        LogManager.getInstance().addLog(new ClientInstallLog());
                        Preferences.setBooleanPref("bcnsdk-flag-client-install-log", true);
                    }

                    // Offline mode skips the credential checks, the expiry and any server contact.
                    if (mode == ServerMode.WITHOUT_SERVER) {
                        CoreClient.this.mode = ServerMode.WITHOUT_SERVER;
                        listener.onReady();
                        return;
                    }

                    // Wrap the listener to track the server mode and report expiration
                    final AtomicBoolean expired = new AtomicBoolean(false);
                    final ResultListener oldListener = listener;
                    ResultListener newListener = new ResultListener() {
                        @Override
                        public void onReady() {
                            CoreClient.this.mode = ServerMode.WITH_SERVER;
                            oldListener.onReady();
                        }

                        @Override
                        public void onFailure(SdkException e) {
                            // Every failure clears the tracked mode and resets the configurations,
                            // after the caller has been notified.
                            CoreClient.this.mode = null;
                            if (expired.get()) {
                                oldListener.onFailure(new ErrorCodeException(2500));
                            } else {
                                oldListener.onFailure(e);
                            }
                            ConfigurationManager.getInstance().reset();
                        }
                    };

                    // -1 indicates that we should check with server first.
                    // 0 indicates that this is not bound by expiration date.

                    if (TextUtils.isEmpty(deploymentId)) {
                        // Routed through the wrapper, so an empty id or secret also clears the
                        // mode and resets the configurations.
                        newListener.onFailure(new ErrorCodeException(2102));
                        return;
                    }
                    if (TextUtils.isEmpty(appSecret)) {
                        newListener.onFailure(new ErrorCodeException(2102));
                        return;
                    }

                    // A null or empty reference id overwrites any earlier value with an empty
                    // string.
                    if (!TextUtils.isEmpty(referenceId)) {
                        Preferences.setStringPref("bcnsdk-reference-id", referenceId);
                    } else {
                        Preferences.setStringPref("bcnsdk-reference-id", "");
                    }

                    String additionalDeployments = HttpManager.toSortedCsv(additionalIds);
                    HttpManager.init(deploymentId, appSecret, additionalDeployments);

                    SdkLogger.info("bpsdk-init", "Devices Json - " + devicesJson);

                    // Devices JSON is parsed only against the first additional deployment. On an
                    // empty input or a parse failure, the stored array is cleared. If the parse
                    // succeeds but yields no ids, the stored values stay as they were.
                    if (!TextUtils.isEmpty(devicesJson) && additionalIds != null && additionalIds.length > 0) {
                        try {
                            SpotList userDevices = ConfigurationManager.getInstance().parseUserDevices(additionalIds[0], devicesJson);
                            if (userDevices != null && userDevices.size() > 0) {
                                Preferences.setLongPref("bcnsdk-user-deployment-id", additionalIds[0]);
                                Preferences.setStringPref("bcnsdk-user-devices-json-array", devicesJson);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Preferences.setStringPref("bcnsdk-user-devices-json-array", "");
                        }
                    } else {
                        Preferences.setStringPref("bcnsdk-user-devices-json-array", "");
                    }

                    if (!TextUtils.isEmpty(baseUrl)) {
                        Preferences.setStringPref("bcnsdk-base-url-to-skip-forwarding", baseUrl);
                    } else {
                        Preferences.setStringPref("bcnsdk-base-url-to-skip-forwarding", "");
                    }

                    boolean initialized = Preferences.getBooleanPref("bcnsdk-flag-initialized", false);

                    // If the sdk was already initialized and has not expired, just forward it to the result listener.
                    long expires = Preferences.getLongPref("bcnsdk-config-sdk-expires", -1L);
                    long current = System.currentTimeMillis();

                    // -1 with no initialized flag fetches from the server. 0, or a time not yet
                    // past, goes ready at once. Everything else re-fetches as expired. For
                    // example, -1 with the flag set falls to the last branch.
                    if (-1 == expires && !initialized) {
                        CoreApiConnector.attach(newListener).start();
                    } else if (0 == expires || current <= expires) {
                        // Refresh the tracked devices of the first deployment from the stored user devices.
                        if (additionalIds != null && additionalIds.length > 0) {
                            SpotList userDevices = ConfigurationManager.getInstance().getUserDevices(additionalIds[0]);
                            if (userDevices.size() > 0) {
                                SpotList fromMemory = ConfigurationManager.getInstance().getConfiguration(additionalIds[0]).getDevices();
                                // The list's contents are replaced in place rather than swapping
                                // in a new list.
                                fromMemory.clear();
                                fromMemory.addAll(userDevices);
                            }
                        }
                        newListener.onReady();
                    } else {
                        expired.set(true);
                        CoreApiConnector.attach(newListener).start();
                    }
                } catch (Exception e) {
                    // Unexpected errors go to the caller's listener as 2102, bypassing the
                    // wrapper, so the mode and configurations are left untouched.
                    SdkLogger.logException(e);
                    if (listener != null) {
                        listener.onFailure(new ErrorCodeException(2102));
                    }
                }
            }
        });
    }

    /**
     * Connect to the server with a deployment ID, API key and reference ID.
     *
     * @param mode          The operating mode.
     * @param deploymentId  The deployment ID.
     * @param appSecret     The API key.
     * @param referenceId   The reference ID.
     * @param listener      The result listener to use.
     * @param additionalIds The additional deployments.
     * @param devicesJson   The json array string representation of devices.
     */
    public void connect(final ServerMode mode, final String deploymentId, final String appSecret,
                        final String referenceId, final long[] additionalIds, final String devicesJson,
                        final ResultListener listener) {
        // An empty base URL clears any stored base URL.
        connect(mode, "", deploymentId, appSecret, referenceId, additionalIds, devicesJson, listener);
    }

    /**
     * Connect to the server with a deployment ID, API key and reference ID.
     *
     * @param mode          The operating mode.
     * @param deploymentId  The deployment ID.
     * @param appSecret     The API key.
     * @param referenceId   The reference ID.
     * @param listener      The result listener to use.
     * @param additionalIds The additional deployments.
     */
    public void connect(final ServerMode mode, final String deploymentId, final String appSecret,
                        final String referenceId, final long[] additionalIds, final ResultListener listener) {
        // An empty devices JSON clears any stored devices array.
        connect(mode, deploymentId, appSecret, referenceId, additionalIds, "", listener);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void reset() {
        try {
            ConfigurationManager.getInstance().reset();
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }
}
