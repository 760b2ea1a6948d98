/*
 * Serves the calendar authority from one SQLite events table held in memory and created empty in
 * onCreate, so each new provider instance starts with no events. Every query, insert, update and
 * delete ignores the URI's path and id. Each runs on that one table with the caller's selection,
 * arguments and sort order.
 */
package com.galbenex.control.foriphone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A small stand-in for the phone's calendar provider, for the tests and the start: its events
 * table lives in an in-memory SQLite database, so queries answer their selection and order for
 * real.
 */
public class CalendarStandInProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    public static final Uri EVENTS = Uri.parse("content://" + AUTHORITY + "/events");

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        // The columns use the calendar's event column names, so a query asking for title, dtstart
        // or dtend gets them. A projection that names any other column makes the query throw.
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventLocation TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("events", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the events URI, for example ".../events/1". A failed
        // insert returns -1, which gives ".../events/-1".
        return ContentUris.withAppendedId(EVENTS, database.insert("events", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("events", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete("events", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned for every URI.
        return "vnd.android.cursor.dir/event";
    }
}
