/*
 * Holds the timing, signal and GPS settings that control detection, and carries them across
 * Android Parcel boundaries. The fields are protected so a subclass can fill them:
 * SdkConfiguration.loadFromJson sets them from server JSON and appends its own fields to the
 * parcel form. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order with the same types, because a Parcel is read back strictly in the order it was written.
 * parseScanMode is a standalone helper that turns a text scan mode into an Android ScanSettings
 * constant.
 */
package com.ralvevan.coresdk.configuration;

import android.bluetooth.le.ScanSettings;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseConfiguration implements Parcelable {
    /**
     * When filled by SdkConfiguration.loadFromJson, these four hold milliseconds: the JSON gives
     * seconds, which are multiplied by 1000, so 5 becomes 5000.
     */
    protected int minIn;
    protected int minOut;
    protected int minFound;
    protected int minLost;
    /**
     * The parser requires all four to be negative in the JSON, and SdkConfiguration.sanitize keeps
     * signalShort, signalMedium and signalFar within -127..0 inclusive; thresholdSignal gets no
     * range check there.
     */
    protected int thresholdSignal;
    protected int signalShort;
    protected int signalMedium;
    protected int signalFar;
    /**
     * Not read from JSON; SdkConfiguration.loadFromJson copies it from the already sanitized minIn
     * as its last step.
     */
    protected int minSwitchTime;

    protected boolean gpsEnabled;
    /**
     * Unlike minIn and the others, this value and gpsFetchRestartAfterDisabled are not scaled by
     * 1000 when loaded, and sanitize raises any value below 60000 up to 60000.
     */
    protected int gpsFetchFrequency;
    protected int gpsFetchDistance;
    /**
     * Start and stop times are "hour:minute" strings; sanitize falls back to "00:00" and "23:59"
     * when a value does not parse.
     */
    protected String gpsFetchStartTime;
    protected String gpsFetchStopTime;
    protected boolean gpsDisableWhenNearBeacon;
    protected int gpsFetchRestartAfterDisabled;
    /**
     * The exclusion values are kept as raw strings, "[]" by default, and are not parsed anywhere
     * in this class.
     */
    protected String gpsExcludeGeofences;
    protected boolean gpsExcludeGeofencesAllowExternal;
    protected String gpsExcludeDates;
    protected boolean gpsExcludeDatesAllowExternal;
    protected String gpsExcludeDays;
    protected boolean gpsExcludeDaysAllowExternal;

    /**
     * Every field keeps its Java default here: zero ints, false booleans and null strings.
     */
    public BaseConfiguration() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any new field must be
     * added at the same position in both methods; SdkConfiguration reads its own fields right
     * after this returns.
     */
    protected BaseConfiguration(Parcel in) {
        minIn = in.readInt();
        minOut = in.readInt();
        minFound = in.readInt();
        minLost = in.readInt();

        thresholdSignal = in.readInt();
        signalShort = in.readInt();
        signalMedium = in.readInt();
        signalFar = in.readInt();

        minSwitchTime = in.readInt();

        // Booleans travel as a single byte, and any nonzero byte reads back as true.
        gpsEnabled = in.readByte() == 0 ? false : true;
        gpsFetchFrequency = in.readInt();
        gpsFetchDistance = in.readInt();
        // Parcel.readString returns null when null was written, so these string fields can
        // round-trip as null.
        gpsFetchStartTime = in.readString();
        gpsFetchStopTime = in.readString();
        gpsDisableWhenNearBeacon = in.readByte() == 0 ? false : true;
        gpsFetchRestartAfterDisabled = in.readInt();
        gpsExcludeGeofences = in.readString();
        gpsExcludeGeofencesAllowExternal = in.readByte() == 0 ? false : true;
        gpsExcludeDates = in.readString();
        gpsExcludeDatesAllowExternal = in.readByte() == 0 ? false : true;
        gpsExcludeDays = in.readString();
        gpsExcludeDaysAllowExternal = in.readByte() == 0 ? false : true;
    }

    /**
     * Maps a scan mode name to Android's scan mode. Unknown names and null give SCAN_MODE_BALANCED.
     * equals is called on the constant, so a null argument does not throw.
     */
    public static int parseScanMode(String scanMode) {
        if ("LOW_POWER".equals(scanMode)) {
            return ScanSettings.SCAN_MODE_LOW_POWER;
        }

        if ("BALANCED".equals(scanMode)) {
            return ScanSettings.SCAN_MODE_BALANCED;
        }

        if ("LOW_LATENCY".equals(scanMode)) {
            return ScanSettings.SCAN_MODE_LOW_LATENCY;
        }

        // Unrecognised names, including lowercase spellings such as "low_power", fall back to the
        // balanced mode.
        return ScanSettings.SCAN_MODE_BALANCED;
    }

    public String getGpsExcludeDates() {
        return gpsExcludeDates;
    }

    public String getGpsExcludeDays() {
        return gpsExcludeDays;
    }

    public String getGpsExcludeGeofences() {
        return gpsExcludeGeofences;
    }

    public int getGpsFetchDistance() {
        return gpsFetchDistance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGpsFetchFrequency() {
        return gpsFetchFrequency;
    }

    public String getGpsFetchStartTime() {
        return gpsFetchStartTime;
    }

    public String getGpsFetchStopTime() {
        return gpsFetchStopTime;
    }

    public int getMinFound() {
        return minFound;
    }

    public int getMinIn() {
        return minIn;
    }

    public int getMinLost() {
        return minLost;
    }

    public int getMinOut() {
        return minOut;
    }

    public int getMinSwitchTime() {
        return minSwitchTime;
    }

    public int getSignalFar() {
        return signalFar;
    }

    public int getSignalMedium() {
        return signalMedium;
    }

    public int getSignalShort() {
        return signalShort;
    }

    public int getThresholdSignal() {
        return thresholdSignal;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    @Override
    public String toString() {
        return "\nminIn : " + minIn
                + "\nminOut : " + minOut
                + "\nminFound : " + minFound
                + "\nminLost : " + minLost
                + "\nthresholdSignal : " + thresholdSignal
                + "\nsignalShort : " + signalShort
                + "\nsignalMedium : " + signalMedium
                + "\nsignalFar : " + signalFar
                + "\nminSwitchTime : " + minSwitchTime
                + "\ngpsEnabled : " + gpsEnabled
                + "\ngpsFetchFrequency : " + gpsFetchFrequency
                + "\ngpsFetchDistance : " + gpsFetchDistance
                + "\ngpsFetchStartTime : " + gpsFetchStartTime
                + "\ngpsFetchStopTime : " + gpsFetchStopTime
                + "\ngpsDisableWhenNearBeacon : " + gpsDisableWhenNearBeacon
                + "\ngpsFetchRestartAfterDisabled : " + gpsFetchRestartAfterDisabled
                + "\ngpsExcludeGeofences : " + gpsExcludeGeofences
                + "\ngpsExcludedGeofencesAllowExternal : " + gpsExcludeGeofencesAllowExternal
                + "\ngpsExcludeDates : " + gpsExcludeDates
                + "\ngpsExcludeDatesAllowExternal : " + gpsExcludeDatesAllowExternal
                + "\ngpsExcludeDays : " + gpsExcludeDays
                + "\ngpsExcludeDaysAllowExternal : " + gpsExcludeDaysAllowExternal
                ;
    }

    /**
     * Android rebuilds instances through this static field. SdkConfiguration declares its own
     * CREATOR, so a parcel written by the subclass is rebuilt with its extra fields.
     */
    public static final Creator<BaseConfiguration> CREATOR = new Creator<BaseConfiguration>() {
        @Override
        public BaseConfiguration createFromParcel(Parcel in) {
            return new BaseConfiguration(in);
        }

        @Override
        public BaseConfiguration[] newArray(int size) {
            return new BaseConfiguration[size];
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
        // The write order must mirror the Parcel constructor exactly; SdkConfiguration calls this
        // first and then appends its own fields.
        dest.writeInt(minIn);
        dest.writeInt(minOut);
        dest.writeInt(minFound);
        dest.writeInt(minLost);

        dest.writeInt(thresholdSignal);
        dest.writeInt(signalShort);
        dest.writeInt(signalMedium);
        dest.writeInt(signalFar);

        dest.writeInt(minSwitchTime);

        // Each boolean is written as one byte, 1 or 0, which matches the nonzero test used when
        // reading.
        dest.writeByte((byte) (gpsEnabled ? 1 : 0));
        dest.writeInt(gpsFetchFrequency);
        dest.writeInt(gpsFetchDistance);
        dest.writeString(gpsFetchStartTime);
        dest.writeString(gpsFetchStopTime);
        dest.writeByte((byte) (gpsDisableWhenNearBeacon ? 1 : 0));
        dest.writeInt(gpsFetchRestartAfterDisabled);
        dest.writeString(gpsExcludeGeofences);
        dest.writeByte((byte) (gpsExcludeGeofencesAllowExternal ? 1 : 0));
        dest.writeString(gpsExcludeDates);
        dest.writeByte((byte) (gpsExcludeDatesAllowExternal ? 1 : 0));
        dest.writeString(gpsExcludeDays);
        dest.writeByte((byte) (gpsExcludeDaysAllowExternal ? 1 : 0));
    }
}
