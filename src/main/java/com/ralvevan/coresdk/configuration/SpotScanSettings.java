/*
 * Carries scan tuning values (window, interval, RSSI threshold and bounds, report interval, spot
 * limit, retries, timeout, batch size and two switches) through a Parcel. writeToParcel emits them
 * in field order, and the framework rebuilds an object through CREATOR, which calls the Parcel
 * constructor to read them back in the same order. Nothing is checked on either side, so a
 * receiver gets exactly the values the sender held; a fresh instance holds zeros and false apart
 * from schemaVersion.
 */
package com.ralvevan.coresdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The write order in writeToParcel must match the read order in the Parcel constructor exactly.
 * Booleans travel as one byte each, with 0 meaning false.
 */
public class SpotScanSettings implements Parcelable {

    /**
     * Written first, so a reader can see it before the remaining fields.
     */
    int schemaVersion = 1;

    int scanWindow;
    int scanInterval;
    int rssiThreshold;
    int reportInterval;
    int maxSpots;
    boolean enableBackground;

    int retryCount;

    int timeoutMs;

    int batchSize;

    boolean enableLogging;

    int minRssi;
    int maxRssi;

    public SpotScanSettings() {}

    /**
     * A new field must be read here at the same position where writeToParcel writes it.
     */
    protected SpotScanSettings(Parcel in) {
        schemaVersion = in.readInt();
        scanWindow = in.readInt();
        scanInterval = in.readInt();
        rssiThreshold = in.readInt();
        reportInterval = in.readInt();
        maxSpots = in.readInt();
        // Any nonzero byte reads as true, though writeToParcel only ever writes 1 or 0.
        enableBackground = in.readByte() != 0;
        retryCount = in.readInt();
        timeoutMs = in.readInt();
        batchSize = in.readInt();
        enableLogging = in.readByte() != 0;
        minRssi = in.readInt();
        maxRssi = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(schemaVersion);
        dest.writeInt(scanWindow);
        dest.writeInt(scanInterval);
        dest.writeInt(rssiThreshold);
        dest.writeInt(reportInterval);
        dest.writeInt(maxSpots);
        dest.writeByte((byte) (enableBackground ? 1 : 0));
        dest.writeInt(retryCount);
        dest.writeInt(timeoutMs);
        dest.writeInt(batchSize);
        dest.writeByte((byte) (enableLogging ? 1 : 0));
        dest.writeInt(minRssi);
        dest.writeInt(maxRssi);
    }

    /**
     * Android looks this field up by name when unmarshalling, so it must stay public, static and
     * called CREATOR.
     */
    public static final Creator<SpotScanSettings> CREATOR = new Creator<SpotScanSettings>() {
        @Override
        public SpotScanSettings createFromParcel(Parcel in) {
            return new SpotScanSettings(in);
        }

        @Override
        public SpotScanSettings[] newArray(int size) {
            return new SpotScanSettings[size];
        }
    };
}
