package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torreren.coralwatch.R;
import com.torreren.coralwatch.utils.Helper;
import com.torreren.coralwatch.utils.Preference;

/**
 * Shown after a successful login: stores the user id and opens the survey list.
 */
public class LoginProcessActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_process);

		new Preference(getApplicationContext()).setUserId(Integer.toString(Helper.userId));

		startActivity(new Intent(getApplicationContext(), ListSurveyActivity.class));
		finish();
	}
}
