/*
 * Holds one survey's thirteen text fields and reads and writes them to the survey table of the
 * app's SQLite database. Every database method builds a DatabaseHelper from the stored context,
 * opens a writable database, does one operation and closes it, so the context must be set, by
 * constructor or setContext, before any of them runs. The field-to-column mapping lives in
 * getValues for writes and in getData's column list for reads, and the two must list the same
 * columns. The status column is written only by updateStatus, and delete also removes the survey's
 * rows in the record table.
 */
package com.torreren.coralwatch.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row of the survey table. The entry screens hand a survey on in intents, so the context is
 * set to null before it is serialized and set again before a database call.
 */
public class Survey implements Serializable {

	/**
	 * Must be non-null before any database method is called; the no-argument constructor leaves it
	 * null.
	 */
	private Context context;
	private String TABLE_NAME = "survey";

	private String group;
	private String participan;
	private String country;
	private String reef;
	private String latitude;
	/**
	 * Written to and read from the column named longitude; likewise group maps to groupname, date
	 * and time to datesurvey and timesurvey, and temperatur to temperature.
	 */
	private String longtitude;
	private String date;
	private String time;
	private String light;
	private String depth;
	private String temperatur;
	private String activity;
	private String comment;

	public Survey() {
	}

	public Survey(Context context) {
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getParticipan() {
		return participan;
	}

	public void setParticipan(String participan) {
		this.participan = participan;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getReef() {
		return reef;
	}

	public void setReef(String reef) {
		this.reef = reef;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(String longtitude) {
		this.longtitude = longtitude;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLight() {
		return light;
	}

	public void setLight(String light) {
		this.light = light;
	}

	public String getDepth() {
		return depth;
	}

	public void setDepth(String depth) {
		this.depth = depth;
	}

	public String getTemperatur() {
		return temperatur;
	}

	public void setTemperatur(String temperatur) {
		this.temperatur = temperatur;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Puts every field, null ones included, so an update also clears any column whose field is
	 * null. Status is not among them, so add does not set it and update leaves it unchanged.
	 */
	private ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put("groupname", group);
		cv.put("participan", participan);
		cv.put("country", country);
		cv.put("reef", reef);
		cv.put("latitude", latitude);
		cv.put("longitude", longtitude);
		cv.put("datesurvey", date);
		cv.put("timesurvey", time);
		cv.put("light", light);
		cv.put("depth", depth);
		cv.put("temperature", temperatur);
		cv.put("activity", activity);
		cv.put("comment", comment);
		return cv;
	}

	/**
	 * Inserts the fields as a new survey and returns its id, or -1 when the insert fails.
	 */
	public long add() {
		DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();
		long id = writeableDatabase.insert(TABLE_NAME, null, getValues());
		writeableDatabase.close();
		return id;
	}

	/**
	 * Reads the row into this object's fields. The getString indices follow the order of the
	 * column array in the query, so adding a column means changing both. If no row has that id,
	 * the fields keep the values they had.
	 */
	public void getData(long id) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

		Cursor cursor = writeableDatabase.query(TABLE_NAME, new String[]{"groupname", "participan", "country",
				"reef", "latitude", "longitude", "datesurvey", "timesurvey", "light", "depth", "temperature",
				"activity", "comment"}, "id=?", new String[]{Long.toString(id)}, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			group = cursor.getString(0);
			participan = cursor.getString(1);
			country = cursor.getString(2);
			reef = cursor.getString(3);
			latitude = cursor.getString(4);
			longtitude = cursor.getString(5);
			date = cursor.getString(6);
			time = cursor.getString(7);
			light = cursor.getString(8);
			depth = cursor.getString(9);
			temperatur = cursor.getString(10);
			activity = cursor.getString(11);
			comment = cursor.getString(12);
		}

		cursor.close();
		writeableDatabase.close();
	}

	public void update(long id) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();
		// Overwrites the row with this id; an id that matches no row changes nothing.
		writeableDatabase.update(TABLE_NAME, getValues(), "id=?", new String[]{Long.toString(id)});
		writeableDatabase.close();
	}

	/**
	 * Takes the id as a string, unlike getData and update, and touches only the status column.
	 */
	public void updateStatus(String id, String status) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		writeableDatabase.update(TABLE_NAME, cv, "id=?", new String[]{id});
		writeableDatabase.close();
	}

	/**
	 * Removes the survey and its records.
	 */
	public void delete(String id) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();
		// Records are deleted by surveyId before the survey row itself; both deletes run even if
		// the survey does not exist.
		writeableDatabase.delete("record", "surveyId=?", new String[]{id});
		writeableDatabase.delete(TABLE_NAME, "id=?", new String[]{id});
		writeableDatabase.close();
	}

	/**
	 * Every local survey, oldest first.
	 */
	public ArrayList<HashMap<String, String>> getSurveyList() {
		ArrayList<HashMap<String, String>> surveyList = new ArrayList<>();

		// Only five columns are read. Each row becomes a map keyed by those column names with
		// every value as a string, the id included; for example, a survey with id 3 gives "id"
		// mapped to "3".
		String query = "SELECT id,datesurvey,timesurvey,country,reef FROM " + TABLE_NAME + " ORDER BY id ASC;";

		DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase writeableDatabase = databaseHelper.getWritableDatabase();

		Cursor cursor = writeableDatabase.rawQuery(query, null);

		// An empty table leaves moveToFirst false, so an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> survey = new HashMap<>();
				survey.put("id", cursor.getString(0));
				survey.put("datesurvey", cursor.getString(1));
				survey.put("timesurvey", cursor.getString(2));
				survey.put("country", cursor.getString(3));
				survey.put("reef", cursor.getString(4));

				surveyList.add(survey);
			} while (cursor.moveToNext());
		}

		cursor.close();
		writeableDatabase.close();

		return surveyList;
	}
}
