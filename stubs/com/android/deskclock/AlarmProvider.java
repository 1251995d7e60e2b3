/*
 * Stand-in for the clock app's alarm table, content://com.android.deskclock/alarm, which belongs to
 * another program. The alarms live in a real SQLite table with the widget's nine columns; after each
 * change it broadcasts com.android.alarmwidget.UPDATE, the clock's word that its alarms changed.
 */
package com.android.deskclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AlarmProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER,"
                        + " daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, vibrate INTEGER,"
                        + " message TEXT, alert TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // This stub ignores the URI, so an id appended to it does not narrow the rows; the
        // DeskClock provider adds an _id filter for such URIs.
        return mOpenHelper.getReadableDatabase().query("alarms", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert("alarms", null, values);
        alarmsChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = mOpenHelper.getWritableDatabase().update("alarms", values, "_id=?",
                new String[] {uri.getLastPathSegment()});
        alarmsChanged();
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = mOpenHelper.getWritableDatabase().delete("alarms", "_id=?",
                new String[] {uri.getLastPathSegment()});
        alarmsChanged();
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, whereas the DeskClock provider reports a dir or item alarms
        // type.
        return null;
    }

    /** Adds an alarm to the table as a user would in the clock, and returns its id. */
    public static int addAlarm(Context context, int hour, int minutes, int days, boolean enabled,
            String message) {
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("daysofweek", days);
        values.put("enabled", enabled ? 1 : 0);
        values.put("message", message);
        return (int) ContentUris.parseId(context.getContentResolver().insert(
                Uri.parse("content://com.android.deskclock/alarm"), values));
    }

    private void alarmsChanged() {
        getContext().sendBroadcast(new Intent("com.android.alarmwidget.UPDATE"));
    }
}
