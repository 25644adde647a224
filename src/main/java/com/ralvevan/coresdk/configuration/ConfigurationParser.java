/*
 * Converts between server JSON and SdkConfiguration, and between device JSON and tracked beacons.
 * parseConfiguration validates the required keys and their signs before loading the values.
 * parseDevices filters device entries by type and id shape, and records per-deployment sense ids
 * in Preferences. saveConfiguration serialises a configuration back into the server's shape,
 * converting times to seconds again, so the stored text can later be loaded by the same
 * loadFromJson path.
 */
package com.ralvevan.coresdk.configuration;

import android.text.TextUtils;

import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigurationParser {

    /**
     * Math.random is in [0, 1), so the result lies in [min, max) after the cast truncates; a draw
     * of 0.5 with the bounds used below gives 555555555555.
     */
    private static long randomInRange(long min, long max) {
        return (long) (Math.random() * (max - min) + min);
    }

    static SdkConfiguration parseConfiguration(JSONObject json) throws ConfigurationException {
        // Validation runs first, so loadFromJson only ever sees JSON that has every required key
        // with a value of the right sign.
        validateConfiguration(json);

        SdkConfiguration cfg = new SdkConfiguration();
        cfg.loadFromJson(json);

        return cfg;
    }

    /**
     * A null array yields an empty list; entries that are not JSON objects are skipped.
     */
    static SpotList parseDevices(long deploymentId, JSONArray array) {
        SpotList devices = new SpotList();

        if (null != array) {
            // check if the custom sense ID is already generated, store the value if not.
            String customSenseId = Preferences.getStringPref(Preferences.buildKey("bcnsdk-custom-sense-id-", deploymentId), "");
            if(customSenseId.isEmpty()) {
                // generate 12 digit random string for sense id
                customSenseId = String.valueOf(randomInRange(111111111111L, 999999999999L));
                Preferences.setStringPref(Preferences.buildKey("bcnsdk-custom-sense-id-", deploymentId), customSenseId);
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (null != obj) {
                    Spot.Beacon.TrackedBeacon device;
                    // Type 1002 and every type other than 4 both go through parseDevice; only type
                    // 4 is handled differently.
                    if(obj.optInt("type") == 1002){
                        device = parseDevice(deploymentId, obj);
                        if(null == device) { // skip invalid beacon
                            continue;
                        }
                    }else if (obj.optInt("type") == 4) {
                        // store cloud sense id
                        String cloudSenseId = obj.optString("deviceId");
                        Preferences.setStringPref(Preferences.buildKey("bcnsdk-cloud-sense-id-", deploymentId), cloudSenseId);
                        continue; // do not add cloud sense to device list
                    } else {
                        device = parseDevice(deploymentId, obj);
                        if(null == device) { // skip invalid beacon
                            continue;
                        }
                    }

                    devices.add(device);
                }
            }
        }

        return devices;
    }

    private static Spot.Beacon.TrackedBeacon parseDevice(long deploymentId, JSONObject device) {
        Spot.Beacon.TrackedBeacon beacon = null;

        if (null != device) {
            String deviceId = device.optString("deviceId");
            String spotId = device.optString("spotId");
            String spotName = device.optString("spotName");
            int type = device.optInt("type");
            // When spotType is absent, the device type is used as the spot type.
            int spotType = device.has("spotType") ? device.optInt("spotType") : type;

            // optString returns "" for a missing deviceId, which splits into one part and is
            // rejected. An id such as "a-b-c-d-e-f-g" gives the seven parts required. The
            // deployment id must also be positive, and spotId and spotName must be non-empty;
            // otherwise null is returned.
            String[] splits = deviceId.split("-");
            if (deploymentId > 0 && !TextUtils.isEmpty(spotId) && !TextUtils.isEmpty(spotName)
                    && splits.length == 7) {
                beacon = new Spot.Beacon.TrackedBeacon();
                beacon.parseBeaconIds(deviceId, splits);
                beacon.initSpot(deploymentId, spotId, spotName, spotType);
            }
        }
        return beacon;
    }

    private static JSONObject toJson(SdkConfiguration configuration) throws ConfigurationException {
        if (null != configuration) {
            JSONObject json = new JSONObject();
            JSONObject configurations = new JSONObject();
            JSONArray devices = new JSONArray();
            try {
                // Integer division converts milliseconds back to the seconds that loadFromJson
                // expects, so 1500 ms is stored as 1 and reloads as 1000.
                configurations.put("minIn", configuration.getMinIn() / 1000);
                configurations.put("minOut", configuration.getMinOut() / 1000);
                configurations.put("minFound", configuration.getMinFound() / 1000);
                configurations.put("minLost", configuration.getMinLost() / 1000);
                configurations.put("syncInterval", configuration.getSyncInterval() / 1000);
                configurations.put("logSyncInterval", configuration.getLogSyncInterval() / 1000);
                configurations.put("thresholdSignal", configuration.getThresholdSignal());
                configurations.put("signalFar", configuration.getSignalFar());
                configurations.put("signalMedium", configuration.getSignalMedium());
                configurations.put("signalShort", configuration.getSignalShort());
                // The key is "gpsEnable", matching what loadFromJson reads. The GPS values below
                // are stored unscaled because loadFromJson does not scale them either.
                configurations.put("gpsEnable", configuration.gpsEnabled);
                configurations.put("gpsFetchFrequency", configuration.gpsFetchFrequency);
                configurations.put("gpsFetchDistance", configuration.gpsFetchDistance);
                configurations.put("gpsFetchStartTime", configuration.gpsFetchStartTime);
                configurations.put("gpsFetchStopTime", configuration.gpsFetchStopTime);
                configurations.put("gpsDisableWhenNearBeacon", configuration.gpsDisableWhenNearBeacon);
                configurations.put("gpsFetchRestartAfterDisabled", configuration.gpsFetchRestartAfterDisabled);
                configurations.put("gpsExcludeGeofences", configuration.gpsExcludeGeofences);
                configurations.put("gpsExcludeGeofencesAllowExternal", configuration.gpsExcludeGeofencesAllowExternal);
                configurations.put("gpsExcludeDates", configuration.gpsExcludeDates);
                configurations.put("gpsExcludeDatesAllowExternal", configuration.gpsExcludeDatesAllowExternal);
                configurations.put("gpsExcludeDays", configuration.gpsExcludeDays);
                configurations.put("gpsExcludeDaysAllowExternal", configuration.gpsExcludeDaysAllowExternal);

                // Only deviceId, spotId, spotName and type are written per device; spotType is not
                // written.
                for (Spot.Beacon.TrackedBeacon device : configuration.getDevices()) {
                    JSONObject obj = new JSONObject();
                    obj.put("deviceId", device.idString);
                    obj.put("spotId", device.spotId);
                    obj.put("spotName", device.spotName);
                    obj.put("type", device.type);
                    devices.put(obj);
                }

                json.put("configuration", configurations);
                json.put("devices", devices);
                json.put("logServerURL", configuration.getLogServerURL());
                json.put("uploadToken", configuration.getUploadToken());
                json.put("scanMode", configuration.getScanMode());
                json.put("scanResultMode", configuration.getScanResultMode());

                return json;

            } catch (JSONException e) {
                // A JSONException is logged and then falls through to the 2402 throw below, the
                // same result as a null configuration.
                SdkLogger.logException(e);
            }
        }

        throw new ConfigurationException(2402);
    }

    static void clearStoredConfiguration(long deploymentId) {
        Preferences.removeDeployment(deploymentId);
    }

    static void saveConfiguration(long deploymentId, SdkConfiguration configuration)
            throws ConfigurationException {
        // toJson throws before anything is written, so a failed conversion leaves the stored
        // configuration unchanged.
        JSONObject json = toJson(configuration);
        storeConfiguration(deploymentId, json);
    }

    private static void storeConfiguration(long deploymentId, JSONObject configuration) {
        Preferences.saveConfig(deploymentId, configuration.toString());
    }

    private static void validateConfiguration(JSONObject configurations)
            throws ConfigurationException {

        // A null input, a missing key or a value on the wrong side of zero throws 2402.
        if (null == configurations) {
            throw new ConfigurationException(2402);
        }

        // The non-short-circuit & evaluates every has call, but the result is the same as with &&.
        boolean hasConfig = configurations.has("minIn")
                & configurations.has("minOut")
                & configurations.has("minFound")
                & configurations.has("minLost")
                & configurations.has("thresholdSignal")
                & configurations.has("signalFar")
                & configurations.has("signalMedium")
                & configurations.has("signalShort");

        // These checks run on the raw JSON in seconds, before scaling. optInt gives 0 for a
        // missing or non-numeric value, and 0 fails both tests. For example, minIn 1 passes and
        // later becomes 1000 ms, while thresholdSignal 0 is rejected.
        boolean validConfig = configurations.optInt("minIn") > 0
                & configurations.optInt("minOut") > 0
                & configurations.optInt("minFound") > 0
                & configurations.optInt("minLost") > 0
                & configurations.optInt("thresholdSignal") < 0
                & configurations.optInt("signalShort") < 0
                & configurations.optInt("signalMedium") < 0
                & configurations.optInt("signalFar") < 0;

        if (!hasConfig || !validConfig) {
            throw new ConfigurationException(2402);
        }
    }

}
