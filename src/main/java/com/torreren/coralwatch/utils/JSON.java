/*
 * Static helpers that turn server JSON into Java values and copy object fields to and from a
 * JSONObject by reflection. GetData parses raw text, JSONSTATUS reads its "success" flag, and
 * GetDataTable flattens the "result" array into string maps. setObjectJSON and GetObjectJSON map
 * JSON keys onto declared String fields by name.
 */
package com.torreren.coralwatch.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
	
	public static int JSONSTATUS(JSONObject object)
	{
		// Stays 0 when "success" is missing or not an int.
		int results =0;
		try
		{
		results = object.getInt("success");
		}
		catch(JSONException e)
		{}
		return results;		
	}
	public static JSONObject GetData(String result) {
		JSONObject json = new JSONObject();
		// If parsing fails, the empty object created above is returned, never null.
		try {

			json = new JSONObject(result);

		} catch (Exception e) {

		}

		return json;

	}

	public static ArrayList<HashMap<String, String>> GetDataTable(
			JSONObject json) {
		ArrayList<HashMap<String, String>> hmlist = new ArrayList<HashMap<String, String>>();
		try {
			int success = json.getInt("success");
			// Rows are built only when success is exactly 1; any other value gives an empty list.
			if (success == 1) {
				JSONArray resultArray = json.getJSONArray("result");

				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject c = resultArray.getJSONObject(i);

					Iterator<?> keys = c.keys();
					HashMap<String, String> hmmap = new HashMap<String, String>();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						// getString turns numbers and booleans into strings; a JSON error stops
						// the loop, keeping rows already added.
						hmmap.put(key, c.getString(key));
					}
					hmlist.add(hmmap);

				}

			}
		} catch (JSONException e) {

		}

		return hmlist;

	}
	public static void setObjectJSON(Object o, JSONObject set) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		try
		{
		Iterator<?> keys = set.keys();
		Class<?> cls = o.getClass();
		while (keys.hasNext()) {

			String key = (String) keys.next();
			String property = set.getString(key);
			// Only fields declared on the object's own class are found; an unknown key throws
			// NoSuchFieldException.
			Field field = cls.getDeclaredField(key);
			// Without setAccessible, a private field throws IllegalAccessException.
			field.set(o, property);
			
		}
		}
		catch (JSONException e)
		{}
	}
	public static JSONObject GetObjectJSON(Object o) throws IllegalArgumentException, IllegalAccessException, JSONException
	{
		JSONObject jsonObject = new JSONObject();
		for(Field field : o.getClass().getDeclaredFields())
		{
			field.setAccessible(true);
			
			if(field.get(o)!=null)
			{
				// Null fields are skipped; a non-null field that is not a String throws
				// ClassCastException.
				jsonObject.put(field.getName(),  (String)field.get(o));
			}			
		}				
		return jsonObject;		
	}
	
}
