/*
 * Keeps one lastSync text value in the info table. getData loads it into the field and uses "None"
 * when the table has no rows. Both updateInfo overloads rewrite the table by deleting every row
 * and inserting one, so after either call exactly one row remains.
 */
package com.torreren.coralwatch.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Info {

    private Context context;
    private String lastSync;
    private String TABLE_NAME = "info";

    public Info() {
    }

    public Info(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    /**
     * Reads the first row only; any extra rows would be ignored.
     */
    public void getData() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        Cursor cursor = writeableDatabase.query(TABLE_NAME, new String[]{"lastSync"}, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            lastSync = cursor.getString(0);
        } else {
            lastSync = "None";
        }

        cursor.close();
        writeableDatabase.close();
    }

    /**
     * The argument is also stored in the field, so getLastSync returns it without another read.
     */
    public void updateInfo(String lastSync) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        writeableDatabase.delete(TABLE_NAME, null, null);

        this.lastSync = lastSync;

        ContentValues cv = new ContentValues();
        cv.put("lastSync", this.lastSync);
        writeableDatabase.insert(TABLE_NAME, null, cv);
        writeableDatabase.close();
    }

    /**
     * Writes whatever the field currently holds, so set it through setLastSync or getData first; a
     * null field inserts a row with a NULL lastSync.
     */
    public void updateInfo() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        writeableDatabase.delete(TABLE_NAME, null, null);


        ContentValues cv = new ContentValues();
        cv.put("lastSync", lastSync);
        writeableDatabase.insert(TABLE_NAME, null, cv);
        writeableDatabase.close();
    }
}
