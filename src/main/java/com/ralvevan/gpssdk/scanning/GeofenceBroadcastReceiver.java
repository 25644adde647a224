package com.ralvevan.gpssdk.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.module.ModuleInitializer;

import com.google.android.gms.location.g_2;
import com.ralvevan.coresdk.utils.SdkLogger;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            SdkLogger.info("GeofenceBroadcastReceiver","Geofence " + intent.getAction());
            ModuleInitializer.init(context);
            g_2 geofencingEvent = g_2.a(intent);
            if(geofencingEvent.c()){
                SdkLogger.error("GeofenceBroadcastReceiver",
                        com.google.android.gms.location.d_2.a(geofencingEvent.a()));
                return;
            }

            int transition = geofencingEvent.b();
            // As the log texts say, 1 is entry and 2 is exit. Entering an excluded fence pauses
            // tracking and leaving it resumes tracking; other values are ignored.
            if(transition == 1){
                SdkLogger.info("GeofenceBroadcastReceiver","Entered to geofence");
                GpsTracker.getInstance().pauseTracking();
            }else if(transition == 2){
                SdkLogger.info("GeofenceBroadcastReceiver","Exited from geofence");
                GpsTracker.getInstance().resumeTracking();
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
