/*
 * Reads and writes coral colour records in the local record table, each tied to a survey by
 * surveyId. add, update, delete and deleteAll change rows; getRecordList returns one survey's
 * records, and the two chart queries summarise them by coral type and by rounded colour score.
 * Each database method opens its own helper and closes the database before returning, so it needs
 * an instance built with a context. The coralType, darkest, lightest and surveyId fields hold
 * values from the last add, and getData refreshes the first three.
 */
package com.torreren.coralwatch.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class Record {

    private Context context;
    private String TABLE_NAME = "record";

    String coralType;
    String darkest;
    String lightest;
    long surveyId;

    public String getCoralType() {
        return coralType;
    }

    public void setCoralType(String coralType) {
        this.coralType = coralType;
    }

    public String getDarkest() {
        return darkest;
    }

    public void setDarkest(String darkest) {
        this.darkest = darkest;
    }

    public String getLightest() {
        return lightest;
    }

    public void setLightest(String lightest) {
        this.lightest = lightest;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public Record() {

    }

    public Record(Context context) {
        this.context = context;
    }

    /**
     * Each row becomes a map keyed by column name, with every value as a string. Ordering by the
     * autoincrement id returns the records in the order they were inserted, and a survey with no
     * records gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getRecordList(String surveyId) {
        ArrayList<HashMap<String, String>> recordList = new ArrayList<>();

        String query = "SELECT id,coralType,lightest,darkest,surveyId FROM " + TABLE_NAME + " WHERE surveyId=? ORDER BY id ASC;";

        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        Cursor cursor = writeableDatabase.rawQuery(query, new String[]{String.valueOf(surveyId)});

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> record = new HashMap<>();
                record.put("id", cursor.getString(0));
                record.put("coralType", cursor.getString(1));
                record.put("lightest", cursor.getString(2));
                record.put("darkest", cursor.getString(3));
                record.put("surveyId", cursor.getString(4));

                recordList.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();
        writeableDatabase.close();

        return recordList;
    }

    /**
     * Returns one map per distinct coral type, sorted by type, with its record count in "total".
     * For example, types B, B, S give [{B, 2}, {S, 1}]. Rows with a null coralType form their own
     * group whose total is 0, because COUNT skips nulls.
     */
    public ArrayList<HashMap<String, String>> getRecordTypeChart(String surveyId) {
        ArrayList<HashMap<String, String>> recordList = new ArrayList<>();

        String query = "SELECT coralType, COUNT(coralType) AS total "
                + "FROM " + TABLE_NAME + " "
                + "WHERE surveyId=? "
                + "GROUP BY coralType "
                + "ORDER BY coralType;";

        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        Cursor cursor = writeableDatabase.rawQuery(query, new String[]{String.valueOf(surveyId)});

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> record = new HashMap<>();
                record.put("coralType", cursor.getString(0));
                record.put("total", cursor.getString(1));

                recordList.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();
        writeableDatabase.close();

        return recordList;
    }

    public ArrayList<HashMap<String, String>> getRecordColorChart(String surveyId) {
        ArrayList<HashMap<String, String>> recordList = new ArrayList<>();

        // Rounds the mean of the darkest and lightest colour digits per record and counts records per result
        String query = "SELECT total,COUNT(total) AS mean " +
                "FROM (" +
                "SELECT round(" +
                "(" +
                "cast(substr(darkest,2,1) as real)" +
                " + " +
                "cast( " +
                "substr(lightest,2,1) " +
                "as real)" +
                ")" +
                " / 2.0) " +
                "AS total " +
                "FROM " + TABLE_NAME + " " +
                "WHERE surveyId=? " +
                "ORDER BY total) AS coralTotal GROUP BY total ;";

        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        Cursor cursor = writeableDatabase.rawQuery(query, new String[]{String.valueOf(surveyId)});

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> record = new HashMap<>();
                // total comes back as real-number text such as "3.0", and the "mean" key holds the
                // number of records that share that total.
                record.put("total", cursor.getString(0));
                record.put("mean", cursor.getString(1));



                recordList.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();
        writeableDatabase.close();

        return recordList;
    }

    /**
     * The values are copied into the fields before the insert; the new row's id is assigned by
     * autoincrement and is not returned.
     */
    public void add(String coralType, String lightest, String darkest, long surveyId) {

        this.coralType = coralType;
        this.lightest = lightest;
        this.darkest = darkest;
        this.surveyId = surveyId;

        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("coralType", this.coralType);
        cv.put("lightest", this.lightest);
        cv.put("darkest", this.darkest);
        cv.put("surveyId", this.surveyId);

        writeableDatabase.insert(TABLE_NAME, null, cv);

        writeableDatabase.close();
    }

    /**
     * An id that matches no row deletes nothing.
     */
    public void delete(String id) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        writeableDatabase.delete(TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});

        writeableDatabase.close();
    }

    public void deleteAll() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        writeableDatabase.delete(TABLE_NAME, null, null);

        writeableDatabase.close();
    }

    /**
     * Loads the type and colour values of row id into the fields. If no row matches, the fields
     * keep their earlier values, and surveyId is never loaded here.
     */
    public void getData(long id) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        Cursor cursor = writeableDatabase.query(TABLE_NAME, new String[]{"coralType", "darkest", "lightest"}, "id=?",
                new String[]{Long.toString(id)}, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            this.coralType = cursor.getString(0);
            this.darkest = cursor.getString(1);
            this.lightest = cursor.getString(2);

        }

        cursor.close();
        writeableDatabase.close();
    }

    /**
     * The fields are not changed. The id is joined into the where clause as text, so a null id
     * becomes "id=null", which matches no row.
     */
    public void update(Long id, String type, String darkest, String lightest) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("coralType", type);
        cv.put("darkest", darkest);
        cv.put("lightest", lightest);

        writeableDatabase.update(TABLE_NAME, cv, "id=" + id, null);

        writeableDatabase.close();
    }
}
