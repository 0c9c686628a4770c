/*
 * Takes one GPS fix for the survey passed in the intent, writes its latitude and longitude into
 * the survey as strings, optionally stores them as the chosen reef's position, then hands the
 * survey on to EntryMapResultActivity and closes. A cached fix is used at once; otherwise the
 * activity registers itself for GPS updates and the first update does the same work.
 */
package com.torreren.coralwatch.apps.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.model.Survey;

/**
 * Entry3's GPS choice: waits for the device position, writes it into the survey and shows it.
 */
public class EntryGpsActivity extends Activity implements LocationListener {

	LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_search);
		if (getIntent().getBooleanExtra("demoStatus", false)) setTitle("DEMO");
			else setTitle("");

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// A SecurityException, thrown when location permission is missing, is only printed, so
			// the screen then stays open with no fix.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) onLocationChanged(location);
				else locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unregistering first means only the first fix is used and the next screen is started
		// once.
		locationManager.removeUpdates(this);
		Survey survey = (Survey) getIntent().getSerializableExtra("survey");
		survey.setLatitude(Double.toString(location.getLatitude()));
		survey.setLongtitude(Double.toString(location.getLongitude()));
		if (getIntent().getBooleanExtra("addReef", false))
			new Reef(getApplicationContext()).updateLocation(survey.getCountry(), survey.getReef(),
					survey.getLatitude(), survey.getLongtitude());

		Intent intent = new Intent(getApplicationContext(), EntryMapResultActivity.class);
		// Copying all incoming extras keeps flags such as demoStatus and addReef for the next
		// screen; the survey is then put again so the updated copy replaces the one that arrived.
		intent.putExtras(getIntent());
		intent.putExtra("survey", survey);
		startActivity(intent);
		finish();
	}
}
