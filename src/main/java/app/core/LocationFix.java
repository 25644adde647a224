package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents the location of the entity.
 */
public class LocationFix implements Parcelable {
    private long id;
    private double latitude, longitude;
    private long timestamp;

    /**
     * Creates a new location fix instance.
     *
     * @param id        Id of the location fix
     * @param latitude  Latitude of the location fix
     * @param longitude Longitude of the location fix
     */
    public LocationFix(long id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        // The timestamp is the time this object is created, not a time supplied by the caller.
        // Unparcelling keeps the sender's timestamp.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, latitude, longitude, timestamp.
     */
    protected LocationFix(Parcel in) {
        id = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        timestamp = in.readLong();
    }

    /**
     * Get the timestamp of the location.
     *
     * @return timestamp of location
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // SimpleDateFormat.getInstance uses the default locale, so this text varies between
        // devices and is not meant for parsing.
        return "(" + latitude + ", " + longitude + ") - " + SimpleDateFormat.getInstance().format(new Date(timestamp));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(timestamp);
    }

    public static final Creator<LocationFix> CREATOR = new Creator<LocationFix>() {
        @Override
        public LocationFix createFromParcel(Parcel in) {
            return new LocationFix(in);
        }

        @Override
        public LocationFix[] newArray(int size) {
            return new LocationFix[size];
        }
    };
}
