/*
 * Shows the survey's stored position on a Google map so the user can confirm it or pick a new one.
 * The map arrives asynchronously through onMapReady, which turns on the my-location layer if fine
 * location is granted and then calls setUpMapIfNeeded to centre on and mark the survey's
 * coordinates. Tapping the map or the my-location dot replaces the marker and writes the new
 * latitude and longitude into the shared survey object. The confirm action then either updates the
 * existing survey row and opens SurveyActivity, or adds a new row and opens EntryRecordActivity
 * with its id.
 */
package com.torreren.coralwatch.apps.entry;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.torreren.coralwatch.apps.R;
import com.torreren.coralwatch.apps.SurveyActivity;
import com.torreren.coralwatch.model.Survey;

public class ConfirmActivity extends FragmentActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener,
		OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Received as a serializable extra; its coordinates seed the map, each tap overwrites them,
	 * and the survey is written to storage only when confirm is chosen.
	 */
	Survey survey;
	private GoogleMap mMap;
	private FusedLocationProviderClient mFusedLocationClient;

	private LatLng myLocation;
	Boolean demoStatus = false;
	/**
	 * Both flags come from the launching intent: demoStatus is passed on unchanged, and addStatus
	 * false means an existing survey, identified by surveyId, is being edited.
	 */
	Boolean addStatus = true;
	String surveyId;
	String latitude, longitutide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setDisplayUseLogoEnabled(false);

		Intent intent = this.getIntent();
		surveyId = intent.getStringExtra("surveyId");
		survey = (Survey) intent.getSerializableExtra("survey");
		demoStatus = intent.getBooleanExtra("demoStatus", false);
		addStatus = intent.getBooleanExtra("addStatus", true);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// Without either location permission onCreate stops here, so neither the last-location
		// request nor the instruction toast happens; the map still loads because getMapAsync was
		// already called.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mFusedLocationClient.getLastLocation()
				.addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {

					}
				});

		Toast.makeText(
				getApplicationContext(),
				"Please confirm this was your location of your survey.\nYou can change location by tap on map.",
				Toast.LENGTH_LONG).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.confirm, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_confirm) {
			// Editing: the stored survey takes the confirmed position, and its id is handed to
			// SurveyActivity instead of adding a new row.
			if (addStatus == false) {
				survey.setContext(getApplicationContext());
				// Editing requires a numeric surveyId extra, since Long.parseLong throws on null
				// or non-numeric text.
				survey.update(Long.parseLong(surveyId));
				Intent intent = new Intent(getApplicationContext(),
						SurveyActivity.class);
				intent.putExtra("surveyId", surveyId);
				intent.putExtra("prev", "edit");
				intent.putExtra("demoStatus", demoStatus);
				startActivity(intent);
				return true;
			}

			else {
				// Adding: survey.add returns the new row id, or a value below zero, in which case
				// no entry screen opens and the user stays here.
				survey.setContext(getApplicationContext());
				long surveyId = survey.add();
				if(surveyId > -1){
					Intent intent = new Intent(getApplicationContext(),
							EntryRecordActivity.class);
					intent.putExtra("demoStatus", demoStatus);
					// The id goes out as a string because surveyId extras are read with
					// getStringExtra, as in onCreate above.
					intent.putExtra("surveyId", Long.toString(surveyId));
					intent.putExtra("prev", "confirm");
					startActivity(intent);
					return true;
				}
			}
			return true;
		}

		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setUpMapIfNeeded() {
		// Only set up once the map is available.
		if (mMap != null) {
			mMap.setOnMapClickListener(this);
			mMap.setOnInfoWindowClickListener(this);

			// When neither location permission is granted the my-location layer is switched off
			// explicitly; with fine location, enableMyLocation has already turned it on.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(false);
			}


			// The survey's coordinates are decimal strings; parseDouble throws if either is empty
			// or non-numeric, so the survey must carry a position before the map becomes ready.
			double lat = Double.parseDouble(survey.getLatitude());
			double lon = Double.parseDouble(survey.getLongtitude());
			LatLng mLatLon = new LatLng(lat, lon);

			mMap.moveCamera(CameraUpdateFactory.newLatLng(mLatLon));

			// latitude and longitutide mirror the marker position as strings until a tap replaces
			// them.
			latitude = Double.toString(mLatLon.latitude);
			longitutide = Double.toString(mLatLon.longitude);

			// Zoom 10 is animated here, but the later moveMap call animates to zoom 15 at the same
			// point, which is where the view ends.
			CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(mLatLon, 10);
			mMap.animateCamera(zoom);
			mMap.getUiSettings().setZoomControlsEnabled(true);
			
			mMap.addMarker(new MarkerOptions()
					.position(new LatLng(lat, lon))
					.title(this.getString(R.string.confirm_pin_title))
					.snippet(this.getString(R.string.confirm_pin_snippet)));

			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

			moveMap(mLatLon);

		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Clearing first keeps a single marker on the map; the tapped point then becomes the
		// survey's coordinates, which confirm later saves.
		mMap.clear();
		MarkerOptions marker = new MarkerOptions()
				.position(point)
				.title(this.getString(R.string.confirm_coral_position))
				.snippet(this.getString(R.string.confirm_latitude) + Double.toString(point.latitude)
						+ this.getString(R.string.confirm_longtitude) + Double.toString(point.longitude))
				.draggable(true);
		mMap.addMarker(marker);
		latitude = Double.toString(point.latitude);
		longitutide = Double.toString(point.longitude);

		survey.setLatitude(latitude);
		survey.setLongtitude(longitutide);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;

		mMap.setOnMyLocationButtonClickListener(this);
		mMap.setOnMyLocationClickListener(this);

		enableMyLocation();
		setUpMapIfNeeded();

	}
	
	/**
	 * Only fine location turns the layer on; with coarse location alone it is left as
	 * setUpMapIfNeeded finds it.
	 */
	private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }

	

	@Override
	public void onMyLocationClick(@NonNull Location location) {

		// Tapping the my-location dot moves the marker and the survey coordinates to the device
		// position, the same way a map tap does.
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		mMap.clear();
		MarkerOptions marker = new MarkerOptions()
				.position(point)
				.title(this.getString(R.string.confirm_coral_position))
				.snippet(this.getString(R.string.confirm_latitude) + Double.toString(point.latitude)
						+ this.getString(R.string.confirm_longtitude) + Double.toString(point.longitude))
				.draggable(true);
		mMap.addMarker(marker);
		latitude = Double.toString(point.latitude);
		longitutide = Double.toString(point.longitude);

		latitude = Double.toString(point.latitude);
		longitutide = Double.toString(point.longitude);

		survey.setLatitude(latitude);
		survey.setLongtitude(longitutide);
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false lets the map carry out its default behaviour of centring on the device
		// location.
		return false;
	}

	private void moveMap(LatLng coor) {
		// Centres on coor and animates to zoom 15, a closer view than the zoom 10 requested just
		// before it in setUpMapIfNeeded.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(coor));

		CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
		mMap.animateCamera(zoom);
		mMap.getUiSettings().setZoomControlsEnabled(true);

	}

	@Override
	public void onInfoWindowClick(Marker arg0) {

	}
}
