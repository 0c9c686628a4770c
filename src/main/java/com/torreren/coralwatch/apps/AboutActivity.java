/*
 * Shows the about screen with the installed app's version filled into the about_version text, and
 * an Up arrow in the action bar that behaves like Back rather than opening home.
 */
package com.torreren.coralwatch.apps;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.torreren.coralwatch.R;

public class AboutActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(getString(R.string.about_title));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			// The version comes from the package's versionName; if the package lookup fails, only
			// the stack trace is printed and the version text keeps its layout default.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.txt_about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
