/*
 * Lets the user pick the survey position by tapping a hybrid map. The survey arrives as an intent
 * extra, the map loads asynchronously and is centred on the survey's existing position when that
 * parses as numbers, and each tap replaces the single marker and overwrites the survey's latitude
 * and longitude. The Next menu item passes the survey on to EntryMapResultActivity with gpsMode
 * set to map, after optionally saving the position as the chosen reef's location.
 */
package com.torreren.coralwatch.apps.entry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torreren.coralwatch.apps.AboutActivity;
import com.torreren.coralwatch.apps.MainActivity;
import com.torreren.coralwatch.apps.ProfileActivity;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.model.Reef;
import com.torreren.coralwatch.model.Survey;

/**
 * Entry3's map choice: a tap on the map sets the survey position.
 */
public class EntryMapActivity extends FragmentActivity implements
		GoogleMap.OnMapClickListener, OnMapReadyCallback {

	Survey survey;
	/**
	 * Stays null until onMapReady runs; onMapClick relies on the click listener being registered
	 * only there.
	 */
	private GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(false);
		if (getIntent().getBooleanExtra("demoStatus", false)) setTitle("DEMO");
			else setTitle("");

		survey = (Survey) getIntent().getSerializableExtra("survey");

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		mMap.setOnMapClickListener(this);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		try {
			// Double.parseDouble throws for a null or non-numeric string, for example an empty
			// latitude, which lands in the catch below; when both parse, the camera moves there at
			// zoom level 10.
			LatLng reef = new LatLng(Double.parseDouble(survey.getLatitude()),
					Double.parseDouble(survey.getLongtitude()));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(reef, 10));
		} catch (Exception e) {
			// no numeric reef position: the map keeps its default view
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Clearing first keeps only one marker on the map, and the survey takes the latest tap's
		// position.
		mMap.clear();
		mMap.addMarker(new MarkerOptions()
				.position(point)
				.title(getString(R.string.confirm_coral_position))
				.snippet(getString(R.string.confirm_latitude) + Double.toString(point.latitude)
						+ getString(R.string.confirm_longtitude) + Double.toString(point.longitude)));
		survey.setLatitude(Double.toString(point.latitude));
		survey.setLongtitude(Double.toString(point.longitude));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.entry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_profile:
			startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
			return true;
		case R.id.action_home: {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// CLEAR_TOP removes the activities above an existing MainActivity in the task instead
			// of stacking another home screen on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		case R.id.action_info:
			startActivity(new Intent(getApplicationContext(), AboutActivity.class));
			return true;
		case R.id.action_next: {
			// Without a tap, the survey still holds the position it arrived with, so that is what
			// gets saved and passed on. This screen is not finished, so Back from the result
			// returns here.
			if (getIntent().getBooleanExtra("addReef", false))
				new Reef(getApplicationContext()).updateLocation(survey.getCountry(), survey.getReef(),
						survey.getLatitude(), survey.getLongtitude());
			Intent intent = new Intent(getApplicationContext(), EntryMapResultActivity.class);
			intent.putExtras(getIntent());
			intent.putExtra("survey", survey);
			intent.putExtra("gpsMode", "map");
			startActivity(intent);
			return true;
		}
		case android.R.id.home:
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
