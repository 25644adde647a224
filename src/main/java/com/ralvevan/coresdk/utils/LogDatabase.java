/*
 * Stores SDK log lines in a single-table SQLite database and hands them out in batches. There are
 * two separate cycles: spot logs come out as newline-separated text and custom logs as one JSON
 * payload. In each cycle a fetch returns the matching rows and records their ids. deleteSucceeded
 * then removes exactly those rows, or release drops the ids and keeps the rows. Until one of these
 * follows, another fetch of the same kind returns an empty string. init must run before
 * getInstance returns a helper.
 */
package com.ralvevan.coresdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralvevan.coresdk.logging.LogEntry;
import com.ralvevan.coresdk.logging.LogEntry.LogColumn;
import com.ralvevan.coresdk.logging.MetaDataLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogDatabase extends SQLiteOpenHelper {

    /**
     * This is null until init runs, and later init calls keep the first helper.
     */
    private static volatile LogDatabase instance;
    /**
     * This is false while a fetched spot batch is waiting for delete or release. During that time
     * fetchSpotLogs returns an empty string.
     */
    private boolean spotReadable = true;
    private boolean customReadable = true;
    /**
     * These are the row ids of the batch last returned by fetchSpotLogs. The list is emptied once
     * those rows are deleted or released.
     */
    private final List<Long> spotLogIds = new ArrayList<>();
    private final List<Long> customLogIds = new ArrayList<>();

    private LogDatabase(Context context) {
        super(context, "bp_base_sdk.db", null, 1);
    }

    /**
     * Returns null when the database cannot be opened or the query throws, so callers must check
     * the cursor before reading it.
     */
    private Cursor runQuery(String sql, String[] args) {
        SQLiteDatabase database = openReadable();
        Cursor cursor = null;
        if (database != null) {
            try {
                cursor = database.rawQuery(sql, args);
                SdkLogger.info("DBHelper:rawQuery()", sql);
            } catch (Exception e) {
                SdkLogger.logException(e);
            }
        }
        return cursor;
    }

    /**
     * Double-checked locking on the class creates the helper only once, and the context from the
     * first call is the one kept.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (LogDatabase.class) {
                if (instance == null) {
                    instance = new LogDatabase(context);
                }
            }
        }
    }

    public static LogDatabase getInstance() {
        return instance;
    }

    /**
     * Open failures are logged and returned as null instead of being thrown.
     */
    private SQLiteDatabase openReadable() {
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
        } catch (SQLiteException e) {
            SdkLogger.logException(e);
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(LogEntry.LogColumn.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Selects rows of the given log type for this deployment or for deployment 0, in ascending id
     * order. It joins them with newlines under a metadata line, so messages a and b give the
     * metadata line, then a, then b. With no rows it reopens the flag and returns an empty string.
     */
    public synchronized String fetchSpotLogs(long deploymentId, int logType) {
        if (!spotReadable) return "";
        spotReadable = false;
        String sql = "SELECT * "
                + " FROM " + LogColumn.getTableName()
                + " WHERE (" + LogColumn.DeploymentId.getColumnName() + " = ? OR " + LogColumn.DeploymentId.getColumnName() + " = 0) AND " + LogColumn.LogType.getColumnName() + " = ?"
                + " ORDER BY " + LogColumn.LogId.getColumnName();
        Cursor cursor = runQuery(sql, new String[]{String.valueOf(deploymentId), String.valueOf(logType)});

        // A non-empty result leaves spotReadable false, so the caller must follow with
        // deleteSucceededSpotLogs or releaseSpotLogs.
        if (cursor != null && cursor.moveToFirst()) {
            StringBuilder builder = new StringBuilder();
            builder.append(new MetaDataLog().getMessage());
            do {
                builder.append("\n").append(cursor.getString(LogColumn.LogMessage.getIndex()));
                spotLogIds.add(cursor.getLong(LogColumn.LogId.getIndex()));
            } while (cursor.moveToNext());
            cursor.close();

            String logs = builder.toString();
            SdkLogger.info("fetchBeaconSavedLogs(" + deploymentId + ")", "Log : " + logs);
            return logs;
        }

        if (cursor != null) cursor.close();
        spotReadable = true;
        return "";
    }
    /**
     * Each getWritableDatabase call returns the helper's cached connection, so all the deletes run
     * in one transaction. An empty id list deletes nothing and still reopens fetching.
     */
    public synchronized void deleteSucceededSpotLogs() {
        getWritableDatabase().beginTransaction();
        int rowsAffected = 0;
        for (long id : spotLogIds) {
            rowsAffected += getWritableDatabase().delete(LogColumn.getTableName(), LogColumn.LogId.getColumnName() + " = ?", new String[]{String.valueOf(id)});
        }
        SdkLogger.info("deleteSucceededLogs()", "Rows affected : " + rowsAffected);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
        spotReadable = true;

        spotLogIds.clear();
    }
    /**
     * Builds one JSON payload from the matching rows in ascending id order. It does so only when
     * both the cloud and custom sense ids are stored for the deployment. Otherwise, as when there
     * are no rows, it reopens the flag and returns an empty string.
     */
    public synchronized String fetchCustomLogs(long deploymentId, int logType) {
        if (!customReadable) return "";
        customReadable = false;

        String sql = "SELECT * "
                + " FROM " + LogColumn.getTableName()
                + " WHERE (" + LogColumn.DeploymentId.getColumnName() + " = ? OR " + LogColumn.DeploymentId.getColumnName() + " = 0) AND " + LogColumn.LogType.getColumnName() + " = ?"
                + " ORDER BY " + LogColumn.LogId.getColumnName();
        Cursor cursor = runQuery(sql, new String[]{String.valueOf(deploymentId), String.valueOf(logType)});

        String cloudSenseId = Preferences.getStringPref(Preferences.buildKey("bcnsdk-cloud-sense-id-",deploymentId), "");
        String customSenseId = Preferences.getStringPref(Preferences.buildKey("bcnsdk-custom-sense-id-",deploymentId), "");

        if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cloudSenseId) && !TextUtils.isEmpty(customSenseId)) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("beaconLinkId", cloudSenseId);
                payload.put("logType", 2);
                payload.put("sourceId", "john-smith");

                JSONObject sense =  new JSONObject();
                sense.put("senseId", cloudSenseId);
                sense.put("rssi", -8);
                sense.put("batteryLevel", 100);

                JSONArray list = new JSONArray();
                do {
                    try {
                        // A row whose message is not valid JSON is left out of the sensors array.
                        // Its id is still recorded, so it is deleted along with the batch.
                        list.put(new JSONObject(cursor.getString(LogColumn.LogMessage.getIndex())));
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    customLogIds.add(cursor.getLong(LogColumn.LogId.getIndex()));
                } while (cursor.moveToNext());
                sense.put("sensors",list);
                payload.put("sense",sense);
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            cursor.close();

            String logs = payload.toString();
            SdkLogger.info("fetchCustomSavedLogs(" + deploymentId + ")", "Log : " + logs);
            return logs;
        }

        if (cursor != null) cursor.close();
        customReadable = true;
        return "";
    }

    /**
     * Uses the same single-transaction delete as the spot cycle, applied to the ids recorded by
     * fetchCustomLogs.
     */
    public synchronized void deleteSucceededCustomLogs() {
        getWritableDatabase().beginTransaction();
        int rowsAffected = 0;
        for (long id : customLogIds) {
            rowsAffected += getWritableDatabase().delete(LogColumn.getTableName(), LogColumn.LogId.getColumnName() + " = ?", new String[]{String.valueOf(id)});
        }
        SdkLogger.info("deleteSucceededCustomLogs()", "Rows affected : " + rowsAffected);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
        customReadable = true;

        customLogIds.clear();
    }

    /**
     * Reopens spot fetching without deleting anything, so the next fetch returns the same rows
     * again.
     */
    public void releaseSpotLogs() {
        spotReadable = true;
        spotLogIds.clear();
    }

    /**
     * The custom-log counterpart of releaseSpotLogs: the rows stay and will be fetched again.
     */
    public void releaseCustomLogs() {
        customReadable = true;
        customLogIds.clear();
    }

}
