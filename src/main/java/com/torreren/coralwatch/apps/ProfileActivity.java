/*
 * Shows the stored username and, on log out, sends a logout POST to the web API with the stored
 * session as its JSESSIONID cookie; LogoutTask runs it and is handed the home-screen intent to
 * open afterwards.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torreren.coralwatch.R;
import com.torreren.coralwatch.network.LogoutTask;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

import org.apache.http.client.methods.HttpPost;

/**
 * The logged-in account and its log out button.
 */
public class ProfileActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		setTitle(getString(R.string.profile_title));

		final Preference preference = new Preference(getApplicationContext());
		((TextView) findViewById(R.id.txt_profile_email)).setText(preference.getUsername());

		findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Helper.host is read at click time, so tests that repoint it reach their own
				// server; AccountTest expects the task to clear the stored session and open home
				// with FLAG_ACTIVITY_CLEAR_TOP.
				HttpPost httpPost = new HttpPost(Helper.host + "/coralwatch/api/logout");
				httpPost.setHeader("Cookie", "JSESSIONID=" + preference.getSession() + ";");
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				new LogoutTask(intent, ProfileActivity.this).execute(httpPost);
			}
		});
	}
}
