/*
 * Callbacks for logging activity: an event logged for a deployment, a location-fix status change,
 * and beacon entries being loaded, added, sent, failed, dropped, expired or removed.
 */
package com.ralvevan.coresdk.logging;

import java.util.ArrayList;

import app.core.Beacon;
import app.core.LocationFix;
import app.core.SdkException;

public interface LogListener {

    void onEventLogged(SdkException se, long deploymentId);

    void onStatusChanged(LocationFix locationFix);

    void onEntriesLoaded(ArrayList<Beacon> beacons);

    void onEntryDropped(Beacon beacon);

    void onEntryAdded(Beacon beacon);

    void onEntrySent(Beacon beacon);

    void onEntryFailed(Beacon beacon);

    void onEntryExpired(long id);

    void onEntryRemoved(long id);
}
