/*
 * Builds a comma-separated spot-exit log line for a beacon when constructed, using the same field
 * layout as a spot-entry line.
 */
package com.ralvevan.coresdk.logging;

import android.text.TextUtils;

import app.core.Beacon;

public class SpotExitLog extends LogEntry {

    public SpotExitLog(Beacon beacon) {
        super(LogEventType.SPOT_EXIT_LOG, beacon.getDeploymentId());
        buildLine(beacon);
    }

    void buildLine(Beacon beacon) {
        String refId = "";
        String spotId = beacon.getSpotId();
        // Text after the <<#REFID>> marker becomes a trailing field and the part before it is the
        // spot id. For "A12<<#REFID>>R9" that gives A12 and R9. An empty remainder adds no field.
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
