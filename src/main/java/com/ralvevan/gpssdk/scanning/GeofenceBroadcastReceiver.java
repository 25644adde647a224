/*
 * Receives geofence transitions for the excluded fences that GeofenceManager registers through its
 * PendingIntent, and pauses or resumes location updates accordingly. Errors reported by the
 * geofencing event are logged by status-code name, and the broadcast is otherwise ignored.
 */
package com.ralvevan.gpssdk.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.module.ModuleInitializer;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.ralvevan.coresdk.utils.SdkLogger;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            SdkLogger.info("GeofenceBroadcastReceiver","Geofence " + intent.getAction());
            ModuleInitializer.init(context);
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if(geofencingEvent.hasError()){
                SdkLogger.error("GeofenceBroadcastReceiver",
                        GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
                return;
            }

            int transition = geofencingEvent.getGeofenceTransition();
            // Entering an excluded fence pauses tracking and leaving it resumes tracking; other
            // values are ignored.
            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER){
                SdkLogger.info("GeofenceBroadcastReceiver","Entered to geofence");
                // Pausing stops updates for all deployments at once, whichever fence was entered.
                GeofenceManager.getInstance(context).pauseTracking();
            }else if(transition == Geofence.GEOFENCE_TRANSITION_EXIT){
                SdkLogger.info("GeofenceBroadcastReceiver","Exited from geofence");
                // Resuming restarts tracking through resumeTracking for every configured
                // deployment, not only those that were paused.
                GeofenceManager.getInstance(context).resumeTracking();
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
