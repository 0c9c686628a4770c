/*
 * Stores and reads the list of country names in the local SQLite country table. importData
 * replaces the whole table with the country values of a JSON array in one transaction, and
 * getCountryList reads them back sorted by name. Each method opens its own DatabaseHelper
 * connection and closes it before returning, so the context must be set before any of them is
 * called.
 */
package com.torreren.coralwatch.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country {

    private Context context;
    private String country;
    private String TABLE_NAME = "country";

    public Country() {
    }

    public Country(Context context) {
        this.context = context;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Names come back in alphabetical order after one leading empty string, which is added only
     * when the table has at least one row. For example, rows "Fiji" and "Australia" give ["",
     * "Australia", "Fiji"], and an empty table gives an empty list.
     */
    public List<String> getCountryList() {
        List<String> countryList = new ArrayList<>();

        String query = "SELECT country FROM " + TABLE_NAME + " ORDER BY country";

        DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writeableDatabase = db.getWritableDatabase();

        Cursor cursor = writeableDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            countryList.add("");
            do {
                countryList.add(cursor.getString(0));

            } while (cursor.moveToNext());
        }

        cursor.close();
        writeableDatabase.close();

        return countryList;
    }

    /**
     * Errors are printed and swallowed, so a caller cannot tell whether the table was cleared.
     */
    public void deleteAll() {
        try {
            DatabaseHelper database = new DatabaseHelper(context.getApplicationContext());
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            writableDatabase.delete(TABLE_NAME, null, null);
            writableDatabase.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void importData(JSONArray ja) {

        // The old rows are removed in a separate step before the transaction starts, so they are
        // gone even if the import below fails.
        deleteAll();

        DatabaseHelper database = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase writableDatabase = database.getWritableDatabase();

        String sql = "INSERT INTO country(country) VALUES (?);";
        SQLiteStatement statement = writableDatabase.compileStatement(sql);

        writableDatabase.beginTransaction();

        // Any entry that is not an object or has no "country" key throws JSONException, which is
        // printed, and the loop goes on; all rows that were inserted commit together when the loop
        // ends.
        for (int i = 0; i < ja.length(); i++) {
            try {


                JSONObject jo = ja.getJSONObject(i);

                String country_value = jo.getString("country");

                // The one compiled statement is reused for every row, so its previous binding is
                // cleared before the next value is bound.
                statement.clearBindings();

                statement.bindString(1, country_value);

                statement.execute();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        writableDatabase.setTransactionSuccessful();

        writableDatabase.endTransaction();
        statement.close();
        writableDatabase.close();
    }
}
