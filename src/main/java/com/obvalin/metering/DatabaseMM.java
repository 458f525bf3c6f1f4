/*
 * Keeps the meter's data in one SQLite file through a process-wide singleton from getInstance,
 * whose methods are all synchronized on that instance so calls from different threads run one at a
 * time. The metering table holds a single row, created with state "off" and distance -1, that the
 * state and distance accessors read and overwrite by id. Path segments are inserted one by one,
 * have their section and route flags changed as their road route resolves, are read back as
 * PathItem objects by getPathItemsToUpload and are then flagged by markPathItemsUploaded. Flagged
 * rows stay in the table until deleteAllCurrentPathItems clears it.
 */
package com.obvalin.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The meter's SQLite store: the metering state ("on"/"off") with the running total distance, and
 * the recorded path segments ("current path items") waiting to be uploaded.
 * <p>
 * A segment row is complete when section_incomplete is 0. A long segment first stored with
 * section_incomplete = 1 and google_path = 1 is being resolved into road sub-segments; those rows
 * carry its id as parent_id, and it keeps google_path = 1 so only the sub-segments are uploaded. When
 * the road route cannot be used the row gets google_path = 0 and is uploaded itself.
 */
public class DatabaseMM extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "metering.db";
    /**
     * Changing this number makes the helper call onUpgrade on an existing file.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_METERING = "metering";
    private static final String COL_ID = "id";
    private static final String COL_STATE = "state";
    private static final String COL_TOTAL_DISTANCE = "total_distance";
    /**
     * The one row of the metering table; updates match on it and return 0 if it is absent.
     */
    private static final long METERING_ROW_ID = 1;

    private static final String TABLE_CURRENT_PATH = "current_path";
    private static final String COL_PARENT_ID = "parent_id";
    private static final String COL_SOURCE_LATITUDE = "source_latitude";
    private static final String COL_SOURCE_LONGITUDE = "source_longitude";
    private static final String COL_DESTINATION_LATITUDE = "destination_latitude";
    private static final String COL_DESTINATION_LONGITUDE = "destination_longitude";
    private static final String COL_DISTANCE = "distance";
    private static final String COL_SECTION_INCOMPLETE = "section_incomplete";
    private static final String COL_GOOGLE_PATH = "google_path";
    private static final String COL_TIME = "time";
    private static final String COL_MOCK = "mock";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_GPS = "gps";
    private static final String COL_SPEED = "speed";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_INTERNET = "internet";
    private static final String COL_BATTERY = "battery";
    private static final String COL_BEARING = "bearing";
    private static final String COL_UPLOADED = "uploaded";

    private static DatabaseMM instance;

    /**
     * The first call creates the helper with the application context when there is one, so the
     * instance does not keep the calling activity alive; later calls ignore their context.
     */
    public static synchronized DatabaseMM getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseMM(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to build the helper.
     */
    private DatabaseMM(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The metering table is created with its single row in the same call, so the state and
        // distance methods find a row from the first open.
        db.execSQL("CREATE TABLE " + TABLE_METERING + " ("
                + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_STATE + " TEXT NOT NULL, "
                + COL_TOTAL_DISTANCE + " REAL NOT NULL)");
        ContentValues values = new ContentValues();
        values.put(COL_ID, METERING_ROW_ID);
        values.put(COL_STATE, "off");
        // The -1 distance is the same value getTotalDistance reports when the row is missing, so a
        // fresh store and an absent row read alike.
        values.put(COL_TOTAL_DISTANCE, -1d);
        db.insert(TABLE_METERING, null, values);

        // parent_id, section_incomplete and google_path are NOT NULL, so every insert must set
        // them; uploaded defaults to 0.
        db.execSQL("CREATE TABLE " + TABLE_CURRENT_PATH + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_PARENT_ID + " INTEGER NOT NULL, "
                + COL_SOURCE_LATITUDE + " REAL, "
                + COL_SOURCE_LONGITUDE + " REAL, "
                + COL_DESTINATION_LATITUDE + " REAL, "
                + COL_DESTINATION_LONGITUDE + " REAL, "
                + COL_DISTANCE + " REAL, "
                + COL_SECTION_INCOMPLETE + " INTEGER NOT NULL, "
                + COL_GOOGLE_PATH + " INTEGER NOT NULL, "
                + COL_TIME + " INTEGER, "
                + COL_MOCK + " INTEGER, "
                + COL_ACCURACY + " REAL, "
                + COL_GPS + " INTEGER, "
                + COL_SPEED + " REAL, "
                + COL_ALTITUDE + " REAL, "
                + COL_INTERNET + " INTEGER, "
                + COL_BATTERY + " INTEGER, "
                + COL_BEARING + " REAL, "
                + COL_UPLOADED + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops rather than migrates: any upgrade starts over with an empty path table and
        // metering reset to "off", discarding segments not yet uploaded.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METERING);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENT_PATH);
        onCreate(db);
    }

    // ------------------------------------------------------------------ metering state

    /**
     * @return "on" or "off"
     */
    public synchronized String getMeteringState() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_METERING, new String[]{COL_STATE},
                COL_ID + " = ?", new String[]{String.valueOf(METERING_ROW_ID)}, null, null, null)) {
            // With no row the state reads as "off", matching the value onCreate stores.
            return cursor.moveToFirst() ? cursor.getString(0) : "off";
        }
    }

    /**
     * @return the number of rows changed (1 on success, 0 when the state could not be stored)
     */
    public synchronized int updateMeteringState(String state) {
        ContentValues values = new ContentValues();
        values.put(COL_STATE, state);
        return getWritableDatabase().update(TABLE_METERING, values, COL_ID + " = ?",
                new String[]{String.valueOf(METERING_ROW_ID)});
    }

    /** The running trip distance in metres; -1 when no trip distance is stored. */
    public synchronized double getTotalDistance() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_METERING, new String[]{COL_TOTAL_DISTANCE},
                COL_ID + " = ?", new String[]{String.valueOf(METERING_ROW_ID)}, null, null, null)) {
            // The REAL column is read as stored, so a distance saved as -1 cannot be told apart
            // from a missing row.
            return cursor.moveToFirst() ? cursor.getDouble(0) : -1;
        }
    }

    /**
     * Returns the rows changed, 1 when the fixed row exists and 0 otherwise.
     */
    public synchronized int updateTotalDistance(double totalDistance) {
        ContentValues values = new ContentValues();
        values.put(COL_TOTAL_DISTANCE, totalDistance);
        return getWritableDatabase().update(TABLE_METERING, values, COL_ID + " = ?",
                new String[]{String.valueOf(METERING_ROW_ID)});
    }

    // ------------------------------------------------------------------ path segments

    /**
     * Stores one path segment.
     *
     * @param parentId          id of the segment this one is a road sub-segment of, or -1
     * @param sectionIncomplete 1 while the segment still waits for its road route
     * @param googlePath        1 when the segment is represented by road sub-segments
     * @return the new row id, or -1 on failure
     */
    public synchronized long insertCurrentPathItem(long parentId, double sourceLatitude, double sourceLongitude,
                                                   double destinationLatitude, double destinationLongitude,
                                                   double distance, int sectionIncomplete, int googlePath, long time,
                                                   int mock, float accuracy, int gps, double speed, double altitude,
                                                   int internet, int battery, float bearing) {
        ContentValues values = new ContentValues();
        // A top-level segment is stored with parent_id -1, because the column does not accept
        // NULL.
        values.put(COL_PARENT_ID, parentId);
        values.put(COL_SOURCE_LATITUDE, sourceLatitude);
        values.put(COL_SOURCE_LONGITUDE, sourceLongitude);
        values.put(COL_DESTINATION_LATITUDE, destinationLatitude);
        values.put(COL_DESTINATION_LONGITUDE, destinationLongitude);
        values.put(COL_DISTANCE, distance);
        values.put(COL_SECTION_INCOMPLETE, sectionIncomplete);
        // Only a row stored, or later set, with both this flag and section_incomplete at 0 is
        // picked up by getPathItemsToUpload.
        values.put(COL_GOOGLE_PATH, googlePath);
        values.put(COL_TIME, time);
        values.put(COL_MOCK, mock);
        values.put(COL_ACCURACY, accuracy);
        values.put(COL_GPS, gps);
        values.put(COL_SPEED, speed);
        values.put(COL_ALTITUDE, altitude);
        values.put(COL_INTERNET, internet);
        values.put(COL_BATTERY, battery);
        values.put(COL_BEARING, bearing);
        // Set explicitly although the column defaults to 0; every new segment starts as not
        // uploaded.
        values.put(COL_UPLOADED, 0);
        // insert returns -1 instead of throwing when the row cannot be written, so callers must
        // check it before using the id as a parent_id.
        return getWritableDatabase().insert(TABLE_CURRENT_PATH, null, values);
    }

    /**
     * Changes only section_incomplete: a parent whose google_path stays 1 remains out of the
     * upload query even at 0, while a row with google_path 0 becomes eligible once set to 0.
     */
    public synchronized int updateCurrentPathItemSectionIncomplete(long rowId, int sectionIncomplete) {
        ContentValues values = new ContentValues();
        values.put(COL_SECTION_INCOMPLETE, sectionIncomplete);
        return getWritableDatabase().update(TABLE_CURRENT_PATH, values, COL_ID + " = ?",
                new String[]{String.valueOf(rowId)});
    }

    /**
     * Setting both to 0 turns a parent whose road route cannot be used into an ordinary segment
     * that getPathItemsToUpload returns.
     */
    public synchronized int updateCurrentPathItemSectionIncompleteAndGooglePath(long rowId, int sectionIncomplete, int googlePath) {
        ContentValues values = new ContentValues();
        values.put(COL_SECTION_INCOMPLETE, sectionIncomplete);
        values.put(COL_GOOGLE_PATH, googlePath);
        return getWritableDatabase().update(TABLE_CURRENT_PATH, values, COL_ID + " = ?",
                new String[]{String.valueOf(rowId)});
    }

    /**
     * Removes every segment, including ones not uploaded yet and parents still waiting for their
     * road route.
     */
    public synchronized void deleteAllCurrentPathItems() {
        getWritableDatabase().delete(TABLE_CURRENT_PATH, null, null);
    }

    /**
     * The complete segments not uploaded yet, oldest first: plain segments and road sub-segments,
     * not the parents that road sub-segments stand for.
     */
    public synchronized List<PathItem> getPathItemsToUpload() {
        List<PathItem> items = new ArrayList<>();
        // A null column list fetches every column, which the reads below look up by name.
        try (Cursor cursor = getReadableDatabase().query(TABLE_CURRENT_PATH, null,
                COL_UPLOADED + " = ? AND " + COL_SECTION_INCOMPLETE + " = ? AND " + COL_GOOGLE_PATH + " = ?",
                new String[]{"0", "0", "0"}, null, null, COL_TIME + " ASC, " + COL_ID + " ASC")) {
            while (cursor.moveToNext()) {
                PathItem item = new PathItem();
                // getColumnIndexOrThrow makes a renamed column fail with an exception instead of
                // silently reading index -1.
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
                item.parentId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_PARENT_ID));
                item.sourceLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_SOURCE_LATITUDE));
                item.sourceLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_SOURCE_LONGITUDE));
                item.destinationLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_DESTINATION_LATITUDE));
                item.destinationLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_DESTINATION_LONGITUDE));
                item.distance = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_DISTANCE));
                item.time = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME));
                item.mock = cursor.getInt(cursor.getColumnIndexOrThrow(COL_MOCK));
                item.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_ACCURACY));
                item.gps = cursor.getInt(cursor.getColumnIndexOrThrow(COL_GPS));
                item.speed = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_SPEED));
                item.altitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_ALTITUDE));
                item.internet = cursor.getInt(cursor.getColumnIndexOrThrow(COL_INTERNET));
                item.battery = cursor.getInt(cursor.getColumnIndexOrThrow(COL_BATTERY));
                item.bearing = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_BEARING));
                items.add(item);
            }
        }
        return items;
    }

    /** Marks the given segments as uploaded, so they are not sent again. */
    public synchronized void markPathItemsUploaded(List<PathItem> items) {
        // One transaction for the whole list: the rows are marked together, and if an exception
        // leaves the loop before setTransactionSuccessful, endTransaction rolls every update back.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_UPLOADED, 1);
            for (PathItem item : items) {
                // An id that no longer exists, for example after deleteAllCurrentPathItems,
                // updates no row and is skipped without notice; an empty list commits nothing.
                db.update(TABLE_CURRENT_PATH, values, COL_ID + " = ?", new String[]{String.valueOf(item.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** One stored path segment. */
    public static class PathItem {
        /**
         * Filled only by getPathItemsToUpload; id is the row id that markPathItemsUploaded matches
         * on, and the flag and upload columns are not carried.
         */
        public long id;
        public long parentId;
        public double sourceLatitude;
        public double sourceLongitude;
        public double destinationLatitude;
        public double destinationLongitude;
        public double distance;
        public long time;
        public int mock;
        public float accuracy;
        public int gps;
        public double speed;
        public double altitude;
        public int internet;
        public int battery;
        public float bearing;
    }
}
