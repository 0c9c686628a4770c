/*
 * Stores string and boolean settings in the app's default SharedPreferences under string keys.
 * Each call looks the preferences up again from the stored context, and each write commits at
 * once. The named getters and setters pair Read and Write with fixed keys, so a value set through
 * one is read back only under the identical, case-sensitive key.
 */
package com.torreren.coralwatch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preference to set and read system variables of the application.
 */
public class Preference {
	private Context context;

	public Preference(Context context) {
		this.context = context;
	}

	// read string settings using id.
	public String Read(String id) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		// A missing key yields "" rather than null, so callers test for empty instead of null.
		return preferences.getString(id, "");
	}

	public void Write(String id, String value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(id, value);

		// commit writes synchronously and blocks the calling thread until the value is stored.
		editor.commit();
	}

	// read boolean setting using id.
	public boolean ReadBoolean(String id, boolean value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		// The value argument is the fallback returned when the key is absent.
		return preferences.getBoolean(id, value);
	}

	// write boolean setting.
	public void WriteBoolean(String id, boolean value) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(id, value);

		editor.commit();

	}

	public String getSession() {
		// The key is lowercase "session", while "Username" and "Password" are capitalised; keys
		// must match exactly.
		return Read("session");

	}

	public void setSession(String session)
	{
		Write("session", session);
	}

	public String getUsername() {
		return Read("Username");
	}
	
	public void setUsername(String username)
	{
		Write("Username", username);
	}

	public String getPassword() {
		return Read("Password");
	}
	
	public void setPassword(String password)
	{
		Write("Password", password);
	}

	public String getPortalUrl() {
		return Read("portalUrl");
	}
	
	public void setPortalUrl(String portalUrl)
	{
		Write("portalUrl", portalUrl);
	}
	
	public String getUserId() {
		return Read("userId");
	}
	
	public void setUserId(String userId)
	{
		Write("userId", userId);
	}
	
	public String getEtag() {
		// Stored under "ETag", spelled differently from the method names.
		return Read("ETag");
	}
	
	public void setEtag(String eTag)
	{
		Write("ETag", eTag);
	}
}
