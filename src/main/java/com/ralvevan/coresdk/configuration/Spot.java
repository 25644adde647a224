/*
 * Parcelable records for spots, beacons and tracked beacons, layered by inheritance. Spot holds an
 * id, spotId, name and type. Beacon adds an identity parsed from seven id parts: a UUID plus major
 * and minor numbers. TrackedBeacon adds scan state. updateFrom copies identity and the latest RSSI
 * from a freshly scanned copy and derives a ProximityRange. tick advances its durations,
 * markReported and clearReport move it into and out of the reported state, and toSnapshot turns it
 * into an app.core.Beacon. In each class the parcel constructor reads the superclass fields first,
 * then its own, in the same order writeToParcel writes them.
 */
package com.ralvevan.coresdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.UUID;


/**
 * Equality needs a matching id and an equal, non-null spotId on both sides. hashCode uses only
 * spotId, so spots that are equal always share a hash.
 */
public class Spot implements Parcelable {
    protected long id;
    protected String spotId;
    protected String spotName;
    protected int type;

    public Spot() {
    }

    /**
     * Reads id, spotId, spotName and type in writeToParcel order; subclasses call this first and
     * then read their own fields.
     */
    protected Spot(Parcel in) {
        id = in.readLong();
        spotId = in.readString();
        spotName = in.readString();
        type = in.readInt();
    }

    public long getId() {
        return id;
    }

    /**
     * Copies only the descriptive fields; this object's id stays as it was.
     */
    public void copyFrom(Spot.Beacon.TrackedBeacon device) {
        spotId = device.spotId;
        spotName = device.spotName;
        type = device.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Spot) {
            Spot device = (Spot) obj;
            // A null spotId on either side gives false; e.g. id 5 with the same spotId on both
            // sides is equal, ids 5 and 6 with that spotId are not.
            return device.id == id && device.spotId != null && device.spotId.equals(spotId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Without a spotId the identity hash is used, which stays consistent because equals never
        // matches such a spot.
        if (spotId != null) {
            return spotId.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "spotId : " + spotId + "\nspotName : " + spotName + "\ntype : " + type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that Spot(Parcel) reads back; subclasses append
        // their values after these four.
        dest.writeLong(id);
        dest.writeString(spotId);
        dest.writeString(spotName);
        dest.writeInt(type);
    }

    /**
     * Rebuilds a plain Spot from the four base values only; a parcelled Beacon must be read with
     * Beacon.CREATOR to get its extra fields.
     */
    public static final Creator<Spot> CREATOR = new Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel in) {
            return new Spot(in);
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };

    /**
     * A spot with a beacon identity: a UUID, its two 64-bit halves kept for the field-by-field
     * comparison in sameIdAs, and major and minor numbers.
     */
    @SuppressWarnings("unused")
    public static class Beacon extends Spot {
        String idString;
        UUID uuid;
        long uuidMostBits;
        long uuidLeastBits;
        long major;
        long minor;

        public Beacon() {
        }

        /**
         * Reads the Spot fields first, then the beacon fields in writeToParcel order; the UUID
         * travels as a Serializable.
         */
        protected Beacon(Parcel in) {
            super(in);
            idString = in.readString();
            uuid = (UUID) in.readSerializable();
            uuidMostBits = in.readLong();
            uuidLeastBits = in.readLong();
            major = in.readLong();
            minor = in.readLong();
        }

        /**
         * Overwrites all four Spot fields and returns this so the call can be chained.
         */
        Beacon initSpot(long id, String spotId, String spotName, int type) {
            this.id = id;
            this.spotId = spotId;
            this.spotName = spotName;
            this.type = type;
            return this;
        }

        /**
         * Expects five UUID groups followed by major and minor; e.g. parts
         * {g1,g2,g3,g4,g5,"1","2"} give UUID g1-g2-g3-g4-g5, major 1 and minor 2.
         */
        public Beacon parseBeaconIds(String idString, String[] beaconIds) {

            // A null array or any other part count leaves every field untouched and just returns
            // this.
            if (beaconIds != null && beaconIds.length == 7) {
                //join the beacon id parts back together.
                String uuidString = beaconIds[0] + "-" + beaconIds[1] + "-" + beaconIds[2] + "-" + beaconIds[3] + "-" + beaconIds[4];

                this.idString = idString; //store the string before parsing.
                // UUID.fromString throws IllegalArgumentException for a malformed UUID. It is not
                // caught here, so idString is already set while uuid and its halves are not.
                uuid = UUID.fromString(uuidString);
                uuidMostBits = uuid.getMostSignificantBits();
                uuidLeastBits = uuid.getLeastSignificantBits();
                try {
                    major = Integer.parseInt(beaconIds[5]);
                    minor = Integer.parseInt(beaconIds[6]);
                } catch (NumberFormatException e) {
                    SdkLogger.logException(e);
                    // A bad major or minor resets both to 0, so a major that did parse is not kept
                    // on its own.
                    major = 0;
                    minor = 0;
                }
            }
            return this;
        }

        /**
         * Copies every Spot and Beacon field from another beacon, including id, and the UUID
         * reference. TrackedBeacon state is not copied, which is why updateFrom copies times and
         * RSSI itself.
         */
        void copyBeacon(Spot.Beacon device) {
            id = device.id;
            spotId = device.spotId;
            spotName = device.spotName;
            idString = device.idString;
            uuid = device.uuid;
            uuidMostBits = device.uuidMostBits;
            uuidLeastBits = device.uuidLeastBits;
            major = device.major;
            minor = device.minor;
            type = device.type;
        }

        void setIdString(String idString) {
            this.idString = idString;
        }

        public String getIdString() {
            return idString;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality ignores the beacon identity. Two beacons with the same id and spotId are
            // equal even with different UUIDs; sameIdAs is what compares UUID, major and minor.
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return super.toString() + "\nidString : " + idString;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Spot fields come first, then these six in the order Beacon(Parcel) reads them.
            super.writeToParcel(dest, flags);
            dest.writeString(idString);
            dest.writeSerializable(uuid);
            dest.writeLong(uuidMostBits);
            dest.writeLong(uuidLeastBits);
            dest.writeLong(major);
            dest.writeLong(minor);
        }

        public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
            @Override
            public Beacon createFromParcel(Parcel in) {
                return new Beacon(in);
            }

            @Override
            public Beacon[] newArray(int size) {
                return new Beacon[size];
            }
        };

        /**
         * A beacon plus the scan state used to decide when it is reported: time in range, time in
         * the current band, latest RSSI, and report flags.
         */
        @SuppressWarnings("unused")
        public static class TrackedBeacon extends Beacon {
            /**
             * Counts incrementCallCount calls since the last reset; incrementCallCount returns
             * true from the second call onward.
             */
            long callCount = 0;
            /**
             * These timestamps come from callers. updateFrom moves lastFoundTime only for readings
             * at or above the far threshold, but moves lastAliveTime on every reading.
             */
            long lastFoundTime = 0;
            long lastAliveTime = 0;
            /**
             * how long this beacon has been in range
             */
            long inDuration = 0;
            /**
             * the last RSSI, -127 when none was recorded
             */
            long lastRssi = -127;
            /**
             * flag to handle whether the IN event has been triggered for this beacon
             */
            boolean isReported = false;

            /**
             * flag whether the next report is due for the current device.
             */
            boolean awaitingReport = true;

            /**
             * the time at which the last report was made for this device
             */
            long reportTime = 0;

            /**
             * Set through setWindow and passed unchanged into the snapshot.
             */
            long window = 0;


            /**
             * the range at the last report or sync
             */
            ProximityRange reportedRange;

            /**
             * The current range
             */
            ProximityRange range = null;

            /**
             * Milliseconds in the current band. It is advanced by tick and reset to 0 whenever
             * updateFrom sees the band change.
             */
            long rangeDuration = 0;

            public TrackedBeacon() {
            }

            /**
             * Only the fields written in writeToParcel come back. awaitingReport, window, both
             * ranges and rangeDuration take their field defaults after unparcelling.
             */
            protected TrackedBeacon(Parcel in) {
                // The Spot and Beacon values must be read first because writeToParcel writes them
                // before these.
                super(in);
                callCount = in.readLong();
                lastFoundTime = in.readLong();
                lastAliveTime = in.readLong();
                inDuration = in.readLong();
                lastRssi = in.readLong();
                isReported = in.readByte() != 0;
                reportTime = in.readLong();
            }

            public void setWindow(long window) {
                this.window = window;
            }

            /**
             * After this, isRangeChangeDue returns false when it is passed the current range,
             * until the range moves again.
             */
            public void syncReportedRange() {
                reportedRange = range;
            }

            public ProximityRange getRange() {
                return range;
            }

            /**
             * Each call adds a fixed 1000 ms and ignores nowMillis, so the durations count calls,
             * not elapsed time; e.g. three calls make inDuration 3000, which isStable accepts.
             */
            public void tick(long nowMillis) {
                inDuration += 1000;
                rangeDuration += 1000;
            }

            /**
             * Takes identity and the latest reading from a scanned copy and keeps this object's
             * durations and report state. With far -90, mid -70 and close -55: RSSI -60 is MID and
             * moves lastFoundTime, while -95 is FAR and leaves lastFoundTime, so isStale can still
             * expire the beacon.
             */
            public void updateFrom(Beacon.TrackedBeacon scanned, int far, int mid, int close) {
                // copyBeacon also overwrites id and spotId, so after this, equals follows the
                // scanned copy.
                copyBeacon(scanned);
                if (scanned.lastRssi >= far) {
                    //update the last found time only if the rssi is at least far
                    lastFoundTime = scanned.lastFoundTime;
                }
                //update the last alive time
                lastAliveTime = scanned.lastAliveTime;
                lastRssi = scanned.lastRssi;
                ProximityRange nextRange = ProximityRange.fromRssi(scanned.lastRssi, far, mid, close);
                // rangeDuration restarts only on a real change of band; the first reading also
                // counts as a change, because range starts as null.
                if (range != nextRange) {
                    range = nextRange;
                    rangeDuration = 0;
                }
            }

            public boolean isReportedState() {
                return isReported;
            }

            /**
             * Compares milliseconds built up by tick; e.g. after five ticks inDuration is 5000, so
             * a minimum of 5000 is reached.
             */
            public boolean isInDurationReached(int minInRangeDuration) {
                return inDuration >= minInRangeDuration;
            }

            public long getLastRssi() {
                return lastRssi;
            }

            /**
             * True only while awaiting a report and once more than reportInterval ms have passed
             * since reportTime. With reportTime still 0, the first check passes for any nowMillis
             * above the interval.
             */
            public boolean shouldReport(long nowMillis, long reportInterval) {
                return awaitingReport && nowMillis - reportTime > reportInterval;
            }

            /**
             * Needs a band that differs from the last reported one and at least minSwitchMs in the
             * current band; e.g. reported MID, next SHORT, rangeDuration 2000 and a minimum of
             * 3000 gives false. Every call is logged.
             */
            public boolean isRangeChangeDue(ProximityRange nextRange, int minSwitchMs) {
                SdkLogger.info("Range Switch", "Range Change : " + reportedRange + " - " + nextRange + "\nrangeInDuration : " + rangeDuration + "\nminSwitchTime : " + minSwitchMs);

                return reportedRange != nextRange && rangeDuration >= minSwitchMs;
            }

            /**
             * Uses equals, so a different id or spotId, or a null lastBeacon, counts as a
             * different beacon. The interval test matches shouldReport but does not check
             * awaitingReport.
             */
            public boolean isReplacementDue(TrackedBeacon lastBeacon, long nowMillis, int reportInterval) {
                return !equals(lastBeacon) && nowMillis - reportTime > reportInterval;
            }

            /**
             * Ends the waiting state: shouldReport stays false until clearReport, and
             * reportedRange takes the current range.
             */
            public void markReported(long nowMillis) {
                isReported = true;
                awaitingReport = false;
                reportTime = nowMillis;
                reportedRange = range;
            }

            /**
             * Only a beacon that has already been reported can go stale; e.g. lastFoundTime 10000,
             * now 25000 and window 10000 give 15000 > 10000, so it is stale.
             */
            public boolean isStale(long nowMillis, long windowSize) {
                return !awaitingReport && isReported && nowMillis - lastFoundTime > windowSize;
            }

            /**
             * Compares the stored UUID halves plus major and minor, not id or spotId.
             */
            public boolean sameIdAs(Beacon.TrackedBeacon beaconSpot) {
                return beaconSpot.uuidMostBits == uuidMostBits &&
                        beaconSpot.uuidLeastBits == uuidLeastBits &&
                        beaconSpot.major == major &&
                        beaconSpot.minor == minor;
            }

            /**
             * Returns whether the beacon was in the reported state before clearing. isReported,
             * reportTime, lastRssi and both ranges are left untouched.
             */
            public boolean clearReport() {
                boolean wasReported = !awaitingReport && isReported;
                callCount = 0;
                lastFoundTime = 0;
                lastAliveTime = 0;
                inDuration = 0;
                awaitingReport = true;
                rangeDuration = 0;
                return wasReported;
            }

            public void resetCallCount() {
                callCount = 0;
            }

            public void resetInDuration() {
                inDuration = 0;
            }

            /**
             * Clears inDuration as well as rangeDuration, so isStable and isInDurationReached
             * start over too.
             */
            public void resetRangeDuration() {
                rangeDuration = 0;
                inDuration = 0;
            }

            /**
             * Goes 0 to 1 and returns false on the first call after a reset, then 1 to 2 and
             * returns true.
             */
            public boolean incrementCallCount() {
                callCount++;
                return callCount > 1;
            }

            /**
             * Sets both timestamps to the same value, unlike updateFrom, which can move
             * lastAliveTime alone.
             */
            public void setLastFound(long timeFound) {
                lastFoundTime = timeFound;
                lastAliveTime = lastFoundTime;
            }

            public void setLastRssi(long rssi) {
                lastRssi = rssi;
            }

            public long getLastFoundTime() {
                return lastFoundTime;
            }

            public long getLastAliveTime() {
                return lastAliveTime;
            }

            /**
             * Three ticks, that is 3000 ms of inDuration, make a beacon stable.
             */
            public boolean isStable() {
                return inDuration >= 3000;
            }

            /**
             * -127 is also the field default, so a beacon that never got a reading has a null
             * range and RSSI 0 in its snapshot.
             */
            public app.core.Beacon toSnapshot() {
                if (-127 == lastRssi) {
                    //no rssi recorded, so no range is reported
                    return new app.core.Beacon(idString, id, spotId, spotName, null, 0, window, type);
                } else {
                    return new app.core.Beacon(idString, id, spotId, spotName, range, lastRssi, window, type);
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }

            @Override
            public String toString() {
                return super.toString() +
                        "\nlastFoundTime : " + lastFoundTime +
                        "\nlastAliveTime : " + lastAliveTime + "\ninDuration  : " + inDuration +
                        "\nlastFoundRssi  : " + lastRssi +
                        "\nisReportedEntry  : " + isReported +
                        "\nreportEntryTime  : " + reportTime;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // These go after the Spot and Beacon values, in the order TrackedBeacon(Parcel)
                // reads them; isReported travels as a byte of 1 or 0.
                super.writeToParcel(dest, flags);
                dest.writeLong(callCount);
                dest.writeLong(lastFoundTime);
                dest.writeLong(lastAliveTime);
                dest.writeLong(inDuration);
                dest.writeLong(lastRssi);
                dest.writeByte((byte) (isReported ? 1 : 0));
                dest.writeLong(reportTime);
            }

            public static final Creator<TrackedBeacon> CREATOR = new Creator<TrackedBeacon>() {
                @Override
                public TrackedBeacon createFromParcel(Parcel in) {
                    return new TrackedBeacon(in);
                }

                @Override
                public TrackedBeacon[] newArray(int size) {
                    return new TrackedBeacon[size];
                }
            };
        }
    }
}
