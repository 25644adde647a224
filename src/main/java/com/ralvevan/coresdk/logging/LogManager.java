package com.ralvevan.coresdk.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.configuration.SdkConfiguration;
import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.core.Beacon;
import app.core.CoreClient;
import app.core.LocationFix;
import app.core.SdkException;

/**
 * Collects log entries, writes them to the local log database and
 * triggers the upload of the stored logs.
 */

public class LogManager implements LogListener {
    /**
     * Lazily created singleton. The dispatcher is bound to CoreClient's context, so CoreClient
     * must be initialised before the first getInstance.
     */
    private static volatile LogManager instance;
    private final ArrayList<LogEntry> pendingLogs = new ArrayList<>();
    private final Set<TimestampedBeacon> beacons = new HashSet<>();
    private FirebaseJobDispatcher jobDispatcher;

    private static void initialize() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    // Published only once its dispatcher is set.
                    LogManager manager = new LogManager();
                    Context context = CoreClient.getInstance(null).context;
                    manager.jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    instance = manager;
                }

            }
        }
    }


    public static LogManager getInstance() {
        initialize();
        return instance;
    }

    @Override
    public void onEntryRemoved(long id) {

    }

    /**
     * Cancels any pending job for this deployment first, so at most one job per tag is queued. The
     * window runs from delayInSeconds to delayInSeconds + 10; 30 gives 30 to 40 s.
     */
    public void scheduleJob(long deploymentId, int delayInSeconds) {
        if (jobDispatcher == null) {
            return;
        }
        final String jobTag = LogSchedulerJobService.getJobTag(deploymentId);
        SdkLogger.info("LogManager", "Cancelling job schedule " + jobTag);
        jobDispatcher.cancel(jobTag);
        Bundle bundle = new Bundle();
        // Must equal LogSchedulerJobService.DEPLOYMENT_ID.
        bundle.putLong("extra-bp-deployment-id", deploymentId);
        Job.Builder builder = jobDispatcher.newJobBuilder();
        builder.setService(LogSchedulerJobService.class);
        builder.setTag(jobTag);
        builder.setRecurring(true);
        builder.setLifetime(2);
        builder.setTrigger(Trigger.executionWindow(delayInSeconds, delayInSeconds + 10));
        builder.setReplaceCurrent(true);
        builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        builder.setConstraints(new int[]{2});
        builder.setExtras(bundle);
        Job job = builder.build();
        SdkLogger.info("LogManager", "Scheduling job " + jobTag + " in time window " + delayInSeconds);
        jobDispatcher.schedule(job);
    }

    @Override
    public void onEntryAdded(Beacon beacon) {

        try {
            synchronized (beacons) {
                // A new TimestampedBeacon starts its time at now, so its first ping log comes at
                // least 15 minutes after entry.
                beacons.add(new TimestampedBeacon(beacon));
            }
            addLog(new SpotEntryLog(beacon));
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    @Override
    public void onEventLogged(SdkException e, long deploymentId) {
        try {
            // Clears every tracked beacon, whatever the deployment id.
            synchronized (beacons) {
                beacons.clear();
            }

        } catch (Exception ex) {
            SdkLogger.logException(ex);
        }
    }

    @Override
    public void onStatusChanged(LocationFix gpsPoint) {

        try {
            SdkLogger.info("onGpsPointUpdate", "Location Callback results: " + gpsPoint);
            addLog(new GpsPointLog(gpsPoint));

        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    public void addLog(final LogEntry log) {
        synchronized (pendingLogs) {
            // Every call starts a new write task. A task that finds the list already drained
            // inserts nothing.
            pendingLogs.add(log);
        }
        if (pendingLogs.size() > 0)
            new LogWriteTask().execute();

    }


    @Override
    public void onEntriesLoaded(final ArrayList<Beacon> beacons) {

        try {
            SdkLogger.info("onScanResult", "Size : " + beacons.size());
            for (Beacon beacon : beacons) {
                SdkLogger.info("Beacon ", beacon.toString());
            }
            synchronized (this.beacons) {
                final long now = System.currentTimeMillis();

                for (TimestampedBeacon beacon : this.beacons) {
                    // 900000 ms is 15 minutes. A tracked beacon yields at most one ping log per 15
                    // minutes, and only when a scan batch arrives.
                    if (now - beacon.lastPingTime > 900000L) {
                        beacon.lastPingTime = now;
                        addLog(new SpotPingLog(beacon));
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    @Override
    public void onEntryExpired(final long id) {
        try {
            // Only the stopped deployment's beacons are dropped; id 0, the stop of every scan,
            // drops them all.
            synchronized (beacons) {
                for (Iterator<TimestampedBeacon> iterator = beacons.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().getDeploymentId() == id || id == 0) {
                        iterator.remove();
                    }
                }
            }

        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    @Override
    public void onEntryFailed(Beacon beacon) {

    }

    public void cancelJob(final long deploymentId) {
        if (jobDispatcher == null) {
            return;
        }
        final String jobTag = LogSchedulerJobService.getJobTag(deploymentId);
        SdkLogger.info("LogManager", "Cancelling job schedule " + jobTag);
        jobDispatcher.cancel(jobTag);
    }

    @Override
    public void onEntrySent(Beacon beacon) {
        try {
            synchronized (beacons) {
                // HashSet removal matches the stored wrapper only through Beacon's equals and
                // hashCode.
                beacons.remove(new TimestampedBeacon(beacon));
            }
            addLog(new SpotExitLog(beacon));
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    @Override
    public void onEntryDropped(Beacon beacon) {
        try {

            // Dropped entries are logged as SpotEntryLog, like new entries.
            addLog(new SpotEntryLog(beacon));
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    /**
     * Adds the time of the last ping log to each tracked beacon.
     */
    private static class TimestampedBeacon extends Beacon {
        private long lastPingTime = System.currentTimeMillis();

        private TimestampedBeacon(Beacon beacon) {
            super(beacon);
        }
    }

    /**
     * Drains pendingLogs into the database in one transaction, then starts an upload for each
     * deployment it wrote rows for.
     */
    class LogWriteTask extends AsyncTask<Integer, Object, Integer> {
        private LogWriteTask() {
        }

        @Override
        protected Integer doInBackground(final Integer... ints) {

            SQLiteDatabase database = LogDatabase.getInstance().getWritableDatabase();
            database.beginTransaction();

            final ContentValues contentValues = new ContentValues();
            int numLogEntries;
            // Holding the lock across the inserts keeps addLog from adding an entry that clear()
            // would drop unwritten.
            synchronized (pendingLogs) {
                Set<Long> deployIds = new HashSet<Long>();
                for (final LogEntry log : pendingLogs) {
                    contentValues.clear();
                    contentValues.put(LogEntry.LogColumn.LogMessage.getColumnName(), log.getMessage());
                    contentValues.put(LogEntry.LogColumn.DeploymentId.getColumnName(), log.getDeploymentId());
                    // Only GPS points get LogType 2. Others keep the column default 0, the type
                    // the spot log fetch uses.
                    if(log.getType() == LogEventType.GPS_POINT){
                        contentValues.put(LogEntry.LogColumn.LogType.getColumnName(), 2);
                    }
                    database.insert(LogEntry.LogColumn.getTableName(), "NULL", contentValues);
                    deployIds.add(log.getDeploymentId());
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                numLogEntries = pendingLogs.size();
                pendingLogs.clear();

                for (final Long deploymentId : deployIds) {
                    final long lastUploadTime = Preferences.getLongPref(String.format("bcnsdk-log-upload-time-%s", deploymentId), 0L);
                    final SdkConfiguration configuration = ConfigurationManager.getInstance().getConfiguration(deploymentId);
                    // Deployments without a configuration are skipped, and their rows stay in the
                    // database.
                    if (configuration == null) {
                        continue;
                    }
                    final long now = System.currentTimeMillis();
                    final long timeSinceLastUpload = now - lastUploadTime;
                    scheduleUploadIfDue(deploymentId, configuration, timeSinceLastUpload);
                }
            }
            return numLogEntries;
        }

        /**
         * Once logSyncInterval has passed since the last upload, the upload is posted to the main
         * looper with zero delay; otherwise the log job uploads the rows later.
         */
        private void scheduleUploadIfDue(final long deploymentId, final SdkConfiguration configuration, long timeSinceLast) {
            try {
                final long interval = configuration.getLogSyncInterval();
                if (timeSinceLast >= interval) {
                    new Handler(Looper.getMainLooper()).postDelayed(new UploadRunnable(this, configuration, deploymentId), 0);
                }
            } catch (Exception e) {
                SdkLogger.logException(e);
            }
        }

        @Override
        protected void onPostExecute(Integer insertCount) {
            super.onPostExecute(insertCount);
            SdkLogger.info("LogWriteToDBTask", "Inserted " + insertCount + " entries.");
        }
    }
}
