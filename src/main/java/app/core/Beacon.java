package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.coresdk.configuration.ProximityRange;

/**
 * Represents a beacon.
 * <p/>
 * This contains an id string that will be used to characterize each instance. Additionally, to support multiple
 * deployments, we also add deployment ID parameter.
 */
public class Beacon implements Parcelable {
    private final String id;
    private final long deploymentId;
    private final String spotId;
    private final String spotName;
    private final ProximityRange range;
    private final long rssi;
    private final long battery;
    private final int type;

    /**
     * Constructor to create a copy object.
     *
     * @param beacon the beacon to copy
     */
    public Beacon(Beacon beacon) {
        // Field-by-field copy; the range enum constant and the immutable strings are shared.
        this.id = beacon.id;
        this.deploymentId = beacon.deploymentId;
        this.spotId = beacon.spotId;
        this.spotName = beacon.spotName;
        this.range = beacon.range;
        this.rssi = beacon.rssi;
        this.battery = beacon.battery;
        this.type = beacon.type;
    }

    /**
     * Constructor to create a custom beacon object with initial values.
     *
     * @param id           id of the beacon
     * @param deploymentId deployment id of the beacon
     * @param spotId       spot id of the beacon
     * @param spotName     spot name of the beacon
     * @param range        proximity of the beacon
     * @param rssi         rssi of the beacon
     * @param battery      battery level of the beacon
     * @param type         type of beacon
     */
    public Beacon(String id, long deploymentId, String spotId, String spotName, ProximityRange range, long rssi, long battery, int type) {
        this.id = id;
        this.deploymentId = deploymentId;
        this.spotId = spotId;
        this.spotName = spotName;
        this.range = range;
        this.rssi = rssi;
        this.battery = battery;
        this.type = type;
    }

    /**
     * Must read in exactly the order writeToParcel writes. The type field is read last.
     */
    protected Beacon(Parcel in) {
        id = in.readString();
        deploymentId = in.readLong();
        spotId = in.readString();
        spotName = in.readString();
        int rangeOrdinal = in.readInt();
        // -1 restores a null range. Any other value indexes ProximityRange, so reordering its
        // constants changes what a parcel decodes to.
        range = rangeOrdinal == -1 ? null : ProximityRange.values()[rangeOrdinal];
        rssi = in.readLong();
        battery = in.readLong();
        this.type = in.readInt();
    }

    /**
     * Gets the battery level of the beacon.
     *
     * @return Battery level of the beacon
     */
    public long getBattery() {
        return battery;
    }

    /**
     * Gets the deployment id of the beacon.
     *
     * @return Deployment id of the beacon
     */
    public long getDeploymentId() {
        return deploymentId;
    }

    /**
     * Gets the id of the beacon.
     *
     * @return Id of the beacon
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the rssi of the beacon.
     *
     * @return Rssi of the beacon
     */
    public long getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the spot id of the beacon.
     *
     * @return Spot id of the beacon
     */
    public String getSpotId() {
        return spotId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the id only; deployment, spot, range, rssi, battery and type are ignored.
        // A beacon with a null id equals nothing, not even itself.
        return obj instanceof Beacon && ((Beacon) obj).id != null && ((Beacon) obj).id.equals(id);
    }

    /**
     * Get beacon type
     *
     * @return Type of beacon
     */
    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Falls back to identity hashing for a null id, which stays consistent with equals never
        // matching such a beacon.
        return id == null ? super.hashCode() : id.hashCode();
    }

    @Override
    public String toString() {
        return "id : " + id + "\ndeploymentId : " + deploymentId + "\nspotId : " + spotId + "\nspotName : " + spotName +
                "\nrange : " + range + "\nrssi : " + rssi + "\nbattery : " + battery + "\ntype : " + type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(deploymentId);
        dest.writeString(spotId);
        dest.writeString(spotName);
        // Stored as an ordinal with -1 for null, matching the decode in the Parcel constructor.
        dest.writeInt(range == null ? -1 : range.ordinal());
        dest.writeLong(rssi);
        dest.writeLong(battery);
        dest.writeInt(type);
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
}
