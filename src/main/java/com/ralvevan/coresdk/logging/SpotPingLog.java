/*
 * Builds a comma-separated spot-ping log line for a beacon when constructed, with the same field
 * layout as entry and exit lines.
 */
package com.ralvevan.coresdk.logging;

import android.text.TextUtils;

import app.core.Beacon;

public class SpotPingLog extends LogEntry {

    public SpotPingLog(Beacon beacon) {
        super(LogEventType.SPOT_PING_LOG, beacon.getDeploymentId());
        buildLine(beacon);
    }

    void buildLine(Beacon beacon) {
        String refId = "";
        String spotId = beacon.getSpotId();
        // A marker splits the spot id into its id and a reference that is appended as a final
        // field. For example, "S1<<#REFID>>X" logs S1 and then X. A null spot id prints as null,
        // and no reference field is added.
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
