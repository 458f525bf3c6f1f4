/*
 * Stores notifications as Gson JSON text, one row each, in a single SQLite table keyed by an
 * autoincrement id. addNotification inserts a row, getAllNotifications reads every row back
 * ordered by that id, and deleteAllNotifications empties the table. The connections come from
 * SQLiteOpenHelper's getWritableDatabase and getReadableDatabase on each call. A version bump goes
 * through onUpgrade, which recreates the table empty.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.obvalin.model.AppNotification;

import java.util.ArrayList;

/**
 * The received task notifications, kept in a small SQLite table in the order they arrived. Each
 * row holds the notification as Gson JSON.
 */
public class NotificationOperations extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTIFICATIONS = "notifications";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DATA = "data";

    private final Gson gson = new Gson();

    public NotificationOperations(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids are never reused, so sorting by id gives insertion order even after
        // deletes.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DATA + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored notification rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        onCreate(db);
    }

    /**
     * Appends a notification; it becomes the last element of getAllNotifications.
     */
    public void addNotification(AppNotification notification) {
        ContentValues values = new ContentValues();
        // gson.toJson(null) yields the text "null", which reads back as a null object and is
        // skipped in getAllNotifications.
        values.put(COLUMN_DATA, gson.toJson(notification));
        getWritableDatabase().insert(TABLE_NOTIFICATIONS, null, values);
    }

    /**
     * Every stored notification, oldest first; empty, never null, when there are none.
     */
    public ArrayList<AppNotification> getAllNotifications() {
        ArrayList<AppNotification> notifications = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATIONS, new String[]{COLUMN_DATA},
                null, null, null, null, COLUMN_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                AppNotification notification = gson.fromJson(cursor.getString(0), AppNotification.class);
                if (notification != null) {
                    notifications.add(notification);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when fromJson throws on a malformed row.
            cursor.close();
        }
        return notifications;
    }

    public void deleteAllNotifications() {
        // A null where clause removes all rows; the AUTOINCREMENT counter keeps counting, so later
        // ids continue upward.
        getWritableDatabase().delete(TABLE_NOTIFICATIONS, null, null);
    }
}
