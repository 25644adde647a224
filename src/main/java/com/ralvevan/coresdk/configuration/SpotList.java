/*
 * A list of tracked beacons that carries scan settings, parcelled as the settings followed by the
 * typed list. mergeExisting and removeMatching both match by beacon identity through sameIdAs
 * rather than equals, and each stops at the first match.
 */
package com.ralvevan.coresdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SpotList extends ArrayList<Spot.Beacon.TrackedBeacon> implements Parcelable {
    /**
     * transient affects only Java serialization; parcelling still writes the settings explicitly.
     */
    transient SpotScanSettings settings;


    public SpotList() {
        settings = new SpotScanSettings();
    }

    private SpotList(Parcel in) {
        settings = in.readParcelable(SpotScanSettings.class.getClassLoader());
        // Fills this list in place through TrackedBeacon.CREATOR, so the elements come back as
        // TrackedBeacon.
        in.readTypedList(this, Spot.Beacon.TrackedBeacon.CREATOR);
    }

    /**
     * On a match, the passed spot takes the stored entry's id, spotId, name, type and idString;
     * the list itself is not changed.
     */
    public boolean mergeExisting(Spot.Beacon.TrackedBeacon spot) {
        final Object[] list = super.toArray();
        for (Object obj : list) {
            Spot.Beacon.TrackedBeacon beaconSpot = (Spot.Beacon.TrackedBeacon) obj;
            if (spot.sameIdAs(beaconSpot)) {

                spot.initSpot(beaconSpot.id, beaconSpot.spotId, beaconSpot.spotName, beaconSpot.type);

                spot.setIdString(beaconSpot.idString);
                return true;
            }
        }
        return false;
    }

    /**
     * @param beacon the beaconspot info to remove
     * @return true if removed successfully
     */
    public boolean removeMatching(Spot.Beacon.TrackedBeacon beacon) {
        final Object[] list = super.toArray();
        for (int i = 0; i < list.length; i++) {
            Spot.Beacon.TrackedBeacon beaconSpot = (Spot.Beacon.TrackedBeacon) list[i];
            if (beacon.sameIdAs(beaconSpot)) {
                // Removes by index, so the first entry with the same beacon identity goes even
                // when equals would not match it.
                super.remove(i);
                return true;
            }
        }
        return false;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(settings, 0);
        dest.writeTypedList(this);
    }

    public static final Creator<SpotList> CREATOR = new Creator<SpotList>() {
        @Override
        public SpotList createFromParcel(Parcel in) {
            return new SpotList(in);
        }

        @Override
        public SpotList[] newArray(int size) {
            return new SpotList[size];
        }
    };
}
