/*
 * Extends the base settings with sync intervals, a log server URL, scan settings and the list of
 * tracked beacons, and builds itself from server JSON. loadFromJson reads the raw values and
 * scales seconds to milliseconds. applyDefaults then fills keys absent from the JSON, sanitize
 * replaces out-of-range values, and minSwitchTime is derived last. The parcel form writes the base
 * fields first and then this class's fields, in the same order on both sides.
 */
package com.ralvevan.coresdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class SdkConfiguration extends BaseConfiguration implements Parcelable {

    protected String logServerURL;
    protected long syncInterval;
    protected long logSyncInterval;
    protected String scanMode;
    protected int scanResultMode;
    /**
     * Starts as an empty list, so getDevices is non-null on a new instance; the Parcel constructor
     * replaces it with whatever was read.
     */
    protected SpotList devices = new SpotList();
    protected String uploadToken;

    public SdkConfiguration() {
    }

    /**
     * The base fields must be read first because writeToParcel writes them first; the fields below
     * follow the same order as their writes.
     */
    protected SdkConfiguration(Parcel in) {
        super(in);
        logServerURL = in.readString();
        syncInterval = in.readLong();
        logSyncInterval = in.readLong();
        scanMode = in.readString();
        scanResultMode = in.readInt();
        devices = in.readParcelable(SpotList.class.getClassLoader());
    }

    /**
     * Acts only on keys absent from the JSON. This matters mostly for fields read without a
     * fallback: a missing minIn loads as 0 * 1000 = 0 and is set to 5000 here. thresholdSignal
     * gets no default.
     */
    private void applyDefaults(JSONObject configuration) {
        if (!configuration.has("minIn")) {
            minIn = 5000;
        }

        if (!configuration.has("minOut")) {
            minOut = 30000;
        }

        if (!configuration.has("minFound")) {
            minFound = 60000;
        }

        if (!configuration.has("minLost")) {
            minLost = 120000;
        }

        if (!configuration.has("signalShort")) {
            signalShort = -45;
        }

        if (!configuration.has("signalMedium")) {
            signalMedium = -70;
        }
        if (!configuration.has("signalFar")) {
            signalFar = -90;
        }

        if (!configuration.has("syncInterval")) {
            // 30 * 60 * 1000 = 1,800,000 ms (30 minutes), well within int range before widening to
            // long.
            syncInterval = 30 * 60 * 1000;
        }

        if (!configuration.has("logSyncInterval")) {
            logSyncInterval = 30 * 60 * 1000;
        }

        if (!configuration.has("gpsEnable")) {
            gpsEnabled = false;
        }

        if (!configuration.has("gpsFetchFrequency")) {
            gpsFetchFrequency = 60 * 1000;
        }

        if (!configuration.has("gpsFetchDistance")) {
            gpsFetchDistance = 100;
        }

        if (!configuration.has("gpsFetchStartTime")) {
            gpsFetchStartTime = "00:00";
        }

        if (!configuration.has("gpsFetchStopTime")) {
            gpsFetchStopTime = "23:59";
        }

        if (!configuration.has("gpsDisableWhenNearBeacon")) {
            // This is the only boolean whose default is true.
            gpsDisableWhenNearBeacon = true;
        }

        if (!configuration.has("gpsFetchRestartAfterDisabled")) {
            gpsFetchRestartAfterDisabled = 10 * 60 * 1000;
        }

        if (!configuration.has("gpsExcludeGeofences")) {
            gpsExcludeGeofences = "[]";
        }

        if (!configuration.has("gpsExcludeGeofencesAllowExternal")) {
            gpsExcludeGeofencesAllowExternal = false;
        }

        if (!configuration.has("gpsExcludeDates")) {
            gpsExcludeDates = "[]";
        }

        if (!configuration.has("gpsExcludeDatesAllowExternal")) {
            gpsExcludeDatesAllowExternal = false;
        }

        if (!configuration.has("gpsExcludeDays")) {
            gpsExcludeDays = "[]";
        }

        if (!configuration.has("gpsExcludeDaysAllowExternal")) {
            gpsExcludeDaysAllowExternal = false;
        }
    }

    /**
     * Runs after applyDefaults and checks values already in milliseconds. Values below the
     * one-second floor are replaced by their defaults; for example, a JSON syncInterval of 0 gives
     * 0 ms and becomes 1,800,000.
     */
    private void sanitize() {
        // if value set by server is invalid, restore default
        if (1000 > syncInterval) {
            syncInterval = 30 * 60 * 1000; // 30 minutes
        }

        if (1000 > logSyncInterval) {
            logSyncInterval = 30 * 60 * 1000; // 30 minutes
        }

        // precondition : the value must be greater than or equal to 1 second.
        if (1000 > minIn) {
            minIn = 5000; // 5 seconds
        }
        // precondition : the value must be greater than or equal to 1 second.
        if (1000 > minOut) {
            minOut = 30000; // 30 seconds
        }

        // precondition : the value must be greater than or equal to 1 second.
        if (1000 > minFound) {
            minFound = 60000; // 60 seconds
        }

        if (1000 > minLost) {
            minLost = 120000; // 120 seconds
        }

        // signal values must lie between -127 and 0
        if (-127 > signalShort || signalShort > 0) {
            signalShort = -45;
        }

        if (-127 > signalMedium || signalMedium > 0) {
            signalMedium = -70;
        }
        if (-127 > signalFar || signalFar > 0) {
            signalFar = -90;
        }

        // Values below 60000 are raised to 60000 rather than restored to their defaults, so a
        // restart value of 30000 becomes 60000, not the 600000 default.
        if (60_000 > gpsFetchFrequency) {
            gpsFetchFrequency = 60_000;
        }

        if (60_000 > gpsFetchRestartAfterDisabled) {
            gpsFetchRestartAfterDisabled = 60_000;
        }

        // check gps start time
        String startTime = gpsFetchStartTime;
        // The field is set to the default before parsing, so any rejected or unparsable value
        // leaves the default. Hours 0..24 and minutes 0..60 are accepted as written: "7:5" and
        // "24:60" are kept, while "07:30:00" (three parts) and "ab:10" revert to "00:00".
        gpsFetchStartTime = "00:00";
        if (!TextUtils.isEmpty(startTime)) {
            String[] splits = startTime.split(":");
            if (splits.length == 2) {
                try {
                    int hour = Integer.parseInt(splits[0]);
                    int min = Integer.parseInt(splits[1]);
                    // check if hour and min is in range
                    if (hour < 0 || hour > 24 || min < 0 || min > 60) {
                        // Throwing sends out-of-range values through the same catch path as
                        // unparsable ones.
                        throw new NumberFormatException();
                    }
                    // all good, set start time
                    gpsFetchStartTime = startTime;
                } catch (NumberFormatException e) {
                    // invalid time assign default
                }
            }
        }

        // check gps stop time
        String stopTime = gpsFetchStopTime;
        // Applies the same rules as the start time, with "23:59" as the fallback.
        gpsFetchStopTime = "23:59";
        if (!TextUtils.isEmpty(stopTime)) {
            String[] splits = stopTime.split(":");
            if (splits.length == 2) {
                try {
                    int hour = Integer.parseInt(splits[0]);
                    int min = Integer.parseInt(splits[1]);
                    // check if hour and min is in range
                    if (hour < 0 || hour > 24 || min < 0 || min > 60) {
                        throw new NumberFormatException();
                    }
                    // all good, set stop time
                    gpsFetchStopTime = stopTime;
                } catch (NumberFormatException e) {
                    // invalid time assign default
                }
            }
        }

    }

    /**
     * Because applyDefaults runs before sanitize, default values also pass through the range
     * checks, and minSwitchTime is copied from minIn only after sanitize so that it takes the
     * corrected value. Seconds become milliseconds here, so minIn 5 gives 5000.
     */
    void loadFromJson(JSONObject configurationJson) {
        logServerURL = configurationJson.optString("logServerURL");
        // The multiplication is done in long, so large intervals do not overflow as the int fields
        // above could.
        syncInterval = configurationJson.optLong("syncInterval") * 1000L;
        logSyncInterval = configurationJson.optLong("logSyncInterval") * 1000L;
        minIn = configurationJson.optInt("minIn") * 1000;
        minOut = configurationJson.optInt("minOut") * 1000;
        minFound = configurationJson.optInt("minFound") * 1000;
        minLost = configurationJson.optInt("minLost") * 1000;
        thresholdSignal = configurationJson.optInt("thresholdSignal");
        signalShort = configurationJson.optInt("signalShort");
        signalMedium = configurationJson.optInt("signalMedium");
        signalFar = configurationJson.optInt("signalFar");

        // The JSON key is "gpsEnable", not the field name; the saved form written by
        // ConfigurationParser uses the same key.
        gpsEnabled = configurationJson.optBoolean("gpsEnable", false);
        gpsFetchFrequency = configurationJson.optInt("gpsFetchFrequency", 60000);
        gpsFetchDistance = configurationJson.optInt("gpsFetchDistance", 100);
        gpsFetchStartTime = configurationJson.optString("gpsFetchStartTime", "00:00");
        gpsFetchStopTime = configurationJson.optString("gpsFetchStopTime", "23:59");
        gpsDisableWhenNearBeacon = configurationJson.optBoolean("gpsDisableWhenNearBeacon", true);
        gpsFetchRestartAfterDisabled = configurationJson.optInt("gpsFetchRestartAfterDisabled", 600000);
        gpsExcludeGeofences = configurationJson.optString("gpsExcludeGeofences", "[]");
        gpsExcludeGeofencesAllowExternal = configurationJson.optBoolean("gpsExcludeGeofencesAllowExternal", false);
        gpsExcludeDates = configurationJson.optString("gpsExcludeDates", "[]");
        gpsExcludeDatesAllowExternal = configurationJson.optBoolean("gpsExcludeDatesAllowExternal", false);
        gpsExcludeDays = configurationJson.optString("gpsExcludeDays", "[]");
        gpsExcludeDaysAllowExternal = configurationJson.optBoolean("gpsExcludeDaysAllowExternal", false);

        // apply defaults if needed
        applyDefaults(configurationJson);

        // sanitize configuration
        sanitize();

        // post initialization of dependencies
        minSwitchTime = minIn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLogServerURL() {
        return logServerURL;
    }

    public long getLogSyncInterval() {
        return logSyncInterval;
    }

    public String getScanMode() {
        return scanMode;
    }

    @Override
    public String toString() {
        // Prints the base fields followed by these; the device list and upload token are not
        // included.
        return super.toString()
                + "\nlogServerURL : " + logServerURL
                + "\nsyncInterval : "+ syncInterval
                + "\nlogSyncInterval : " + logSyncInterval
                + "\nscanMode : " + scanMode
                + "\nscanResultMode : " + scanResultMode
                ;
    }

    public int getScanResultMode() {
        return scanResultMode;
    }

    public SpotList getDevices() {
        return devices;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    /**
     * Hides the base CREATOR, so parcels written by this class are rebuilt with their extra
     * fields.
     */
    public static final Creator<SdkConfiguration> CREATOR = new Creator<SdkConfiguration>() {
        @Override
        public SdkConfiguration createFromParcel(Parcel in) {
            return new SdkConfiguration(in);
        }

        @Override
        public SdkConfiguration[] newArray(int size) {
            return new SdkConfiguration[size];
        }
    };

    /**
     * Writes the configuration to a parcel
     *
     * @param dest  the parcel to write to
     * @param flags flags about how the configuration should be written
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first to match the Parcel constructor, which calls super(in)
        // before reading the rest.
        super.writeToParcel(dest, flags);
        dest.writeString(logServerURL);
        dest.writeLong(syncInterval);
        dest.writeLong(logSyncInterval);
        dest.writeString(scanMode);
        dest.writeInt(scanResultMode);
        // The device list is nested as a Parcelable and read back with SpotList's class loader.
        dest.writeParcelable(devices, 0);
    }

    public String getUploadToken() {
        return uploadToken;
    }
}
