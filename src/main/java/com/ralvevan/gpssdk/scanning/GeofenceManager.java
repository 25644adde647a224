/*
 * Singleton that runs GPS tracking for each deployment within its daily time window, and pauses it
 * inside excluded geofences. startTracking reads the deployment's configuration and adds it to the
 * monitored list. It starts fused location updates when the current time is inside the window and
 * the day and date are not excluded. It then queues a job for the next start time, registers the
 * excluded fences and checks whether the device is already inside one. Each location update is
 * broadcast locally once per monitored GPS-enabled deployment, unless the point falls in one of
 * that deployment's excluded fences. GeofenceBroadcastReceiver and the boot receiver drive
 * pauseTracking and resumeTracking, and registered fence ids are kept in Preferences between runs.
 */
package com.ralvevan.gpssdk.scanning;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import app.core.LocationFix;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.ralvevan.coresdk.configuration.BaseConfiguration;
import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.configuration.SdkConfiguration;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton which would be used to start and stop location tracking
 */
public class GeofenceManager {

    private static final String TAG = "a";
    /**
     * Created on the first getInstance call. The context given then is kept for the process, and
     * later contexts are ignored.
     */
    private static GeofenceManager instance;
    final Context context;
    /**
     * Set by startLocationUpdates or handleIfAlreadyInsideFence, so it stays null until one of
     * them runs; pauseTracking checks for that.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Replaced by every startTracking call, so the interval, displacement and expiry come from the
     * deployment started most recently.
     */
    private LocationRequest locationRequest;
    private FirebaseJobDispatcher jobDispatcher;
    /**
     * Deployment ids whose fixes are broadcast. An id appears at most once, and the callback reads
     * the list on the main looper.
     */
    private ArrayList<Long> monitoredDeploymentIds = new ArrayList<>();
    private GeofencingClient geofencingClient;

    private GeofenceManager(Context context) {
        this.context = context;

        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        geofencingClient = LocationServices.getGeofencingClient(context);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult loc) {
                super.onLocationResult(loc);
                try {
                    // One update yields one LocationFix per monitored deployment, each checked
                    // against that deployment's own excluded fences. Deployments without a
                    // configuration or with GPS off get nothing.
                    Location lastLocation = loc.getLastLocation();

                    for (int i = 0; i < monitoredDeploymentIds.size(); i++) {
                        LocationFix locationFix = new LocationFix(monitoredDeploymentIds.get(i),
                                lastLocation.getLatitude(), lastLocation.getLongitude());

                        SdkLogger.info(TAG, "Location Callback results: " + locationFix);

                        boolean insideExcludedFence;
                        BaseConfiguration sdkConfiguration = ConfigurationManager.getInstance()
                                .getConfiguration(monitoredDeploymentIds.get(i));
                        if (sdkConfiguration != null && sdkConfiguration.isGpsEnabled()) {
                            insideExcludedFence = false;
                            JSONArray geoFenceJsonArray = new JSONArray(sdkConfiguration
                                    .getGpsExcludeGeofences());
                            SdkLogger.info(TAG, "onLocationResult # " + geoFenceJsonArray
                                    .toString());
                            for (int j = 0; j < geoFenceJsonArray.length(); j++) {
                                JSONObject obj = geoFenceJsonArray.optJSONObject(j);

                                double lat = obj.optDouble("latitude");
                                double lng = obj.optDouble("longitude");
                                int radius = obj.optInt("radius");

                                // Arguments interleave point and fence coordinates: device
                                // latitude, fence latitude, device longitude, fence longitude.
                                if (isWithinRadius(lastLocation.getLatitude(), lat, lastLocation
                                        .getLongitude(), lng, radius)) {
                                    insideExcludedFence = true;
                                }
                            }
                            // A point inside any one fence suppresses the broadcast for this
                            // deployment only. Receivers in the same process read the fix from the
                            // "extra-gps-point" extra.
                            if (!insideExcludedFence) {
                                Intent intent = new Intent(
                                        "com.ralvevan.beaconplusbasesdk.scanning.action.GPS_LOCATION_CHANGE");
                                intent.putExtra("extra-gps-point", locationFix);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception, for example from malformed fence JSON, ends the loop for this
                    // update, so later deployments in the list get no broadcast for it.
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Inside means strictly closer than the radius in meters: a point exactly 100 m from the
     * centre of a 100 m fence counts as outside.
     */
    private static boolean isWithinRadius(double pointLat, double lat, double pointLng, double lng, int
            radius) {

        if (Math.abs(distanceMeters(pointLat, pointLng, lat, lng)) >= radius) {
            return false;
        }
        return true;
    }


    /**
     * Uses the spherical law of cosines. The central angle in degrees times 60 gives nautical
     * miles, times 1.1515 gives statute miles, and the miles are then converted to meters. Points
     * one degree of latitude apart give 60 × 1.1515 = 69.09 miles, about 111,190 m. Identical
     * points return 0 without the trigonometry.
     */
    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {

        double theta = lng1 - lng2;

        if ((lat1 == lat2) && (lng1 == lng2)) {
            SdkLogger.info(TAG, "Distance calculated in meters is " + 0);
            return 0;
        }

        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math
                        .cos(Math.toRadians(theta));
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        dist = dist * 60 * 1.1515;

        // Convert miles to meters
        dist = dist * 1.609344 * 1000;

        SdkLogger.info(TAG, "Distance calculated in meters is " + dist);
        return dist;
    }

    /**
     * Synchronized so that simultaneous first calls create one instance. If the constructor
     * throws, the error is printed and null is returned, and the next call tries again.
     */
    public static synchronized GeofenceManager getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new GeofenceManager(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }


    /**
     * Package-level access to the log tag for other classes in this package.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Schedules the expiry for the gps location updates based on if the period spans across two
     * days
     */
    private void scheduleExpiry(int startHour, int startMin, int stopHour, int stopMin) {
        // Only hour and minute are set, so the calendar keeps today's date and the current
        // seconds. The expiry applies to the locationRequest created by startTracking, which must
        // exist before this runs and before startLocationUpdates submits it.
        Calendar stopTimeCal = new GregorianCalendar();
        stopTimeCal.set(Calendar.HOUR_OF_DAY, stopHour);
        stopTimeCal.set(Calendar.MINUTE, stopMin);

        // The 00:00–23:59 window gets no expiry, so updates run until they are stopped or paused.
        if (!(startHour == 0 && startMin == 0 && stopHour == 23 && stopMin == 59)) {
            // A stop time earlier than the start time means the window crosses midnight. For
            // 22:00–06:00, the expiry is 06:00 tomorrow, or today when it is not 06:00 yet.
            boolean occursToMorrow = (startHour > stopHour) || (startHour == stopHour && startMin >
                    stopMin);

            //If stop time is before start time, they must be spanning across two days
            if (occursToMorrow && stopTimeCal.getTimeInMillis() < System.currentTimeMillis()) {
                stopTimeCal.add(Calendar.DATE, 1);
            }

            // For a 09:00–17:00 window at 10:30, this is 6.5 hours: 23,400,000 ms, logged as 390
            // minutes.
            long millisToStop = stopTimeCal.getTimeInMillis() - System.currentTimeMillis();
            SdkLogger.info(TAG, "Configuring expiry after " + millisToStop / 1000 / 60 + " " +
                    "minutes");
            locationRequest.setExpirationDuration(millisToStop);
        }
    }

    /**
     * Schedules job for monitoring location in GPS enabled mode
     */
    private void scheduleJob(int startAfterSeconds, long deploymentId) {
        if (jobDispatcher == null) {
            return;
        }

        String jobTag = GPSStartSchedulerJobService.getJobTag(deploymentId);
        SdkLogger.info(TAG, "Cancelling job schedule " + jobTag);
        // Cancelling the tag first, together with replace-current, leaves at most one pending
        // start job per deployment.
        jobDispatcher.cancel(jobTag);

        Bundle jobBundle = new Bundle();
        // GPSStartSchedulerJobService reads this key back to know which deployment to start.
        jobBundle.putLong("extra-bp-deployment-id", deploymentId);

        Job.Builder jobBuilder = jobDispatcher.newJobBuilder();
        jobBuilder.setService(GPSStartSchedulerJobService.class);
        jobBuilder.setTag(jobTag);
        jobBuilder.setRecurring(false);
        jobBuilder.setLifetime(2);
        // The job may run between startAfterSeconds and ten seconds later; e.g. 46800 gives a
        // window from 13 hours to 13 hours and 10 seconds.
        jobBuilder.setTrigger(Trigger.executionWindow(startAfterSeconds, startAfterSeconds + 10));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setExtras(jobBundle);

        Job job = jobBuilder.build();
        SdkLogger.info(TAG, "Scheduling job " + jobTag + " in time window " +
                startAfterSeconds);
        jobDispatcher.schedule(job);
    }

    /**
     * If the current location falls inside one of the geofences, then stop the tracking
     */
    private void handleIfAlreadyInsideFence(final long deploymentId, final SdkConfiguration
            config) {
        // Asynchronous: the current-location request completes after startTracking has returned. A
        // fix inside any excluded fence then removes the deployment through stopTracking. Without
        // fine location permission, nothing is checked.
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                SdkLogger.info(TAG, "handleIfAlreadyInsideTheFence, not found permission " +
                        "ACCESS_FINE_LOCATION");
                return;
            }
            SdkLogger.info(TAG, "handleIfAlreadyInsideTheFence");
            // This replaces the client that startLocationUpdates may have set; stopTracking and
            // pauseTracking use whichever client was stored last.
            this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

            // Request a high accuracy location
            // using a priority
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
                // Cancellation listeners are not registered
                @Override
                public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
                    return this;
                }

                @Override
                public boolean isCancellationRequested() {
                    // The token never reports cancellation, so the request runs until it succeeds
                    // or fails.
                    return false;
                }
            }).addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    try {
                        JSONArray geoFenceJsonArray = new JSONArray(config
                                .getGpsExcludeGeofences());
                        SdkLogger.info(TAG, "handleIfAlreadyInsideTheFence # " +
                                geoFenceJsonArray.toString());
                        for (int j = 0; j < geoFenceJsonArray.length(); j++) {
                            JSONObject obj = geoFenceJsonArray.optJSONObject(j);

                            double lat = obj.optDouble("latitude");
                            double lng = obj.optDouble("longitude");
                            int radius = obj.optInt("radius");

                            if (isWithinRadius(location.getLatitude(), lat, location.getLongitude
                                    (), lng, radius)) {

                                // stopTracking removes the id by value, so a second matching fence
                                // calling it again changes nothing.
                                stopTracking(deploymentId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the geofences.
     */
    private void configureGeoFences(final SdkConfiguration config) {

        // Keeps the Play services geofences in step with the configuration. Only fences not in the
        // stored set are added, and stored ids missing from the new list are removed. The stored
        // set is rewritten only after a successful add or when the configuration has no fences.
        // Only JSONException is caught here, so other exceptions reach startTracking's caller.
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                SdkLogger.info(TAG, "configureGeoFences, not found permission " +
                        "ACCESS_FINE_LOCATION");
                return;
            }
            SdkLogger.info(TAG, "configureGeoFences");
            final List<Geofence> geoFenceList = new ArrayList<>();
            final Set<String> receivedGeoFencesToAdd = new HashSet<>();

            final Set<String> existingGeoFences = Preferences.getStringSetPref(
                    "bcnsdk-active-geo-fences");

            SdkLogger.info(TAG, "existingGeoFences # " + existingGeoFences.toString());

            JSONArray geoFenceJsonArray = new JSONArray(config.getGpsExcludeGeofences());

            SdkLogger.info(TAG, "geoFenceJsonArray # " + geoFenceJsonArray.toString());

            for (int j = 0; j < geoFenceJsonArray.length(); j++) {
                JSONObject obj = geoFenceJsonArray.optJSONObject(j);

                double lat = obj.optDouble("latitude");
                double lng = obj.optDouble("longitude");
                int radius = obj.optInt("radius");

                // The id is a plain concatenation of latitude, longitude and radius: 12.5, 77.25
                // and 100 give "12.577.25100". Changing a fence's position or radius therefore
                // yields a new id, and the old one is removed below.
                String geoFenceId = lat + String.valueOf(lng) + radius;

                receivedGeoFencesToAdd.add(geoFenceId);

                //We add only new geofences which are not already setup
                if (!existingGeoFences.contains(geoFenceId)) {
                    Geofence.Builder fenceBuilder = new Geofence.Builder();
                    fenceBuilder.setRequestId(geoFenceId);
                    fenceBuilder.setCircularRegion(lat, lng, radius);
                    fenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
                    // Both transitions are needed: GeofenceBroadcastReceiver pauses tracking on
                    // entry and resumes it on exit.
                    fenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                    geoFenceList.add(fenceBuilder.build());
                }

            }

            SdkLogger.info(TAG, "receivedGeoFencesToAdd # " + receivedGeoFencesToAdd.toString());
            SdkLogger.info(TAG, "preparedGeoFenceList # " + geoFenceList.toString());

            //Check if any of the previously set up fences were removed from list in new config.
            List<String> deletedFences = new ArrayList<>();
            for (String existingEntry : existingGeoFences) {
                if (!receivedGeoFencesToAdd.contains(existingEntry)) {
                    SdkLogger.info(TAG, "Removing geofence # " + existingEntry);
                    deletedFences.add(existingEntry);
                }
            }

            //If deleted fences were present, we need to turn it off
            if (!deletedFences.isEmpty()) {
                Task<Void> geofencingTask = geofencingClient
                        .removeGeofences(deletedFences);
                geofencingTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                });
                geofencingTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            //If no fences were received, the stored set is cleared
            if (receivedGeoFencesToAdd.isEmpty()) {
                Preferences.setStringSetPref("bcnsdk-active-geo-fences", receivedGeoFencesToAdd);
            }

            // With nothing new to add, the stored set keeps its earlier contents, apart from the
            // empty-configuration case above.
            if (geoFenceList.isEmpty()) {
                return;
            }

            GeofencingRequest.Builder requestBuilder =
                    new GeofencingRequest.Builder();
            // This also asks for an event at registration for where the device already is, so
            // tracking is paused or resumed right away.
            requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
            requestBuilder.addGeofences(geoFenceList);

            GeofencingRequest request = requestBuilder.build();

            if (ContextCompat.checkSelfPermission(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission
                            .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Task<Void> geofencingTask = geofencingClient.addGeofences(request,
                        getGeofencePendingIntent());
                geofencingTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        //Once geofence add request is handled successfully, then only we add it
                        // to persistent config.
                        Preferences.setStringSetPref("bcnsdk-active-geo-fences",
                                receivedGeoFencesToAdd);
                    }
                });
                geofencingTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (JSONException je) {
            je.printStackTrace();

        }

    }

    /**
     * We use a pending intent to handle broadcast for geofence events.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Request code 0 and the same Intent make every registration share one PendingIntent,
        // which FLAG_UPDATE_CURRENT updates rather than duplicating.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts location updates listener
     */
    private void startLocationUpdates(SdkConfiguration config) {
        SdkLogger.info(TAG, "Going to start requesting location updates.");
        // The fetch frequency sets both the normal and the fastest interval. The fetch distance is
        // the minimum movement in meters between updates.
        locationRequest.setInterval(config.getGpsFetchFrequency());
        locationRequest.setFastestInterval(config.getGpsFetchFrequency());
        locationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(config.getGpsFetchDistance());

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.build();

        // Updates arrive on the main looper at locationCallback, the one callback shared by all
        // deployments.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            SdkLogger.info(TAG, "Requesting to start location updates.");
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } else {
            SdkLogger.info(TAG, "Unable to request, not found permission " +
                    "ACCESS_FINE_LOCATION");
        }
    }

    /**
     * Starts location tracking for the given deployment
     */
    public void startTracking(long deploymentId) {
        // Does nothing when the deployment has no configuration or GPS is off. Otherwise it ends
        // by scheduling the next start, syncing the fences and checking the current position,
        // whether or not updates were started. Start and stop times are parsed as hour:minute; a
        // value without a colon, or with non-numeric parts, throws to the caller.
        SdkConfiguration configuration = ConfigurationManager.getInstance().getConfiguration
                (deploymentId);

        if (configuration == null || !configuration.isGpsEnabled()) {
            return;
        }

        // The id is added even outside the time window, and the callback reports fixes for every
        // listed id whenever updates run for any deployment.
        if (!monitoredDeploymentIds.contains(deploymentId)) {
            monitoredDeploymentIds.add(deploymentId);
        }

        // A new request is created for each call, and scheduleExpiry and startLocationUpdates then
        // configure it.
        this.locationRequest = LocationRequest.create();

        //Check start time
        Calendar startTimeCal = new GregorianCalendar();

        String gpsFetchStartTime = configuration.getGpsFetchStartTime();
        String gpsFetchStopTime = configuration.getGpsFetchStopTime();

        String[] startTimeArr = gpsFetchStartTime.split(":");
        String[] stopTimeArr = gpsFetchStopTime.split(":");

        int startHour = Integer.parseInt(startTimeArr[0]);
        int startMin = Integer.parseInt(startTimeArr[1]);

        int stopHour = Integer.parseInt(stopTimeArr[0]);
        int stopMin = Integer.parseInt(stopTimeArr[1]);

        // Minutes of the day. Inside the window means past the start and not yet at the stop; a
        // window across midnight (22:00–06:00) also holds the early hours before its stop, and
        // 00:00–23:59 holds the whole day, as in scheduleExpiry.
        int nowMinutes = startTimeCal.get(Calendar.HOUR_OF_DAY) * 60 + startTimeCal.get(Calendar.MINUTE);
        int startMinutes = startHour * 60 + startMin;
        int stopMinutes = stopHour * 60 + stopMin;
        boolean startPassed = nowMinutes >= startMinutes;
        boolean stopPassed = nowMinutes >= stopMinutes;
        boolean insideWindow = (startMinutes == 0 && stopMinutes == 23 * 60 + 59)
                || (startMinutes <= stopMinutes ? startPassed && !stopPassed : startPassed || !stopPassed);

        //Outside the window we start tracking only at the next start time, tomorrow's if today's
        //has passed
        if (!insideWindow) {
            // Example: for a 09:00–17:00 window at 20:00, both times have passed, so the start
            // moves to 09:00 tomorrow, about 13 hours ahead.
            startTimeCal.set(Calendar.HOUR_OF_DAY, startHour);
            startTimeCal.set(Calendar.MINUTE, startMin);
            if (startPassed) {
                startTimeCal.add(Calendar.DATE, 1);
            }
        } else {
            // The expiry is set before startLocationUpdates submits the request.
            scheduleExpiry(startHour, startMin, stopHour, stopMin);

            //Check if today marked as excluded
            boolean excludedDay = configuration.getGpsExcludeDays() != null && configuration
                    .getGpsExcludeDays().contains(startTimeCal.get(Calendar.DAY_OF_WEEK) + "");

            //Check if current date is present in exclude date list
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setCalendar(startTimeCal);
            String dateStr = dateFormat.format(startTimeCal.getTime());
            boolean excludedDate = configuration.getGpsExcludeDates() != null &&
                    configuration.getGpsExcludeDates().contains(dateStr);

            // An excluded day matches the weekday number as Calendar gives it, "1" for Sunday to
            // "7" for Saturday. An excluded date matches the local date written as yyyy-MM-dd with
            // US digits.
            if (!excludedDay && !excludedDate) {
                startLocationUpdates(configuration);
            }

            // Reached even on an excluded day, so the next start's job and the fences are still
            // set up. In the early hours of a window across midnight, that start is today.
            startTimeCal.set(Calendar.HOUR_OF_DAY, startHour);
            startTimeCal.set(Calendar.MINUTE, startMin);
            if (startPassed) {
                startTimeCal.add(Calendar.DATE, 1);
            }

        }

        // The calendar still holds the current seconds, so the difference is close to whole
        // minutes; e.g. 13 hours becomes 46,800 seconds after integer division.
        long millisToStart = startTimeCal.getTimeInMillis() - System.currentTimeMillis();
        int secondsToStart = (int) (millisToStart / 1000);

        scheduleJob(secondsToStart, deploymentId);
        // The fences and the inside-fence check run even when updates were not started, and the
        // check may call stopTracking later.
        configureGeoFences(configuration);
        handleIfAlreadyInsideFence(deploymentId, configuration);

    }


    /**
     * Stops monitoring the deployment. Location updates are stopped once no deployment is
     * monitored any more
     */
    public void stopTracking(long deploymentId) {

        // Only location updates stop, and only once the last monitored id is gone. The queued
        // start job and the geofences stay, so the deployment is added again at its next start
        // time. remove gets a long, which cannot be an int index, so it removes the boxed id by
        // value.
        try{
            SdkLogger.info(TAG, "stop() Stopping location tracking");

            //Stop ongoing session
            monitoredDeploymentIds.remove(deploymentId);
            if (monitoredDeploymentIds.isEmpty()) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stops the location updates while inside an excluded geofence. The monitored deployments are
     * kept, so resumeTracking starts them again.
     */
    public void pauseTracking() {
        SdkLogger.info(TAG, "pause() Pausing location tracking");
        // The client is null until updates or the inside-fence check have run once.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Starts tracking again for every held deployment, after leaving an excluded geofence or after
     * a reboot. startTracking skips deployments without GPS.
     */
    public void resumeTracking() {
        SdkLogger.info(TAG, "resume() Resuming location tracking");
        // Iterates a copy of the configuration keys. Each startTracking call redoes the window
        // check, the job and the fences, and adds back any deployment that stopTracking removed if
        // its GPS is on.
        for (long deploymentId : new ArrayList<>(ConfigurationManager.getInstance().getConfigurations().keySet())) {
            startTracking(deploymentId);
        }
    }

}
