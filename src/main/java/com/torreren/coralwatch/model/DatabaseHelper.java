/*
 * Opens the local "coralwatch" SQLite database and defines its six tables: reef, survey, record,
 * profile, info and country. The one-argument constructor fixes the name and schema version 15,
 * and onCreate runs the CREATE statements when the database file is first made. Country, Info and
 * Record each build their own helper from the application context and call getWritableDatabase on
 * it. Apart from the autoincrement ids and the record table's surveyId and position, every column
 * is TEXT, so numbers such as coordinates, depth and temperature are stored as strings and parsed
 * by readers.
 */
package com.torreren.coralwatch.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "coralwatch";

    /**
     * The table has no key; Info keeps it to one row by deleting all rows before each insert.
     */
    private static final String CREATE_TABLE_INFO = "CREATE TABLE info ( lastSync TEXT );";

    private static final String CREATE_TABLE_COUNTRY = "CREATE TABLE country ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "country TEXT );";

    private static final String CREATE_TABLE_REEF = "CREATE TABLE reef ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "reefName TEXT, " +
            " country TEXT, " +
            " longitude TEXT, " +
            " latitude TEXT );";

    private static final String CREATE_TABLE_SURVEY = "CREATE TABLE survey ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "groupname TEXT, " +
            " participan TEXT, " +
            " country TEXT, " +
            " reef TEXT, " +
            " datesurvey TEXT, " +
            " timesurvey TEXT, " +
            " light TEXT, " +
            " depth TEXT, " +
            " temperature TEXT, " +
            " comment TEXT, " +
            " activity TEXT, " +
            " longitude TEXT, " +
            " latitude TEXT, " +
            " onlineId TEXT, " +
            " status TEXT " +
            ");";

    /**
     * surveyId holds the local survey id as an integer, and Record filters on it; surveyIdOnline
     * and idOnline are separate text columns.
     */
    private static final String CREATE_TABLE_RECORD = "CREATE TABLE record ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "surveyId INTEGER, " +
            "position INTEGER, " +
            "coralType TEXT, " +
            " lightest TEXT, " +
            " darkest TEXT, " +
            " surveyIdOnline TEXT, " +
            " idOnline TEXT, " +
            " status TEXT " +
            ");";

    private static final String CREATE_TABLE_PROFILE = "CREATE TABLE profile ( " +
            "displayName TEXT, " +
            "fullName TEXT, " +
            " email TEXT, " +
            " memberSince TEXT, " +
            " position TEXT, " +
            " phone TEXT, " +
            " address TEXT, " +
            " country TEXT " +
            ");";

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
        // The version is fixed at 15; a higher value would call onUpgrade, which does nothing, so
        // existing tables would stay as they are.
        super(context, DATABASE_NAME, null, 15);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The statements run in this order: reef, survey, record, profile, info, country. If one
        // throws, the rest are skipped and the error is only printed, so the tables after it would
        // be absent while the database still opens.
        try {

            String createTable = CREATE_TABLE_REEF;
            sqLiteDatabase.execSQL(createTable);

            createTable = CREATE_TABLE_SURVEY;
            sqLiteDatabase.execSQL(createTable);

            createTable = CREATE_TABLE_RECORD;
            sqLiteDatabase.execSQL(createTable);

            createTable = CREATE_TABLE_PROFILE;
            sqLiteDatabase.execSQL(createTable);

            createTable = CREATE_TABLE_INFO;
            sqLiteDatabase.execSQL(createTable);

            createTable = CREATE_TABLE_COUNTRY;
            sqLiteDatabase.execSQL(createTable);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
