package com.ralvevan.coresdk.logging;

import com.ralvevan.coresdk.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Beacon;
import app.core.LocationFix;

public class GpsPointLog extends LogEntry {
    final LocationFix point;

    public GpsPointLog(final LocationFix point) {
        // The fix's id is passed as the deployment id. It decides which deployment's upload this
        // point joins and which custom-sense id is read below.
        super(LogEventType.GPS_POINT, point.getId());
        this.point = point;
        buildMessage(null);
    }

    void buildMessage(Beacon unused) {
        JSONObject finalObj = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("132", String.valueOf(point.getLatitude()));
            data.put("133", String.valueOf(point.getLongitude()));

            // Missing preferences give empty strings, so "deviceId" and "refId" are always
            // present.
            finalObj.put("deviceId", Preferences.getStringPref(Preferences.buildKey("bcnsdk-custom-sense-id-", getDeploymentId()), ""));
            finalObj.put("refId", Preferences.getStringPref("bcnsdk-reference-id", ""));

            finalObj.put("data", data);

            finalObj.put("batteryLevel","60");
            finalObj.put("lat", String.valueOf(point.getLatitude()));
            finalObj.put("lon", String.valueOf(point.getLongitude()));
            finalObj.put("time",String.valueOf(point.getTimestamp()) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logMessage = finalObj.toString();

    }
}
