/*
 * Holds one reef's country, name, latitude and longitude as strings, and reads and writes rows of
 * the reef table through DatabaseHelper. Every database method builds a new DatabaseHelper from
 * the application context of the stored Context, so an instance made with the no-argument
 * constructor needs setContext before any of them. importData replaces the whole table from JSON,
 * and getData copies one matching row into the fields. addReefName, deleteReefName and the two
 * updateLocation overloads change rows, while the list methods return sorted names.
 */
package com.torreren.coralwatch.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reef {
	private String country;
	private String latitude;
	private String longitude;
	private String reefName;
	private String TABLE_NAME = "reef";
	private Context context;
	
	public Reef() {
	
	}
	
	public Reef(Context c){
		context = c;
	}
	
	
	
	//***************************************************
	//********************* getter setter***************
	public String getReefName() {
		return reefName;
	}

	public void setReefName(String reefName) {
		this.reefName = reefName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	
	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	
	//************************DB Methods*****************
	
	public List<String> getCountryList() {
		// array of countries
		List<String> strings = new ArrayList<String>();
		// DISTINCT folds repeated countries into one entry and ORDER BY sorts them, so rows for A,
		// B, A give A then B.
		String sql = "SELECT  DISTINCT(country) AS country FROM " + this.TABLE_NAME + " ORDER BY country";
		DatabaseHelper DBhelper = new DatabaseHelper(
				this.context.getApplicationContext());
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			// The empty first entry is added only when the cursor has a row: an empty table yields
			// an empty list, while countries A and B yield "", A, B.
			strings.add("");
			// looping
			do {
				strings.add(c.getString(0));
			} while (c.moveToNext());
			
		}
		c.close();
		db.close();
		return strings;
	}
	
	
	public List<String> getReefList(String country) {
		// array of reef
		List<String> strings = new ArrayList<String>();
		String sql = "SELECT  reefName FROM " + this.TABLE_NAME + "  WHERE country=?"
				+ " ORDER BY reefName";
		DatabaseHelper DBhelper = new DatabaseHelper(
				this.context.getApplicationContext());
		SQLiteDatabase db = DBhelper.getWritableDatabase();
		// The country is bound as a parameter; String.valueOf turns a null argument into the text
		// "null", which then matches only rows storing that word.
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(country) });
		if (c.moveToFirst()) {
			strings.add("");
			// looping
			do {
				strings.add(c.getString(0));
			} while (c.moveToNext());
			
		}
		c.close();
		db.close();
		return strings;
	}

	/**
	 * Overwrites all four fields from the first row whose name and country match; when none match,
	 * the fields keep their previous values.
	 */
	public void getData(String country,String reef_name) {
		DatabaseHelper helper = new DatabaseHelper(this.context.getApplicationContext());
		SQLiteDatabase database = helper.getWritableDatabase();

		// replace ' to ''
		String newCountry = country.replace("'", "''");
		// Doubling each single quote lets a name like Kid's sit inside the quoted literals of the
		// WHERE clause below as Kid''s; a null country or name throws here.
		String newReefName = reef_name.replace("'", "''");
		
		Cursor cursor = database.query(this.TABLE_NAME,
				new String[] { "country", "reefName", "longitude", "latitude" },
				"reefName='" + newReefName + "' AND country='"
						+ newCountry + "' ", null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			this.country = cursor.getString(0);
			this.reefName = cursor.getString(1);
			this.longitude = cursor.getString(2);
			this.latitude = cursor.getString(3);
		}
		cursor.close();
		database.close();
	}
	
	/**
	 * clear all data stored
	 */
	public void deleteAll(){
		// Any failure, including a null Context, is printed and swallowed, so callers cannot tell
		// whether the table was emptied.
		try{
		DatabaseHelper helper = new DatabaseHelper(this.context.getApplicationContext());
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE_NAME, null, null);
		database.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * import all reef information from a JSON array
	 * @param array reef entries with reef, country, lng and lat
	 */
	public void importData(JSONArray array){
		//delete from table
		this.deleteAll();
		//import all data to db
		DatabaseHelper helper = new DatabaseHelper(this.context.getApplicationContext());
		// deleteAll has already cleared the table in its own database session, so the transaction
		// below covers only the inserts.
		SQLiteDatabase database = helper.getWritableDatabase();
		
		// Parameter order is reefName, country, longitude, latitude, which the bindString indexes
		// 1 to 4 follow.
		String sql = "INSERT INTO "+this.TABLE_NAME+"(reefName,country,longitude, latitude) VALUES (?,?,?,?);";
		 SQLiteStatement statement = database.compileStatement(sql);
		   // All inserts commit together when the transaction ends after setTransactionSuccessful.
		   database.beginTransaction();
		   for (int i = 0; i < array.length(); i++) {
			    JSONObject obj;
				// An entry that is not an object or lacks any of reef, country, lng or lat throws
				// JSONException and is skipped; later entries are still inserted.
				try {
					obj = array.getJSONObject(i);
					String reef = obj.getString("reef");
				    String country =obj.getString("country");
				    String longitude =obj.getString("lng");
				    String latitude =obj.getString("lat");
				    statement.clearBindings();
				    statement.bindString(1, reef);
				    statement.bindString(2, country);
				    statement.bindString(3, longitude);
				    statement.bindString(4, latitude);
				    statement.execute();
				} catch (JSONException e) {
					
					e.printStackTrace();
				} 
		   }
		   database.setTransactionSuccessful();
		   database.endTransaction();
		   statement.close();
		   database.close();
	}
	
	
	
	/**
	 * 
	 * @param country given country name
	 * @param reef given reef name
	 */
	public void addReefName(String country,String reef){
		// The arguments are also kept in the fields, and the new row gets "-" in both coordinate
		// columns, which updateLocation by country and name can overwrite.
		this.country = country;
		this.reefName = reef;
		
		DatabaseHelper helper = new DatabaseHelper(
				this.context.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("country", this.country);
		cv.put("reefName", this.reefName);
		cv.put("latitude", "-");
		cv.put("longitude", "-");

		// No check for an existing row with this country and name is made, so calling twice
		// inserts two rows.
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}

	
	public void deleteReefName(String country,String reef){
		this.country = country;
		this.reefName = reef;
		
		DatabaseHelper helper = new DatabaseHelper(
				this.context.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("country", this.country);
		cv.put("reefName", this.reefName);

		// Deletes every row whose country and reef name both match the arguments.
		db.delete(TABLE_NAME, "country=? AND reefName=?",
				new String[] { String.valueOf(country), String.valueOf(reef) });
		db.close();
	}
	
	public void updateLocation(String reefid,String latitudeo, String longituteo){
		DatabaseHelper helper = new DatabaseHelper(
				this.context.getApplicationContext());
		
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("latitude", latitudeo);
		cv.put("longitude", longituteo);

		// This overload finds rows by the id column, passing reefid as a text argument.
		db.update(TABLE_NAME, cv, "id=?", new String[] { String.valueOf(reefid) });
		db.close();
	}
	
	
	
	public void updateLocation( String country,String reefNameo, String latitudeo, String longituteo){
		DatabaseHelper helper = new DatabaseHelper(
				this.context.getApplicationContext());
		
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("latitude", latitudeo);
		cv.put("longitude", longituteo);

		// Sets both coordinates on every row matching the country and reef name; with no match
		// nothing changes.
		db.update(TABLE_NAME, cv, "country=? AND reefName=?",
				new String[] { String.valueOf(country), String.valueOf(reefNameo) });
		db.close();
	}
	
	

}
