/*
 * Turns a beacon sighting into one comma-separated spot-entry log line, tagged with the beacon's
 * deployment id and built once in the constructor.
 */
package com.ralvevan.coresdk.logging;

import android.text.TextUtils;

import app.core.Beacon;

public class SpotEntryLog extends LogEntry {

    public SpotEntryLog(Beacon beacon) {
        super(LogEventType.SPOT_ENTRY_LOG, beacon.getDeploymentId());
        // Build log message
        buildLine(beacon);
    }

    void buildLine(Beacon beacon) {
        String refId = "";
        String spotId = beacon.getSpotId();
        // The spot id may carry a reference after the <<#REFID>> marker: "A12<<#REFID>>R9" logs
        // spot id A12 and appends R9 as a last field. With no marker, a null spot id or nothing
        // after it, no field is appended.
        if (spotId != null && spotId.contains("<<#REFID>>")) {
            refId = spotId.substring(spotId.indexOf("<<#REFID>>")+ "<<#REFID>>".length()); //Extract refID
            spotId = spotId.substring(0, spotId.indexOf("<<#REFID>>"));
        }

        logMessage = super.getType().getValue() + ","
                + System.currentTimeMillis() + ","

                + spotId + ","
                + beacon.getId() + ","
                + beacon.getType() + ","
                + beacon.getRssi() + ","
                + beacon.getBattery()
                + (!TextUtils.isEmpty(refId) ? "," + refId : "");
    }
}
