package com.ralvevan.coresdk.configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ralvevan.coresdk.logging.LogManager;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CoreClient;
import app.core.SdkException;

/**
 * Singleton that holds one parsed configuration per deployment id, tells registered listeners when
 * a fetch succeeds or fails, and schedules the poll job for each deployment.
 */
public class ConfigurationManager implements ConfigurationApi{
    /**
     * Volatile so the double-checked lock in ensureInstance works; other threads then see the
     * assigned reference without taking the lock.
     */
    private static volatile ConfigurationManager instance;

    /**
     * Rather than just keeping a set of instances of observers we also keep a reference count per instance
     */
    private final ArrayList<ConfigurationListener> observers = new ArrayList<>();
    /**
     * Counts are keyed by the listener's hashCode. Each registration adds one, and each
     * notification takes one away. A listener registered three times is called on three
     * notifications and then dropped.
     */
    private final Map<Integer, Integer> observerRefCounts = new HashMap<>();

    /**
     * Keyed by deployment id. This also holds configurations restored with skipSave, so it is not
     * a mirror of what is stored.
     */
    protected final HashMap<Long, SdkConfiguration> configurations = new HashMap<>();
    private FirebaseJobDispatcher jobDispatcher;

    /**
     * Create a new ConfigurationManager instance
     */
    private ConfigurationManager() {
    }

    /**
     * Register a listener on this configuration manager.
     * if this is the first time this listener has been registered against the configmanager
     * then it will be added to the notification list.
     * each registration is ref counted against this
     *
     * @param listener the listener to bind to (or obtain a reference to)
     * @return the config manager instance
     */
    public static ConfigurationManager register(final ConfigurationListener listener) {
        // Creates the singleton if needed before the static field is used.
        getInstance();
        instance.addObserver(listener);
        return instance;
    }

    /**
     * Ensures there is an instance available for the ConfigManager
     */
    private static void ensureInstance() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    ConfigurationManager manager = new ConfigurationManager();
                    // The job dispatcher is built from the context held by the CoreClient
                    // instance, before the manager is published.
                    final CoreClient coreClient = CoreClient.getInstance(null);
                    manager.jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(coreClient.context));
                    instance = manager;
                }
            }
        }
    }

    /**
     * ensures there is an instance and it is returned
     *
     * @return singleton configuration manager instance
     */
    public static ConfigurationManager getInstance() {
        ensureInstance();
        return instance;
    }

    public SdkConfiguration loadConfiguration(long deploymentId, JSONObject configuration) throws ConfigurationException {
        return loadConfigurationAndSave(deploymentId, configuration, false);
    }

    /**
     * load a configuration from a json object using the passed in deploymentId.
     *
     * @param deploymentId a deployment Id / project id
     * @param configuration the config as a json object (not string)
     * @param skipSave true to keep the configuration in memory only
     * @return the parsed configuration object
     * @throws ConfigurationException if the passed in config is malformed
     */
    public SdkConfiguration loadConfigurationAndSave(long deploymentId, JSONObject configuration, boolean skipSave) throws ConfigurationException {
        if (configuration == null) {
            throw new ConfigurationException(2402);
        }

        // Both keys are required. This check runs before any preference is written, so a rejected
        // config leaves the scan preferences untouched.
        if (!configuration.has("configuration") || !configuration.has("devices")) {
            throw new ConfigurationException(2402);
        }

        String logUrl = configuration.optString("logServerURL");
        String uploadToken = configuration.optString("uploadToken");

        // Defaults to BALANCED only when the key is absent. An explicit empty string skips the
        // preference write but is still copied onto the configuration.
        String scanMode = configuration.optString("scanMode", "BALANCED");
        if(!TextUtils.isEmpty(scanMode))
        {
            Preferences.setStringPref("bcnsdk-scan-power-mode", scanMode);
        }

        int scanResultMode = configuration.optInt("scanResultMode", 1);
        // -1 keeps the stored preference as it is, but the value is still copied onto the
        // configuration object.
        if(-1 != scanResultMode)
        {
            Preferences.setLongPref("bcnsdk-scan-result-mode", scanResultMode);
        }

        SdkConfiguration configObj = ConfigurationParser.parseConfiguration(configuration.optJSONObject("configuration"));
        configObj.logServerURL = logUrl;
        configObj.uploadToken = uploadToken;
        configObj.scanMode = scanMode;
        configObj.scanResultMode = scanResultMode;

        //prefer the user set devices list, otherwise use the devices of the config
        SpotList deviceList = getInstance().getUserDevices(deploymentId);
        // A non-empty user device list wins. The config's own "devices" array is parsed only when
        // the user list is empty.
        if(deviceList.size() > 0)
        {
            //dont replace the original device list but add
            configObj.devices.addAll(deviceList);
        }else
        {
            configObj.devices.addAll(ConfigurationParser.parseDevices(deploymentId, configuration.optJSONArray("devices")));
        }

        // Replaces any earlier configuration for the same id, even when skipSave is true.
        configurations.put(deploymentId, configObj);
        if (!skipSave) {
            ConfigurationParser.saveConfiguration(deploymentId, configObj);
        }

        return configObj;
    }

    /**
     * Creates a list of spots or devices from a user provided Json string
     * @return the user provided devices, empty if there are none
     */
    public SpotList getUserDevices(long deploymentId)
    {

        String devices;
        SpotList devicesList = new SpotList();
        try
        {
            // Any failure here is printed and swallowed, so callers always get a list, empty on
            // error, and fall back to the config's devices.
            devices = Preferences.getStringPref("bcnsdk-user-devices-json-array", "");
            SdkLogger.info("userProvidedSpotList", "Devices Json - " + devices);

            if (!TextUtils.isEmpty(devices))
            {

                SpotList devs = ConfigurationManager.getInstance().parseUserDevices(deploymentId, devices);

                //Did we get any spots?
                if(devs != null && devs.size() > 0)
                {
                    //Add them
                    devicesList.addAll(devs);
                }
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        return devicesList;
    }

    /**
     * Malformed JSON gives an empty list, never null.
     */
    public SpotList parseUserDevices(long deploymentId, String devices)
    {
        SpotList spots = new SpotList();
        try
        {
            spots.addAll(ConfigurationParser.parseDevices(deploymentId, new JSONArray(devices)));
        }
        catch (Exception e)
        {
            SdkLogger.error("ConfigurationManager", "Failed to build spot list from provided string.");
            e.printStackTrace();
        }
        return spots;
    }

    /**
     * update the observer list and alert the observers to a fetched configuration(s)
     */
    @Override
    public void notifyObservers() {
        synchronized (observers) {
            // Null entries are purged first so the callbacks below never run on null.
            observers.removeAll(Collections.singleton((ConfigurationListener) null));
            final Iterator<ConfigurationListener> iterator = observers.iterator();
            while (iterator.hasNext()) {
                final ConfigurationListener observer = iterator.next();
                // The callback runs before the count is decremented. If it throws, iteration stops
                // and the remaining counts stay unchanged.
                observer.onSuccess();
                final Integer refCount = observerRefCounts.get(observer.hashCode()) - 1;
                if (refCount == 0) {
                    observerRefCounts.remove(observer.hashCode());
                    iterator.remove();
                } else {
                    observerRefCounts.put(observer.hashCode(), refCount);
                }
            }
        }
    }

    /**
     * cancels and reschedules the configuration poll job for a deployment
     *
     * @param deploymentId the deployment id to schedule polls for
     * @param syncTime the start of the execution window in seconds
     */
    public void scheduleJob(long deploymentId, int syncTime) {

        // Does nothing when no dispatcher was created.
        if (jobDispatcher == null) return;

        final String tag = ConfigSchedulerJobService.jobTag(deploymentId);
        SdkLogger.info("ConfigurationManager", "Cancelling job schedule " + tag);
        // Cancels by tag first so at most one poll job per deployment id is queued.
        jobDispatcher.cancel(tag);

        final Bundle bundle = new Bundle();
        // Each job carries its own deployment id in its extras.
        bundle.putLong("extra-bp-deployment-id", deploymentId);

        Job.Builder builder = jobDispatcher.newJobBuilder();
        builder.setService(ConfigSchedulerJobService.class);
        builder.setTag(tag);
        builder.setRecurring(true);
        builder.setLifetime(2);
        // The bounds are syncTime and syncTime + 10, e.g. 300 and 310.
        builder.setTrigger(Trigger.executionWindow(syncTime, syncTime + 10));
        builder.setReplaceCurrent(true);
        builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        builder.setConstraints(new int[]{2});
        builder.setExtras(bundle);
        Job job = builder.build();

        SdkLogger.info("ConfigurationManager", "Scheduling job " + tag + " in time window " + syncTime);
        jobDispatcher.schedule(job);
    }

    /**
     * restore project configurations from storage
     *
     * @param context the context to use for accessing storage
     */
    public void restoreConfigurations(Context context) {
        // Restores only into an empty map, so configurations already in memory are never
        // overwritten by stored ones.
        if (instance.configurations.size() == 0) {
            JSONArray projectArray = Preferences.getJsonArrayPref("bcnsdk-deployment-ids", new JSONArray());
            for (int i = 0; i < projectArray.length(); i++) {
                final long id = projectArray.optLong(i);
                JSONObject projectConfig = Preferences.getConfigObject(context, id);
                try {
                    // skipSave is true because this data was just read from storage. A failure on
                    // one id is logged and the loop moves on to the next.
                    instance.loadConfigurationAndSave(id, projectConfig, true);
                } catch (SdkException ex) {
                    SdkLogger.logException(ex);
                }
            }
        }
    }

    /**
     * Uses the same ref-count rule as notifyObservers, so a failure also uses up one registration.
     */
    @Override
    public void notifyError(final SdkException ex) {
        synchronized (observers) {
            observers.removeAll(Collections.singleton((ConfigurationListener) null));
            final Iterator<ConfigurationListener> iterator = observers.iterator();
            while (iterator.hasNext()) {
                final ConfigurationListener observer = iterator.next();
                observer.onFailure(ex);
                final Integer refCount = observerRefCounts.get(observer.hashCode()) - 1;
                if (refCount == 0) {
                    observerRefCounts.remove(observer.hashCode());
                    iterator.remove();
                } else {
                    observerRefCounts.put(observer.hashCode(), refCount);
                }
            }
        }
    }

    /**
     * Add an observer to the list of observers for configuration fetches.
     *
     * @param observer the notifier you wish to add
     */
    void addObserver(final ConfigurationListener observer) {
        synchronized (observers) {
            if (observer != null) {
                // Membership uses equals, but the count uses hashCode.
                if (!observers.contains(observer)) {
                    observers.add(observer);
                    observerRefCounts.put(observer.hashCode(), 1);
                } else {
                    int refCount = observerRefCounts.get(observer.hashCode());
                    observerRefCounts.put(observer.hashCode(), refCount + 1);
                }
            }
        }
    }

    /**
     * requests the configuration fetch for the given deployment ids
     *
     * @param deploymentIds the deployment id, or ids joined with commas, to fetch the configuration for
     */
    public void fetchConfiguration(String deploymentIds) {
        // Passes this manager as the ConfigurationApi for the fetch.
        ConfigurationApiManager.getInstance().fetchConfiguration(this, deploymentIds);
    }

    @Override
    public void applyConfigurations(JSONObject configJsonObject) {
        try {
            // The "configs" object must be keyed by decimal deployment ids. Long.parseLong throws
            // NumberFormatException for any other key.
            final JSONObject configs = configJsonObject.optJSONObject("configs");
            final LogManager logManager = LogManager.getInstance();
            final ConfigurationManager configManager = ConfigurationManager.getInstance();
            Iterator<String> projects = configs.keys();
            while (projects.hasNext()) {
                String key = projects.next();
                long deploymentId = Long.parseLong(key);

                // A failing project stops the loop. Projects already handled stay loaded and
                // scheduled, and listeners get notifyError instead of notifyObservers.
                SdkConfiguration configuration = loadConfiguration(deploymentId, configs.optJSONObject(key));
                long logSync = configuration.getLogSyncInterval();
                // Intervals are converted from milliseconds to seconds, e.g. 60000 becomes 60.
                logManager.scheduleJob(deploymentId, (int) (logSync / 1000));

                long syncTime = configuration.getSyncInterval();
                configManager.scheduleJob(deploymentId, (int) (syncTime / 1000));
            }
            notifyObservers();

        } catch (final SdkException ex) {
            notifyError(ex);
        }
    }

    public void reset() {
        final ConfigurationManager configMgr = ConfigurationManager.getInstance();
        // Jobs are cancelled before clearing, because the deployment ids come from the map itself.
        for (final long deploymentId : configMgr.getConfigurations().keySet()) {
            configMgr.cancelJob(deploymentId);
            LogManager.getInstance().cancelJob(deploymentId);
        }
        configMgr.clearConfigurations();
        Preferences.initDefaults();
    }

    /**
     * cancels a scheduled job
     *
     * @param deploymentId the deployment id to cancel the poll for
     */
    public void cancelJob(long deploymentId) {

        if (jobDispatcher == null) return;

        final String tag = ConfigSchedulerJobService.jobTag(deploymentId);
        SdkLogger.info("ConfigurationManager", "Cancelling job schedule " + tag);
        jobDispatcher.cancel(tag);
    }

    public SdkConfiguration getConfiguration(long deploymentId) {
        return configurations.get(deploymentId);
    }

    public void clearConfigurations() {
        configurations.clear();
    }

    /**
     * @return the current map of deployment id to configuration
     */
    public Map<Long, SdkConfiguration> getConfigurations() {
        // Returns the backing map itself, so changes made through it change the manager.
        return configurations;
    }

    /**
     * removes a configuration for the deployment id specified
     *
     * @param deploymentId a deployment id to delete the configuration for
     * @return true if the configuration was removed
     */
    public boolean removeConfiguration(long deploymentId) {
        try {
            // The stored copy is cleared even when no in-memory entry exists. Jobs are cancelled
            // only when one did.
            ConfigurationParser.clearStoredConfiguration(deploymentId);
            final boolean removed = configurations.remove(deploymentId) != null;
            if (removed) {
                cancelJob(deploymentId);
                LogManager.getInstance().cancelJob(deploymentId);
            }
            return removed;
        } catch (Exception ex) {
            SdkLogger.logException(ex);
            return false;
        }
    }

    /**
     * @return the current map of deployment id to configuration but as a list
     */
    public List<DeploymentConfiguration> listConfigurations() {
        // Order follows the HashMap and is unspecified.
        final List<DeploymentConfiguration> result = new ArrayList<>();
        for (Map.Entry<Long, SdkConfiguration> entry : configurations.entrySet()) {
            result.add(new DeploymentConfiguration(entry.getKey(), entry.getValue()));
        }
        return result;
    }
}
